/*
 * Shows a login screen with two routes: the app's own credentials, which are handed to the
 * presenter, and a Facebook login that goes through Parse. Each login button first adds the shared
 * lock screen fragment and shows the loader box. notifyBadCredentials removes both and shakes the
 * two input fields, while success fires the app's login event. The Facebook route runs in three
 * asynchronous stages: the Parse login callback, then opening the active Facebook session, then a
 * profile request whose name is saved on the current Parse user before the event fires. The
 * sign-in and change-password links replace this fragment with their pages.
 */
package com.velrero.ecardflow.views.impl;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.presenter.LoginPresenter;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.ILoginView;
import com.velrero.ecardflow.views.IMainView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Arrays;

public class LoginFragment extends AbstractPage implements ILoginView, IMainView {
    
    private final static String TAG = LoginFragment.class.getName();
    /**
     * The presenter is built at field initialization with this fragment as its view, so it works
     * through the getters and notify methods below.
     */
    private LoginPresenter loginPresenter = new LoginPresenter(this);
    /**
     * A single lock screen instance is kept so that notifyBadCredentials removes the same fragment
     * that a login click added.
     */
    private LockScreenFragment lockScreenFragment = new LockScreenFragment();
    /**
     * Request code handed to ParseFacebookUtils.logIn to tag the Facebook login activity result.
     */
    private final static int REQUEST_CODE_FB = 34;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.v2_login, container, false);

        // Set clicks events
        view.findViewById(R.id.ecardflow_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lock screen and loader box go up before the login starts; the failure paths
                // take them down again through notifyBadCredentials.
                FragmentHelper.add(getActivity(), lockScreenFragment);
                // View loader box
                getView().findViewById(R.id.loader_box).setVisibility(View.VISIBLE);
                // Set focus
                getView().findViewById(R.id.ecardflow_login).requestFocus();
                loginPresenter.login();
            }
        });

        view.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.add(getActivity(), lockScreenFragment);
                // View loader box
                getView().findViewById(R.id.loader_box).setVisibility(View.VISIBLE);
                // Set focus
                getView().findViewById(R.id.facebook_login).requestFocus();
                // Starts the Parse-backed Facebook flow; its result arrives later in the
                // LogInCallback.
                loginFacebook();
            }
        });


        view.findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set focus
                getView().findViewById(R.id.signin).requestFocus();
                gotoSignIn();
            }
        });

        view.findViewById(R.id.text_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set focus
                getView().findViewById(R.id.text_change_password).requestFocus();
                gotoChangePassword();
            }
        });

        EditText user_password = (EditText) view.findViewById(R.id.user_password);
        // Pressing Done on the password field hides the keyboard and then runs the same path as
        // tapping the login button.
        user_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "user_password onEditorAction");
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "user_password EditorInfo.IME_ACTION_DONE");
                    InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the fragment view's window token, so getView must be non-null when the
                    // action fires.
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    // Simulate ecardflow login click
                    getView().findViewById(R.id.ecardflow_login).performClick();
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // for the action still runs.
                return false;
            }
        });

        TextView text_change_password = (TextView) view.findViewById(R.id.text_change_password);
        // setPaintFlags replaces the whole flag set with underline only, which clears any other
        // paint flags on this text view.
        text_change_password.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        return view;
    }



    /**
     *  Facebook Login
     */


    //This method is used for ParseFacebookUtils library login
    public void loginFacebook() {
        // Requests three Facebook permissions; the callback runs once Parse has handled the login
        // result.
        ParseFacebookUtils.logIn(Arrays.asList("public_profile", "user_friends", "email"), getActivity(),
                REQUEST_CODE_FB, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        // The error branch has no return, so the user check below still runs and
                        // can call notifyBadCredentials a second time when the user is also null.
                        if (err != null) {
                            Log.e(TAG, err.getMessage(), err);
                            // Mostrar error
                            notifyBadCredentials();
                        }
                        // A null user is treated as a cancelled or failed login, reported by toast
                        // and by the shake feedback.
                        if (user == null) {
                            Log.d(TAG, "Uh oh. The user cancelled the Facebook login.");
                            Toast.makeText(getActivity(), "Facebook login failed", Toast.LENGTH_LONG).show();
                            notifyBadCredentials();
                        } else if (user.isNew()) {
                            Log.d(TAG, "User signed up and logged through Facebook!");
                            requestFacebookInfo();
                        } else {
                            try {
                                // Force fetch user
                                user.fetch();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                            Log.d(TAG, "User logged in through Facebook!");

                            requestFacebookInfo();
                        }
                    }


                });
    }

    private void requestFacebookInfo() {
        // With allowLoginUI set to true, opening the session may show Facebook's login UI; the
        // status callback receives each state change.
        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {

                Log.d(TAG, "init -> call");
                // An exception is reported but does not stop the method; the isOpened check below
                // still runs.
                if (exception != null) {
                    Log.e(TAG, exception.getMessage(), exception);
                    notifyBadCredentials();
                }
                // Only an opened session leads to the profile request; in any other state the
                // method just logs, and the lock screen stays up.
                if (session.isOpened()) {
                    Log.d(TAG, "Session is open...");

                    // The me request runs asynchronously, and its user's display name is what gets
                    // stored on the Parse user.
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                Log.d(TAG, "Facebook Name" + user.getName());
                                Log.d(TAG, "Facebook UserName" + user.getUsername());

                                notifyGoodCredentials(user.getName());

                            } else {
                                Log.d(TAG, "Facebook user is null");
                                notifyBadCredentials();
                            }
                        }
                    }).executeAsync();
                } else {
                    Log.d(TAG, "Session other status");
                }
            }
        });
    }
    /**
     *  End Facebook Login
     */

    @Override
    public void onStart() {
        super.onStart();
        // Turns off the custom action bar view while this page is visible.
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
    }

    /**
     * View callbacks methods
     */
    @Override
    public String getUsername() {
        // Reads the field's current text, so it only works after onCreateView has produced the
        // view.
        EditText edtxt = (EditText) getView().findViewById(R.id.user_name);
        return edtxt.getText().toString();
    }

    @Override
    public String getPassword() {
        EditText edtxt = (EditText) getView().findViewById(R.id.user_password);
        return edtxt.getText().toString();
    }

    /**
     * Undoes what a login click set up: removes the lock screen, makes the loader box invisible
     * while keeping its layout space, and shakes both fields with one shared animation instance.
     */
    @Override
    public void notifyBadCredentials() {

        // Delete Lock Screen
        FragmentHelper.remove(getActivity(), lockScreenFragment);

        // Load the animation like this
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        // Get the views
        EditText userNameEdit = (EditText) getView().findViewById(R.id.user_name);
        EditText passwordEdit = (EditText) getView().findViewById(R.id.user_password);
        // Remove loader box
        getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);

        // Set the animation on the views
        userNameEdit.startAnimation(shake);
        passwordEdit.startAnimation(shake);
    }

    @Override
    public Context getContext() {
        return this.getActivity();
    }

    public void gotoSignIn() {
        FragmentHelper.replace(getActivity(), new SignInFragment(), SignInFragment.class.getName());
    }

    public void gotoChangePassword() {
        FragmentHelper.replace(getActivity(), new ChangePasswordFragment(), ChangePasswordFragment.class.getName());
    }
    /**
     * Application callbacks methods
     */
    @Override
    public boolean onBackPressed() {
        // Always returns true, whatever the page state.
        return true;
    }

    @Override
    public void notifyNewUser() {
    }

    /**
     * Credential login success fires the login event with no name attached.
     */
    @Override
    public void notifyGoodCredentials() {
        AppEventHelper.triggerLoginSuccessEvent();
    }

    /**
     * Facebook success: synchronously refreshes the current Parse user, stores the Facebook name
     * under "name" and saves it in the background. A missing user or any exception is only logged,
     * and the login event still fires with the name.
     */
    public void notifyGoodCredentials(String username) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            Log.d(TAG, "Fetch ParseUser form cloud");

            try {
                parseUser.fetch();
                if (username != null) {
                    // Set the new username on ParseUser
                    parseUser.put("name", username);
                    // Save in backgroud to not block the main UI Thread
                    parseUser.saveInBackground();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        } else {
            Log.d(TAG, "ParseUser null");
        }

        AppEventHelper.triggerLoginSuccessEvent(username);
    }
}
