/*
 * Registers a new account by passing the username, password, name and email from UserSignIn to
 * ParseModelHelper.register and returning its result; any exception is logged and reported as
 * false.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.cloud.ParseModelHelper;
import com.velrero.ecardflow.dto.UserSignIn;

public class SignInCommand extends NetCommand<UserSignIn, Boolean> {

    private static final String TAG = SignInCommand.class.getName();

    public SignInCommand() {
        name = "SignInCommand";
    }
    @Override
    public Boolean execute(UserSignIn signIn) {

        // The assert runs only when assertions are enabled; otherwise a null signIn throws inside
        // the try and the method returns false.
        assert signIn!=null;
        Boolean result;
        try {
            result = ParseModelHelper.register(signIn.getUsername(),
                                               signIn.getPassword(),
                                               signIn.getName(),
                                               signIn.getEmail());
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = Boolean.FALSE;
        }
        return result;
    }
}
