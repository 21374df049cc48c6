/*
 * Sends the username and password from an ILoginView to a LoginCommand, run through the
 * CommandManager for the view's context. The outcome comes back to the same view through the
 * command callback.
 */
package com.velrero.ecardflow.presenter;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.velrero.ecardflow.command.LoginCommand;
import com.velrero.ecardflow.views.ILoginView;

public class LoginPresenter {

    private ILoginView loginView;

    public LoginPresenter(ILoginView loginView) {
        this.loginView = loginView;
    }

    public void facebookLogin() {

    }

    public void newUser() {

    }

    public void login() {
        LoginCommand loginCommand = new LoginCommand();
        loginCommand.setCommandCallback(new Command.CommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // Only a true result counts as good credentials. False, a failure and a cancel are
                // all reported as bad credentials.
                if (aBoolean) {
                    loginView.notifyGoodCredentials();
                }else {
                    loginView.notifyBadCredentials();
                }
            }

            @Override
            public void onFailure() {
                loginView.notifyBadCredentials();
            }

            @Override
            public void onCancel() {
                loginView.notifyBadCredentials();
            }
        });
        CommandManager commandManager = CommandManager.getInstance(loginView.getContext());
        // The credentials travel as a two-element array, username first and then password.
        commandManager.run(loginCommand, new String[]{loginView.getUsername(), loginView.getPassword()});
    }
}
