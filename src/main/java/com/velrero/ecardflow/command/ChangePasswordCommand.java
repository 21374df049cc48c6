/*
 * Sends a password reset for the given email through ParseModelHelper.resetPassword and returns
 * its Boolean result unchanged.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.cloud.ParseModelHelper;

public class ChangePasswordCommand extends NetCommand<String, Boolean> {


    private static final String TAG = ChangePasswordCommand.class.getName();


    public ChangePasswordCommand() {
        name = "ChangePasswordCommand";
    }

    @Override
    public Boolean execute(String email) {


        // With assertions disabled, a null email is passed straight to the helper.
        assert email != null;
        Log.d(TAG, "ChangePasswordCommand:execute");


        return ParseModelHelper.resetPassword(email);
    }


}
