/*
 * Posts photo tweets and looks up the signed-in screen name through Twitter4J, running OAuth
 * sign-in first when no access token is stored. One shared instance keeps the latest context and
 * launcher delegate. getUserName and tweetPhoto each build a background task and keep it in
 * lastTask; it runs at once only when authenticated() finds a stored token pair. Otherwise
 * authenticated() starts launchTwitterOAuth, which saves a request token and opens
 * TwitterWebviewActivity. The caller must then pass the verifier to loginConfirmation, which
 * stores the access token and runs the waiting task.
 */
package com.velrero.ecardflow.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.TwitterWebviewActivity;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * This helper use for doing oauth and tweet photos.
 * Basically we will using Twitter4j library as main tool.
 */
public class TwitterHelper {

    /**
     * Request code handed to the delegate when opening the sign-in page, so the caller can match
     * the result that carries the verifier.
     */
    public static final int TWITTER_RESULT = 2;
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private static TwitterHelper instance;
    private static final String TAG = TwitterHelper.class.getName();
    /**
     * The two OAuth keys hold the access token pair written by loginConfirmation and read by
     * authenticated(); LAST_REQUEST_TOKEN carries the request token from launchTwitterOAuth to
     * loginConfirmation.
     */
    private static String KEY_OAUTH_SECRET = "KEY_OAUTH_SECRET";
    private static String KEY_OAUTH_TOKEN = "KEY_OAUTH_TOKEN";
    private static String LAST_REQUEST_TOKEN = "LAST_REQUEST_TOKEN";
    /**
     * Static, so every instance and task shares them; getTwitterConfiguration adds them only when
     * both are non-null.
     */
    private static String OAUTH_SECRET;
    private static String OAUTH_TOKEN;
    private ActivityLauncherDelegate activityLauncherDelegate;
    private Context context;
    /**
     * The one pending or running request; a newer call to getUserName or tweetPhoto replaces it,
     * and loginConfirmation executes whatever is here once sign-in completes.
     */
    private AsyncTask lastTask;

    private TwitterHelper(){

    }

    /**
     * Creates the instance once, but every call replaces the context and delegate, so the latest
     * caller's delegate opens the sign-in page.
     */
    public static synchronized TwitterHelper getInstance(Context ctx , ActivityLauncherDelegate activityLauncherDelegate){
        assert  ctx != null;
        assert activityLauncherDelegate != null;
        if (instance == null) {
            instance = new TwitterHelper();
        }
        instance.context = ctx;
        instance.activityLauncherDelegate = activityLauncherDelegate;
        return instance;
    }

    /**
     * A fresh configuration per call; without a stored token pair it carries only the consumer
     * credentials, as in the request-token step.
     */
    public Configuration getTwitterConfiguration(){
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setUseSSL(true);
        cb.setOAuthConsumerKey(CONSUMER_KEY);
        cb.setOAuthConsumerSecret(CONSUMER_SECRET);

        if (OAUTH_SECRET != null && OAUTH_TOKEN != null) {

            cb.setOAuthAccessToken(OAUTH_TOKEN)
              .setOAuthAccessTokenSecret(OAUTH_SECRET);
        }
        return cb.build();
    }






    /**
     * Passes the account's screen name, or null on any failure, to the callback on the main
     * thread; with no stored token the task only waits in lastTask until loginConfirmation runs
     * it.
     */
    public void getUserName(final ResponseCallback responseCallback){
        lastTask = new AsyncTask() {
            
            private String response = null;
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                lastTask = null;
                if(responseCallback != null){
                    responseCallback.onResponse(response);
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    TwitterFactory tf = new TwitterFactory(getTwitterConfiguration());
                    Twitter twitter = tf.getInstance();
                    User user = twitter.showUser(twitter.getId());
                    if (user.getStatus() != null) {
                        Log.i(TAG, "@" + user.getScreenName() + " - " + user.getStatus().getText());
                    } else {
                        // the user is protected
                        Log.i(TAG, "@" + user.getScreenName());
                    }
                    response = user.getScreenName();
                } catch (Exception e) {
                    // Any exception, network or auth, is logged and turns into a null screen name
                    // rather than reaching the callback.
                    Log.e(TAG, e.getMessage(), e);
                    response = null;
                }
                return null;
            }
        };
        if(this.authenticated()){
            lastTask.execute();
        }

    }

    /**
     * Posts message as the status text with file attached as media, deferred behind sign-in
     * exactly as getUserName is.
     */
    public void tweetPhoto(final File file, final String message, final ResponseCallback responseCallback){

            lastTask  = new AsyncTask(){
                private  String response = null;
                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);

                    lastTask = null;

                    if(responseCallback != null){
                        // A failed tweet answers a null array, the failure signal of its callers.
                        responseCallback.onResponse(response != null ? new String[]{response} : null);
                    }
                }

                @Override
                protected Object doInBackground(Object... params) {

                    try {
                        TwitterFactory tf = new TwitterFactory(getTwitterConfiguration());
                        Twitter twitter = tf.getInstance();
                        StatusUpdate status = new StatusUpdate(message);
                        status.setMedia(file);
                        twitter4j.Status statusResult = twitter.updateStatus(status);
                        response = statusResult.getText();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        response = null;
                    }

                    return null;
                }
            };
            if(this.authenticated()){
                lastTask.execute();
            }

    }

    /**
     * Copies a stored token pair into the static fields and answers true; if either key is missing
     * it starts sign-in on a background task, since that makes network calls, and answers false so
     * the caller leaves its task unexecuted.
     */
    private boolean authenticated(){
            final IStorage storage = Application.getInstance().getLocalStorage();

            if (storage.get(KEY_OAUTH_SECRET) != null && storage.get(KEY_OAUTH_TOKEN) != null) {
                OAUTH_SECRET = storage.get(KEY_OAUTH_SECRET);
                OAUTH_TOKEN = storage.get(KEY_OAUTH_TOKEN);
                return  true;
            }

            new AsyncTask(){
                @Override
                protected Object doInBackground(Object[] params) {
                    launchTwitterOAuth();
                    return null;
                }
            }.execute();
            return  false;
    }

    public interface ResponseCallback{
        /**
         * Receives one value on the main thread: the screen name, or null when the request failed;
         * the tweet text, or a null array when the tweet failed.
         */
        public void onResponse(String ... response);
    }

    /**
     * pin is the OAuth verifier; the exchange runs in the background, then the pending lastTask
     * runs on the main thread. If the exchange throws a TwitterException nothing is stored and
     * that task still runs without a token, so its callback gets its failure value.
     */
    public void loginConfirmation(String pin){
        Log.d(TAG, "Init -> loginConfirmation");
        new AsyncTask<String, Void, Void>(){
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(lastTask != null){
                    lastTask.execute();
                }
            }

            @Override
            protected Void doInBackground(String... params) {
                try {
                    TwitterFactory twitterFactory = new TwitterFactory(getTwitterConfiguration());
                    Twitter twitter = twitterFactory.getInstance();
                    IStorage storage = Application.getInstance().getLocalStorage();
                    // The request token saved by launchTwitterOAuth before the sign-in page
                    // opened; it must be the one the verifier was issued for.
                    RequestToken lastLoginRequestToken = storage.get(LAST_REQUEST_TOKEN);
                    AccessToken accessToken = twitter.getOAuthAccessToken(lastLoginRequestToken, params[0]);
                    OAUTH_TOKEN = accessToken.getToken();
                    OAUTH_SECRET = accessToken.getTokenSecret();
                    storage.save(KEY_OAUTH_SECRET, OAUTH_SECRET);
                    storage.save(KEY_OAUTH_TOKEN, OAUTH_TOKEN);
                } catch (TwitterException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
        }.execute(pin);
    }

    /**
     * Runs on a background task. Requests a token bound to the app's callback string, saves it for
     * loginConfirmation before the activity starts, and opens TwitterWebviewActivity with the
     * authentication URL as the "URL" extra.
     */
    private boolean launchTwitterOAuth() {
        IStorage storage = Application.getInstance().getLocalStorage();
        TwitterFactory twitterFactory = new TwitterFactory(getTwitterConfiguration());
        Twitter twitter = twitterFactory.getInstance();

        RequestToken requestToken = null;
        try {
            requestToken = twitter.getOAuthRequestToken(
                    context.getResources().getString(R.string.twitter_callback));
        }
        catch (TwitterException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            // If the factory's authorization is already enabled, the page is not opened and true
            // is answered; otherwise the failure is logged as missing consumer credentials.
            if (twitter.getAuthorization().isEnabled()) {
                return true;
            }
            Log.e(TAG, "OAuth consumer key/secret not set!");
        }
        // No request token could be obtained, so there is no page to open
        if (requestToken == null) {
            return false;
        }
        storage.save(LAST_REQUEST_TOKEN, requestToken);
        Intent intent = new Intent(context, TwitterWebviewActivity.class);
        Log.i(TAG, requestToken.getAuthenticationURL());
        intent.putExtra("URL", requestToken.getAuthenticationURL());
        activityLauncherDelegate.startActivityForResult(intent, TWITTER_RESULT);
        return false;
    }


    /**
     * Lets an activity or fragment own startActivityForResult, so its result handler receives the
     * TWITTER_RESULT request code.
     */
    public interface ActivityLauncherDelegate{
        public void startActivityForResult(Intent intent, int activityFlag);
    }
}
