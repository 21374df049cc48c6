/*
 * Registers a device's push registration key for a user in the cloud "GCMInstallation" class.
 * doAfterRegisterCheck first runs a one-time purge of every row for that user, guarded by a flag
 * in local storage. It then deletes the rows for this installation and user, and saves a fresh row
 * marked "Enabled". Every cloud call (find, delete, save) is synchronous. Failures are only
 * logged, and each step has its own try block, so a failed delete still lets the save go ahead.
 */
package com.velrero.ecardflow.command;

import android.content.Context;

import com.soltevex.Soltevex;
import com.soltevex.command.RegisterCommand;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class ECardFlowGCMRegisterCommand extends RegisterCommand {

    private IStorage storage;
    private final static String TAG = ECardFlowGCMRegisterCommand.class.getName();
    /**
     * Storage key for the purge flag: if it is missing or true, the purge still has to run. reset
     * sets it to false after the first run.
     */
    private static final String GCM_RESET_KEY = "GCM_RESET_KEY";

    public ECardFlowGCMRegisterCommand(Context context) {
        super(context);
        storage = Application.getInstance().getLocalStorage();
    }

    @Override
    public Boolean isCancelable() {
        return Boolean.FALSE;
    }

    @Override
    protected void doAfterRegisterCheck(String[] args) {
        Log.d(TAG,"Init ->doAfterRegisterCheck");
        String installationId = Soltevex.getInstallationId(context);
        // args must hold at least two entries, the user object id and the registration key; a
        // shorter array throws before any cloud call.
        String userKey = args[0];
        String registerKey = args[1];

        // Builds a pointer from the object id without fetching the user, to be used as the match
        // value for the "userLogged" field.
        ParseObject user = ParseObject.createWithoutData("_User",userKey);

        // We need to reset in order to prevent duplicated gcm registration
        reset(user);

        // Drops any earlier row for this same installation and user, so registering again replaces
        // the row instead of adding one.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("GCMInstallation");
        query.whereEqualTo("installationId", installationId);
        query.whereEqualTo("userLogged", user);
        try {
            List<ParseObject> list = query.find();
            for (ParseObject parseObject : list) {
                Log.d(TAG, "Reset registration for push messages on parse..");
                parseObject.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Once we have cleaned previous GCM registration then we are able to save the new one
        try {
            // This runs even if the query or deletes above failed, so a duplicate row is possible
            // in that case.
            ParseObject parseObject = new ParseObject("GCMInstallation");
            parseObject.put("installationId", installationId);
            parseObject.put("regKey", registerKey);
            parseObject.put("userLogged", user);
            parseObject.put("state", "Enabled");
            parseObject.save();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    private void reset(ParseObject user) {
        // We need to reset all registrations to avoid duplicated registry for GCMInstallation
        Boolean resetApply = storage.get(GCM_RESET_KEY);
        // A missing flag counts as true, so a fresh install runs the purge once.
        Boolean needsReset = resetApply == null ? Boolean.TRUE : resetApply;

        if (needsReset.booleanValue()) {
            Log.d(TAG, "Perform migration process...");
            Log.d(TAG, "Delete old GMC registration id...");
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("GCMInstallation");
            query.whereEqualTo("userLogged", user);

            try {
                List<ParseObject> list = query.find();
                for (ParseObject parseObject : list) {
                    Log.d(TAG, "Deleting GCM registration for user");
                    parseObject.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // The flag is written false even when the query or a delete failed, so the purge is
            // not retried.
            storage.save(GCM_RESET_KEY, new Boolean(Boolean.FALSE));
        }
    }
}
