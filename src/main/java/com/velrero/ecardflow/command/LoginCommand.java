/*
 * Logs a user in synchronously with username and password, refreshes that user from the cloud, and
 * returns whether the session is authenticated; any exception, such as bad credentials, yields
 * false.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.parse.ParseUser;

public class LoginCommand extends NetCommand<String[], Boolean> {


    private static final String TAG = LoginCommand.class.getName();

    public LoginCommand() {
        name = "LoginCommand";
    }

    @Override
    public Boolean execute(String[] args) {
        // These asserts run only when assertions are enabled; otherwise a null or short array
        // fails inside the try and the method returns false.
        assert args!=null;
        assert args.length==2;

        Boolean result;
        try {
            ParseUser user = ParseUser.logIn(args[0], args[1]);
            if(user!=null) {
                Log.d(TAG,"fetch user from cloud..");
                user.fetch();
            }
            result = user != null ? user.isAuthenticated() : false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
            result = Boolean.FALSE;
        }

        return result;
    }

}
