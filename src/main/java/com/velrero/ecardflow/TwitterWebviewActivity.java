/*
 * Shows the Twitter OAuth page in a WebView and returns the oauth_verifier to the caller. The
 * start URL comes from the URL extra. When the WebView navigates to a URL containing the
 * configured callback string, the verifier query parameter is put on the launching intent and the
 * activity finishes with RESULT_OK. A back press finishes with RESULT_CANCELED and an empty
 * verifier.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltevex.logger.Log;

public class TwitterWebviewActivity extends Activity {
	
	private static final String TAG = TwitterWebviewActivity.class.getName();
	
	private Intent mIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.v2_twitter_webview);
		mIntent = getIntent();
		String uri = (String) mIntent.getExtras().get("URL");
		WebView twitterWebView = (WebView) this.findViewById(R.id.oauth_webview);

		twitterWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			  
				Log.d(TAG,"Init -> shouldOverrideUrlLoading");
				boolean result = false;
				
				// Returning true stops the WebView from loading the callback URL itself, while
				// other URLs return false and load normally.
				if (url.contains(getResources().getString(R.string.twitter_callback))){
					String oauth_verifier = null;
					Uri uri = Uri.parse(url);
					oauth_verifier = uri
							.getQueryParameter("oauth_verifier");
					mIntent.putExtra("oauth_verifier", oauth_verifier);
					setResult(RESULT_OK, mIntent);
					result = true;
					finish();
				}

				return result;
			}

		});

		twitterWebView.loadUrl(uri);



	}
	
		@Override
		public void onBackPressed(){
			mIntent.putExtra("oauth_verifier", ""); 
			setResult(RESULT_CANCELED, mIntent);
			finish();
		}


}
