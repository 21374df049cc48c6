/*
 * Checks the e-mail typed into an IChangePasswordView and, if it passes, hands it to a
 * ChangePasswordCommand run through the shared CommandManager. The command's callback reports the
 * outcome back to the same view. That view is the source of the input and the target of every
 * notification, so it must be set through the constructor before change() is called.
 */
package com.velrero.ecardflow.presenter;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.command.ChangePasswordCommand;
import com.velrero.ecardflow.helper.ValidationHelper;
import com.velrero.ecardflow.views.IChangePasswordView;

public class ChangePasswordPresenter {

    private IChangePasswordView changePasswordView;

    public ChangePasswordPresenter(IChangePasswordView changePasswordView) {
        this.changePasswordView = changePasswordView;
    }

    /**
     * The null and empty checks come first, so isEmail is only reached with a non-empty string. A
     * blank field only triggers notifyOnEmailValidation, and no command is run.
     */
    public void change() {
        if (changePasswordView.getEmail() == null
                || changePasswordView.getEmail().isEmpty()
                || !ValidationHelper.isEmail(changePasswordView.getEmail())) {
            changePasswordView.notifyOnEmailValidation();
        } else {
            ChangePasswordCommand changePasswordCommand = new ChangePasswordCommand();
            changePasswordCommand.setCommandCallback(new Command.CommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // Only a true result reaches notifyOnSuccess. A false result, a failure and a
                    // cancel all reach the view as notifyOnFailure.
                    if (aBoolean) {
                        changePasswordView.notifyOnSuccess();
                    } else {
                        changePasswordView.notifyOnFailure();
                    }
                }

                @Override
                public void onFailure() {
                    changePasswordView.notifyOnFailure();
                }

                @Override
                public void onCancel() {
                    changePasswordView.notifyOnFailure();
                }
            });
            CommandManager commandManager = CommandManager.getInstance(Application.getInstance());
            commandManager.run(changePasswordCommand, changePasswordView.getEmail());
        }
    }
}
