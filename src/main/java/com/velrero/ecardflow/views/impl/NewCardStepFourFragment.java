/*
 * Final wizard step: lets the user attach Facebook and Twitter user names to the card, then saves
 * it. Each toggle starts checked when the card already holds that name, and reacts to changes only
 * when SystemHelper reports the device online; otherwise it is disabled. The Next button saves
 * through ModelHelper, as a new card when the id is -1 and as an update otherwise; a new card then
 * goes through the presenter to createNextStep and moveToNextStep, which clear the fragments and
 * show NewCardAvailableFragment. Twitter login runs as an activity started through this fragment,
 * so onActivityResult passes the verifier back to twitterHelper.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.helper.TwitterHelper;
import com.velrero.ecardflow.presenter.NewCardStepFourPresenter;
import com.velrero.ecardflow.system.SystemHelper;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.INewCardStepFourPageView;
import com.velrero.ecardflow.views.IPageView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.parse.ParseUser;

public class NewCardStepFourFragment extends AbstractPage<Card> implements
        INewCardStepFourPageView {
    private static final String TAG = NewCardStepFourFragment.class.getName();

    private NewCardStepFourPresenter newCardStepFourPresenter;
    /**
     * Set when the Twitter toggle is checked; onActivityResult needs it to finish the login and
     * skips that step while it is still null.
     */
    private TwitterHelper twitterHelper;

    public NewCardStepFourFragment() {
        super();
        init();
    }

    public NewCardStepFourFragment(Card card) {
        super(card);
        init();
    }

    private void init() {
        // Both constructors build the presenter around this page; saveNewCard later calls its
        // onContinue.
        newCardStepFourPresenter = new NewCardStepFourPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.v2_new_card_wizard_04,
                container, false);
        // Each time the view is built, the owner is set to the current Parse user's object id, so
        // this step requires a logged-in Parse user.
        getViewData().setOwner(ParseUser.getCurrentUser().getObjectId());

        View button = view.findViewById(R.id.create_new_card_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the id of a card that has never been stored.
                if (getViewData().getId() == -1){
                    saveNewCard();
                } else {
                    saveUpdatedCard();
                }
            }
        });
        final ToggleButton faceBookToggle = (ToggleButton) view
                .findViewById(R.id.facebook_button);
        // set face book if needed
        if (getViewData().getFacebook() != null && !getViewData().getFacebook().isEmpty()){
            faceBookToggle.setChecked(true);
        } else {
            faceBookToggle.setChecked(false);
        }

        // Listeners are attached only after the checked state is restored above, so restoring a
        // saved name starts no login.
        if (SystemHelper.isOnline()) {
            faceBookToggle
                    .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                // The toggle stays disabled while login runs, so another tap
                                // cannot start a second one. It is enabled again when the session
                                // is not open, or when the /me reply arrives while the page is
                                // visible.
                                buttonView.setEnabled(false);
                                // Passing true lets the SDK show its login UI when no session is
                                // open yet.
                                Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
                                    // callback when session changes state
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        Log.d(TAG, "init -> call");
                                        if (exception != null) {
                                            Log.e(TAG, exception.getMessage(), exception);
                                        }
                                        if (session.isOpened()) {
                                            Log.d(TAG, "Session is open...");
                                            getView()
                                                    .findViewById(R.id.progress_facebook)
                                                    .setVisibility(View.VISIBLE);
                                            // make request to the /me API
                                            Request.newMeRequest(session, new Request.GraphUserCallback() {
                                                // callback after Graph API response with user object
                                                @Override
                                                public void onCompleted(GraphUser user,
                                                                        Response response) {
                                                    // A reply that arrives after the page is hidden is
                                                    // dropped: the card gets no name and the progress
                                                    // view is left as it is.
                                                    if (isVisible()) {
                                                        buttonView.setEnabled(true);
                                                        if (user != null) {
                                                            String name = user.getName();
                                                            // The card stores the Facebook user name; the
                                                            // display name is only logged. With a null user the
                                                            // toggle stays checked and the card keeps its
                                                            // previous value.
                                                            getViewData().setFacebook(user.getUsername());
                                                            Log.d(TAG, "Facebook Name" + name);
                                                            Log.d(TAG, "Facebook UserName" + user.getUsername());
                                                        } else {
                                                            Log.d(TAG, "Facebook user is null");
                                                        }
                                                        getView()
                                                                .findViewById(R.id.progress_facebook)
                                                                .setVisibility(View.INVISIBLE);
                                                    }

                                                }
                                            }).executeAsync();
                                        } else {
                                            // In any state but opened, such as a failed login, the
                                            // toggle is enabled again but stays checked, and the
                                            // card's Facebook value is unchanged.
                                            Log.d(TAG, "Session other status");
                                            buttonView.setEnabled(true);
                                        }
                                    }
                                });
                            } else {
                                // Unchecking clears the name at once and makes no request.
                                getViewData().setFacebook(null);
                            }
                        }
                    });
        } else {
            faceBookToggle.setEnabled(false);
        }

        final ToggleButton twitterToggle = (ToggleButton) view
                .findViewById(R.id.twitter_button);
        if (getViewData().getTwitter() != null && !getViewData().getTwitter().isEmpty()){
            twitterToggle.setChecked(true);
        } else {
            twitterToggle.setChecked(false);
        }
        if (SystemHelper.isOnline()) {
            twitterToggle
                    .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                buttonView.setEnabled(false);
                                getView().findViewById(R.id.progress_twitter).setVisibility(View.VISIBLE);
                                // The delegate starts the login activity from this fragment, so
                                // its result comes back to onActivityResult here.
                                twitterHelper = TwitterHelper.getInstance(getActivity(), new TwitterHelper.ActivityLauncherDelegate() {
                                    @Override
                                    public void startActivityForResult(Intent intent, int result) {
                                        NewCardStepFourFragment.this.startActivityForResult(intent, result);
                                    }
                                });
                                twitterHelper
                                        .getUserName(new TwitterHelper.ResponseCallback() {
                                            @Override
                                            public void onResponse(String... result) {
                                                if (isVisible()) {
                                                    getView()
                                                            .findViewById(R.id.progress_twitter)
                                                            .setVisibility(View.INVISIBLE);
                                                    buttonView.setEnabled(true);
                                                    // A null first result means no name came back.
                                                    if (result[0] == null) {
                                                        Log.d(TAG, "null result");
                                                        // Unchecking calls this listener again with
                                                        // isChecked false, which also sets the Twitter value
                                                        // to null.
                                                        twitterToggle.setChecked(false); // turn off
                                                        getViewData().setTwitter(null);
                                                    } else {
                                                        getViewData().setTwitter(result[0]);
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                getViewData().setTwitter(null);
                            }
                        }
                    });
        } else {
            twitterToggle.setEnabled(false);
        }
        return view;
    }

    private void saveUpdatedCard() {
        // Updates create no next page; once the save finishes, FragmentHelper.clearAt is called
        // with step one's class name.
        ModelHelper.saveUpdatedCard(getViewData(), new ModelHelper.OnFinishCallback() {
            @Override
            public void call() {
                FragmentHelper.clearAt(getActivity(), NewCardStepOneFragment.class.getName());
            }
        });

    }

    private void saveNewCard() {
        // The presenter continues only from the save callback; the next page throws if the card's
        // id is still -1.
        ModelHelper.saveNewCard(getViewData(), new ModelHelper.OnFinishCallback() {
            @Override
            public void call() {
                newCardStepFourPresenter.onContinue();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Init onActivityResult");
        // result of the Twitter login activity
        if (requestCode == TwitterHelper.TWITTER_RESULT) {
            // A null intent is ignored, and the pending Twitter login is left unfinished.
            if (data != null) {
                String oauthVerifier = (String) data.getExtras().get(
                        "oauth_verifier");
                Log.d(TAG, "TwitterHelper.TWITTER_RESULT oauthVerifier"
                        + oauthVerifier);
                if (twitterHelper != null) {
                    twitterHelper.loginConfirmation(oauthVerifier);
                }
            }
        }
    }

    @Override
    public String getTwitter() {
        return null;
    }

    @Override
    public String getFacebook() {
        return null;
    }

    @Override
    public IPageView createNextStep() {
        // The card goes both to the constructor and into the arguments. The argument copy is the
        // one onCreate reads back.
        NewCardAvailableFragment newCardAvailableFragment = new NewCardAvailableFragment(getViewData());
        Bundle bundle = new Bundle();
        bundle.putSerializable(NewCardAvailableFragment.CARD, getViewData());
        newCardAvailableFragment.setArguments(bundle);

        return newCardAvailableFragment;
    }

    @Override
    public void moveToNextStep(IPageView page) {
        assert page != null;

        // clear
        animateOnExit = false;
        animateOnEnter = false;
        FragmentHelper.clear(getActivity());
        // The page is added with a null tag, unlike step one, which tags the next page by its
        // class name.
        FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, (Fragment) page, null);
        // animate after page init
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateOnExit = true;
                animateOnEnter = true;
            }
        }, 500);
    }

    @Override
    public String getPageName() {
        return NewCardStepFourFragment.class.getCanonicalName();
    }
}
