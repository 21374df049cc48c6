/*
 * A sign-up screen that collects a name, an email, a password entered twice and a police checkbox,
 * and passes the submit to SignInPresenter, which reads the fields back through the getters and
 * answers through one of the notify callbacks. Submitting overlays lockScreenFragment and shows
 * the loader; each failure or validation callback removes both and shows its own toast. Success
 * clears all fragments with the page's animations switched off, raises the login event and
 * restores the custom action bar that onStart hid.
 */
package com.velrero.ecardflow.views.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.presenter.SignInPresenter;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IMainView;
import com.velrero.ecardflow.views.ISignInView;

public class SignInFragment extends AbstractPage implements ISignInView,IMainView {
	private final static String TAG = SignInFragment.class.getName();

	/**
	 * The getters read from getView(), so the presenter may call them only once the view exists.
	 */
	private SignInPresenter signInPresenter;
	/**
	 * One instance is reused across submits: it is added when the next button is pressed and
	 * removed by each failure callback.
	 */
	private LockScreenFragment lockScreenFragment;

	public SignInFragment() {
		this.signInPresenter = new SignInPresenter(this);
		this.lockScreenFragment = new LockScreenFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.v2_signin, container, false);

		// register events

		rootView.findViewById(R.id.create_new_user_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The lock screen goes on before signIn is called, so a failure callback that
				// arrives at once still finds it added and can remove it.
				FragmentHelper.add(getActivity(), lockScreenFragment);
				getView().findViewById(R.id.loader_box).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.create_new_user_next).requestFocus();

				signInPresenter.signIn();
			}
		});

		rootView.findViewById(R.id.text_police).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentHelper.replace(getActivity(), new PoliceFragment(), PoliceFragment.class.getName());
			}
		});

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideKeyboard();
				// Returns false so the touch still reaches the view's normal handling after the
				// keyboard is hidden.
				return false;
			}

		});

		final EditText editText = (EditText)rootView.findViewById(R.id.create_new_user_password_02);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int key, KeyEvent keyEvent) {
				// Done on the confirmation field submits the form by clicking the next button, so
				// it takes the same path as a tap.
				if (key == EditorInfo.IME_ACTION_DONE) {
					Log.d(TAG, "create_new_user_password_02 EditorInfo.IME_ACTION_DONE");
					hideKeyboard();
					getView().findViewById(R.id.create_new_user_next).performClick();
				}
				return false;
			}
		});

		return rootView;
	}

	/**
	 * Uses the application's input method service with this page's window token, so it needs the
	 * view to exist.
	 */
	private void hideKeyboard(){
		InputMethodManager inputManager = ((InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	public void onStart(){
		super.onStart();
		// Hides the custom action bar view while this page is shown; notifyOnSuccess turns it back
		// on.
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
	}


	@Override
	public Boolean policeAccepted() {
		CheckBox checkBox = (CheckBox)getView().findViewById(R.id.checkbox_police);
		return checkBox.isChecked();
	}

	@Override
	public String getName() {
		EditText editText = (EditText)getView().findViewById(R.id.create_new_user_name);
		return editText.getText().toString();
	}

	@Override
	public String getPassword() {
		EditText editText = (EditText)getView().findViewById(R.id.create_new_user_password);
		return editText.getText().toString();
	}

	@Override
	public String getPasswordConfirmation() {
		EditText editText = (EditText)getView().findViewById(R.id.create_new_user_password_02);
		return editText.getText().toString();
	}

	@Override
	public String getEmail() {
		EditText editText = (EditText)getView().findViewById(R.id.create_new_user_email);
		return editText.getText().toString();
	}

	@Override
	public void notifyOnFailure() {
		// Each failure callback undoes the state the next button set (overlay removed, loader
		// hidden), then shows a toast naming the problem.
		FragmentHelper.remove(getActivity(), this.lockScreenFragment);
		getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
		Toast.makeText(getActivity(), getString(R.string.v2_signin_fail), Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyOnNameValidation() {
		FragmentHelper.remove(getActivity(), this.lockScreenFragment);
		getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
		Toast.makeText(getActivity(), getString(R.string.v2_signin_validation_msg_name), Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyOnEmailValidation() {
		FragmentHelper.remove(getActivity(), this.lockScreenFragment);
		getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
		Toast.makeText(getActivity(), getString(R.string.v2_signin_validation_msg_email), Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyOnPasswordValidation() {
		FragmentHelper.remove(getActivity(), this.lockScreenFragment);
		getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
		Toast.makeText(getActivity(), getString(R.string.v2_signin_validation_msg_password), Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyOnPasswordConfirmValidation() {
		FragmentHelper.remove(getActivity(), this.lockScreenFragment);
		getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
		Toast.makeText(getActivity(), getString(R.string.v2_signin_validation_msg_password_confirm), Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyOnPoliceValidation() {
		FragmentHelper.remove(getActivity(), this.lockScreenFragment);
		getView().findViewById(R.id.loader_box).setVisibility(View.INVISIBLE);
		Toast.makeText(getActivity(), getString(R.string.v2_signin_police), Toast.LENGTH_LONG).show();
	}

	@Override
	public Context getContext() {
		// The activity serves as the presenter's context, so this is null while the fragment is
		// detached.
		return getActivity();
	}

	@Override
	public void notifyOnSuccess(String userName) {
		Log.d(TAG, "Init ->notifyOnSuccess");
		// The animation flags are off only around FragmentHelper.clear and are switched back on
		// afterwards; the login event is raised after the clear.
		animateOnExit = false;
		animateOnEnter = false;
		FragmentHelper.clear(getActivity());

		AppEventHelper.triggerLoginSuccessEvent(userName);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);

		animateOnExit = true;
		animateOnEnter = true;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true for every back press on this page; what that value does depends on the
		// caller.
		return true;
	}
}
