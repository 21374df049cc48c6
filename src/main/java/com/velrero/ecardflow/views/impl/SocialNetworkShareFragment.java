/*
 * Shows a card image with an editable message and shares both to Facebook or Twitter, chosen by
 * the type in the page's ShareInfo. onCreateView wires the close and share buttons and loads the
 * image file into the preview, and the share button hands off to postInTheWall or tweet. Each path
 * checks connectivity first. It raises a progress event with 1 before the network call and clears
 * it with 0 in the completion callback. It then shows a result toast and removes the fragment if
 * it is still on screen. The Twitter sign-in runs as an activity whose result comes back through
 * onActivityResult, which passes the verifier to the helper kept in twitterHelper.
 */
package com.velrero.ecardflow.views.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.ShareInfo;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.helper.FacebookHelper;
import com.velrero.ecardflow.helper.TwitterHelper;
import com.velrero.ecardflow.presenter.SocialNetworkSharePresenter;
import com.velrero.ecardflow.system.SystemHelper;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.ISocialNetworkShare;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SocialNetworkShareFragment extends AbstractPage<ShareInfo>
		implements ISocialNetworkShare {

	/**
	 * TAG to log
	 */
	private static final String TAG = SocialNetworkShareFragment.class.getName();

	/**
	 * Presenter
	 */
	private SocialNetworkSharePresenter socialNetworkSharePresenter;

	/**
	 * Kept between tweet() and onActivityResult so the sign-in verifier reaches the same helper
	 * that started the tweet; it stays null until the first tweet attempt.
	 */
	private TwitterHelper twitterHelper;

	/**
	 * Constructor
	 */
	public SocialNetworkShareFragment() {
		// Both constructors build the presenter, so it exists whichever one is used.
		init();
	}

	
	public SocialNetworkShareFragment(ShareInfo args) {
		// The share data becomes the page's view data, read back later through getViewData for the
		// type, the file path and the preview.
		super(args);
		init();	
	}
	
	/**
	 * Init all variables
	 */
	private void init() {
		// The presenter is handed this view, so it holds a reference to the ISocialNetworkShare
		// callbacks implemented below.
		this.socialNetworkSharePresenter = new SocialNetworkSharePresenter(this);		
	}

	/**
	 * OnCreateView
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.v2_social_network_share, container, false);
		
		// An empty listener makes the root clickable, so taps on the overlay are consumed instead
		// of reaching the views underneath.
		view.findViewById(R.id.root_view).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {}
		});

		view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Removes the fragment by its class-name tag, while the share paths remove this
				// instance directly.
				FragmentHelper.remove(getActivity(), SocialNetworkShareFragment.class.getName());	
				
			}
		});		

		view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only FACEBOOK and TWITTER start a share; for any other type the button does
				// nothing.
				if (getViewData().getType() == ShareInfo.ShareType.FACEBOOK) {
					postInTheWall();
				} else if (getViewData().getType() == ShareInfo.ShareType.TWITTER) {
					tweet();
				}
			}
		});

		// The preview is skipped when there is no share data or the file at its path does not
		// exist, which leaves the layout's own image in place.
		if (getViewData() != null ) {
			File imgFile = new File(getViewData().getFilePath());
			if(imgFile.exists()){
			    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());		    
			    ImageView myImage = (ImageView) view.findViewById(R.id.coupon_image);
			    
			    myImage.setImageDrawable(new BitmapDrawable(getResources(), myBitmap));
			}
		}
		return view;
	}

	private void tweet() {
		// When offline, nothing is started and only a no-connection toast appears.
		if(SystemHelper.isOnline()) {
			// The delegate routes startActivityForResult through this fragment, so the sign-in
			// result arrives in this fragment's onActivityResult under the code the helper passes.
			twitterHelper = TwitterHelper.getInstance(getActivity(), new TwitterHelper.ActivityLauncherDelegate() {
				public void startActivityForResult(Intent intent, int resultCode) {
					SocialNetworkShareFragment.this.startActivityForResult(intent, resultCode);
				}
			});
			File imgFile = new File(getViewData().getFilePath());
			// The message is whatever is typed in the share text field when the button is pressed.
			TextView text = (TextView)getView().findViewById(R.id.text_to_share);
			String message = text.getText().toString();		
			// Progress raised here is cleared with 0 on both exits: in the response callback and
			// in the catch block below.
			AppEventHelper.triggerProgressEvent(1);
			try {
				twitterHelper.tweetPhoto(imgFile, message, new TwitterHelper.ResponseCallback() {
					public void onResponse(String... data) {
						// A non-null data array means success, and its first entry is logged.
						if (data != null) {
							Log.d(TAG, data[0]);
						}
						AppEventHelper.triggerProgressEvent(0);
						if( data == null ) {
							// The application context keeps the toast working even if the fragment
							// is no longer attached when the response arrives.
							Toast.makeText(Application.getInstance(), 
									Application.getInstance().getString(R.string.v2_share_tweet_err), 
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(Application.getInstance(), 
									Application.getInstance().getString(R.string.v2_share_tweet_msj), 
									Toast.LENGTH_LONG).show();
						}
						
						// The fragment is removed only while it is still shown, still attached and
						// ECardFlow reports active; otherwise it is left in place.
						if( isVisible() && !isDetached() && ECardFlow.isActive()) {
							FragmentHelper.remove(getActivity(), SocialNetworkShareFragment.this);						
						}
					}
				});
			}catch(Exception e) {
				// A throw from tweetPhoto ends the attempt: progress is cleared and the same error
				// toast as a null response is shown.
				Log.d(TAG, e.getMessage(), e);
				AppEventHelper.triggerProgressEvent(0);
				Toast.makeText(Application.getInstance(), Application.getInstance().getString(R.string.v2_share_tweet_err), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.v2_no_conexion), Toast.LENGTH_LONG).show();
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "Init onActivityResult");
		
		// Only TWITTER_RESULT is handled; every other request code falls to the default and is
		// ignored.
		switch (requestCode) {
			case TwitterHelper.TWITTER_RESULT:
				// A cancelled sign-in brings no intent: no tweet goes out, and its progress ends.
				if (data == null) {
					AppEventHelper.triggerProgressEvent(0);
					break;
				}
				// The sign-in activity returns the verifier in the oauth_verifier extra.
				String oauthVerifier = (String) data.getExtras().get("oauth_verifier");
				Log.d(TAG, "TwitterHelper.TWITTER_RESULT oauthVerifier" + oauthVerifier);
				
				// Without a helper from an earlier tweet() call, the verifier is logged but not
				// used.
				if(this.twitterHelper != null) {
					this.twitterHelper.loginConfirmation(oauthVerifier);
				}
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Post in the Wall
	 */
	private void postInTheWall(){		
		if (SystemHelper.isOnline()) {
			// Opens or reuses the active Facebook session with the login UI allowed; the status
			// callback continues the post once the session state is known.
			Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
				public void call(final Session session,
					final SessionState state,
					final Exception exception) {
						Log.d(TAG, "init -> call");
						// An exception is reported but does not end the callback; the state check
						// below still decides whether to post.
						if (exception != null) {
							Log.e(TAG, exception.getMessage(), exception);						
							Toast.makeText(SocialNetworkShareFragment.this.getActivity(), 
									getString(R.string.v2_share_post_in_wall_err), 
									Toast.LENGTH_LONG).show();
						}		    			    
						// Posting needs an open session, an active ECardFlow and a live view,
						// because the message is read from the view; failing any of these goes to
						// the error branch.
						if (session.isOpened() && ECardFlow.isActive() && getView() != null) {
							Log.d(TAG,"Session is open...");	
							FacebookHelper.checkRequiredAuthorization(getActivity(), session);					
							Bitmap bi = BitmapFactory.decodeFile(getViewData().getFilePath());
							// Without a readable card image there is nothing to post.
							if (bi == null) {
								Toast.makeText(Application.getInstance(), Application.getInstance().getString(R.string.v2_share_post_in_wall_err), Toast.LENGTH_LONG).show();
								return;
							}
							// Convert to byte array
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The whole bitmap is encoded as PNG into memory, and those bytes
							// become the uploaded photo.
							bi.compress(Bitmap.CompressFormat.PNG, 100, baos);		
							TextView text = (TextView)getView().findViewById(R.id.text_to_share);
							String message = text.getText().toString();
							
							// Send a photo to the wall
							Bundle params = new Bundle();
							params.putByteArray("photo", baos.toByteArray());
							// The bitmap is recycled only after toByteArray has copied its encoded
							// bytes out of the stream.
							bi.recycle();
							// The caption is the typed message followed by a space and a fixed
							// site link.
							params.putString("caption", message + " http://www.product-site.example");
							
							AppEventHelper.triggerProgressEvent(1);
							
							// Uploads the photo and caption by POST to the me/photos graph path on
							// the currently active session.
							Request request = new Request(Session.getActiveSession(), "me/photos", params, HttpMethod.POST, new Request.Callback(){
								public void onCompleted(Response response) {
									// Progress is cleared first, then the toast text is picked by
									// whether the response carries an error.
									AppEventHelper.triggerProgressEvent(0);
									Toast.makeText(Application.getInstance(), 
											Application.getInstance().getString(response.getError() != null ? R.string.v2_share_post_in_wall_err : R.string.v2_share_post_in_wall_msj), 
											Toast.LENGTH_LONG).show();
									if (response.getError() != null) {
										Log.e(TAG, response.getError().getErrorMessage() ,response.getError().getException());
									} else {
										Log.d(TAG, response.toString());
									}
									if( isVisible() && !isDetached() && ECardFlow.isActive()) {
										FragmentHelper.remove(getActivity(), SocialNetworkShareFragment.this);						
									}
								}
							});				
							// The request runs in the background, so this callback returns before
							// the upload finishes.
							request.executeAsync();		        		    		    			        		    
						} else {
							Log.d(TAG,"Session other status");
							Toast.makeText(SocialNetworkShareFragment.this.getActivity(), 
									getString(R.string.v2_share_post_in_wall_err), 
									Toast.LENGTH_LONG).show();
							// Here the fragment is removed without the visibility check used after
							// a response.
							FragmentHelper.remove(getActivity(), SocialNetworkShareFragment.this);
						}			    
					}
				}
				);
		}else{		
			Toast.makeText(getActivity(), getString(R.string.v2_no_conexion), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ISocialNetworkShare callbacks; this view takes no action on loading, finish or authorize.
	 */
	@Override
	public void loading() {
	}

	@Override
	public void finish() {
	}
	
	@Override
	public void authorize() {
	}
	
	@Override
	public String getPageName() {
		// Uses the canonical name, while the close button removes by getName; for this top-level
		// class both give the same string.
		return SocialNetworkShareFragment.class.getCanonicalName();
	}

}
