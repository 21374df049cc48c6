/*
 * Lets the user request a password change by email. The button, or the keyboard's done action on
 * the email field, checks for a connection, overlays a lock screen fragment, shows the loader and
 * asks the presenter to start the change. The presenter reads the address through getEmail and
 * reports back through one of the notifyOn callbacks, and each callback removes the same lock
 * screen instance again. On success a toast appears at the top and, if the page is still shown and
 * the app is active, the fragments above the base screen are cleared after a short delay.
 */
package com.velrero.ecardflow.views.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.presenter.ChangePasswordPresenter;
import com.velrero.ecardflow.system.SystemHelper;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IChangePasswordView;
import com.velrero.ecardflow.views.IMainView;

public class ChangePasswordFragment extends AbstractPage implements IChangePasswordView, IMainView {
    private static final String TAG = ChangePasswordFragment.class.getName();

    /**
     * The presenter holds this fragment as its view, so its result callbacks arrive here.
     */
    private ChangePasswordPresenter changePasswordPresenter = new ChangePasswordPresenter(this);
    /**
     * A single instance is kept so that the callbacks remove exactly the overlay that the button
     * added.
     */
    private LockScreenFragment lockScreenFragment = new LockScreenFragment();

    public ChangePasswordFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.v2_change_password, container, false);
        EditText editText;
        //ENTER
        editText = (EditText) view.findViewById(R.id.user_email);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "user_email onEditorAction");
                // Only the done action starts the change, and other editor actions fall through.
                // The keyboard is hidden first, then the button's click handler is run, so both
                // paths share the same steps.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "user_email EditorInfo.IME_ACTION_DONE");
                    InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    getView().findViewById(R.id.user_change_password).performClick();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
        //PASSWORD
        view.findViewById(R.id.user_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline only a toast is shown. No overlay or loader is added, so no
                // callback is needed to undo them.
                if (SystemHelper.isOnline()) {
                    FragmentHelper.add(getActivity(), lockScreenFragment);
                    getView().findViewById(R.id.loader_box).setVisibility(View.VISIBLE);
                    // Moves focus off the email field while the request is pending.
                    getView().findViewById(R.id.user_change_password).requestFocus();
                    changePasswordPresenter.change();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.v2_change_password_no_conexion), Toast.LENGTH_LONG).show();
                }
            }
        });
        //TOUCH
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false lets the touch continue to other handlers after the keyboard is
                // hidden.
                return false;
            }
        });
        return view;
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Hides the custom action bar view while this page is started.
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
    }


    @Override
    public String getEmail() {
        EditText editText = (EditText) getView().findViewById(R.id.user_email);
        return editText.getText().toString();
    }

    @Override
    public void notifyOnFailure() {
        FragmentHelper.remove(getActivity(), lockScreenFragment);
        // Failure and email validation undo the overlay and the loader but leave the user on this
        // page with a message.
        getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
        Toast.makeText(getActivity(), getString(R.string.v2_change_password_fail), Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifyOnEmailValidation() {
        FragmentHelper.remove(getActivity(), lockScreenFragment);
        getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
        Toast.makeText(getActivity(), getString(R.string.v2_change_password_email_validation), Toast.LENGTH_LONG).show();
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void notifyOnSuccess() {
        Log.d(TAG, "Init ->notifyOnSuccess");
        FragmentHelper.remove(getActivity(), lockScreenFragment);
        // The toast uses the application context, so it does not depend on this fragment's
        // activity still being available.
        Toast toast = Toast.makeText(Application.getInstance(), getString(R.string.v2_change_password_success), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        // The delayed clear is scheduled only while this page is visible and attached and the app
        // reports itself active. Otherwise only the toast appears.
        if (isVisible() && !isDetached() && ECardFlow.isActive()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentHelper.clearTop(getActivity());
                }
            }, 100);
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

}
