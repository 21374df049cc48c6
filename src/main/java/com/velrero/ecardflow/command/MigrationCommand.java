/*
 * Deletes every "GCMInstallation" row that points at the user id passed under "USER" in the
 * Bundle. It returns true even when the query or deletes fail, because errors are only logged.
 */
package com.velrero.ecardflow.command;

import android.os.Bundle;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class MigrationCommand extends NetCommand<Bundle, Boolean> {
    private final static String TAG = MigrationCommand.class.getName();

    public MigrationCommand() {
        name = "MigrationCommand";
    }

    @Override
    public Boolean execute(Bundle args) {
        Application.getInstance();

        resetGMCInstallation(args.getString("USER"));

        return true;
    }

    private void resetGMCInstallation(String userLogged) {
        ParseObject user = ParseObject.createWithoutData("_User", userLogged);
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("GCMInstallation");
        query.whereEqualTo("userLogged",user);
        try {
            List<ParseObject> list = query.find();
            // Rows are deleted one at a time; if one delete throws, the loop stops and the
            // remaining rows stay.
            for (ParseObject parseObject : list) {
                Log.d(TAG, "Deleting GCM registration for user");
                parseObject.delete();
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
        }
    }
}
