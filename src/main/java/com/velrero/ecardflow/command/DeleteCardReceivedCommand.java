/*
 * Removes a received card from a user by deleting every "Activity" that links that user to that
 * card. Returns true once done, also when no activity matched, and null on any exception.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class DeleteCardReceivedCommand extends NetCommand<String[], Boolean> {

    private static final String TAG = DeleteCardReceivedCommand.class.getName();

    /**
     * Holds the same time value that the constructor puts into the name.
     */
    private long _id;

    public DeleteCardReceivedCommand(long time) {
        name = "ID_" + time;
        _id = time;
    }


    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public Boolean execute(String[] objectIds) {

        Log.d(TAG, "Call -> execute()");


        Boolean result;
        try {
            // objectIds[0] is the receiving user, objectIds[1] the card
            ParseObject user = ParseObject.createWithoutData("_User", objectIds[0]);
            ParseObject card = ParseObject.createWithoutData("Card", objectIds[1]);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");
            query.whereEqualTo("toUser", user);
            query.whereEqualTo("content", card);
            // Pointers built from ids are matched by objectId, so neither object needs to be
            // fetched first.
            List<ParseObject> activities = query.find();
            if (activities != null && activities.size() > 0) {
                for (ParseObject activity : activities) {
                    Log.d(TAG, "deactivate relation on parse...");
                    // A failed delete ends the loop, leaving the later activities in place, and
                    // the method returns null.
                    activity.delete();
                }
            }
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = null;
        }


        return result;
    }
}
