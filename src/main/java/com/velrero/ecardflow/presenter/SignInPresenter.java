/*
 * Checks the sign-up form of an ISignInView field by field. Only when every check passes does it
 * build a UserSignIn and run a SignInCommand through the CommandManager for the view's context.
 * The callback reports success with the entered name, or failure, back to the same view.
 */
package com.velrero.ecardflow.presenter;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.velrero.ecardflow.command.SignInCommand;
import com.velrero.ecardflow.dto.UserSignIn;
import com.velrero.ecardflow.helper.ValidationHelper;
import com.velrero.ecardflow.views.ISignInView;

public class SignInPresenter {

    private ISignInView signInView;

    public SignInPresenter(ISignInView signInView) {
        this.signInView = signInView;
    }

    /**
     * Checks run in a fixed order and stop at the first failing field, so at most one validation
     * notice is raised per call: name, e-mail, password, confirmation, then policy acceptance.
     */
    public void signIn() {
        if (signInView.getName() == null
                || signInView.getName().isEmpty()) {
            signInView.notifyOnNameValidation();
        } else if (signInView.getEmail() == null
                || signInView.getEmail().isEmpty()
                || !ValidationHelper.isEmail(signInView.getEmail())) {
            signInView.notifyOnEmailValidation();
        } else if (signInView.getPassword() == null
                || signInView.getPassword().isEmpty()
                || signInView.getPassword().length() < 4) {
            // A password shorter than four characters, such as "abc" with length 3, ends up here.
            // The confirmation must then equal it exactly, case included.
            signInView.notifyOnPasswordValidation();
        } else if (signInView.getPasswordConfirmation() == null
                || signInView.getPasswordConfirmation().isEmpty()
                || !signInView.getPasswordConfirmation().equals(signInView.getPassword())) {
            signInView.notifyOnPasswordConfirmValidation();
        } else if (!signInView.policeAccepted()) {
            signInView.notifyOnPoliceValidation();
        } else {
            // userSignIn is final so the anonymous callback can read its name when reporting
            // success.
            final UserSignIn userSignIn = new UserSignIn(signInView.getName(),
                    signInView.getEmail(),
                    signInView.getPassword(),
                    signInView.getEmail());
            SignInCommand signInCommand = new SignInCommand();
            signInCommand.setCommandCallback(new Command.CommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // Only a true result is success. False, a failure and a cancel all call
                    // notifyOnFailure.
                    if (aBoolean) {
                        signInView.notifyOnSuccess(userSignIn.getName());
                    } else {
                        signInView.notifyOnFailure();
                    }
                }

                @Override
                public void onFailure() {
                    signInView.notifyOnFailure();
                }

                @Override
                public void onCancel() {
                    signInView.notifyOnFailure();
                }
            });

            CommandManager commandManager = CommandManager.getInstance(signInView.getContext());
            commandManager.run(signInCommand, userSignIn);
        }
    }
}
