/*
 * Records that the current user scanned a card. Existing "Activity" rows linking that card to the
 * current user are deleted. Then one new "scanned" activity from and to the current user is saved,
 * and the card's "SCANNED_" entry is removed from local storage.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class CardScannedSaverCommand extends NetCommand<String, Void> {

    private static final String TAG = CardSaverCommand.class.getName();

    /**
     * The command name is built from the card id, so "abc" gives "ID_abc".
     */
    public CardScannedSaverCommand(String objectId) {
        name = "ID_" + objectId;
    }

    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public Void execute(String objectId) {

        Log.d(TAG, "Call -> execute()");

        try {
            ParseUser user = ParseUser.getCurrentUser();
            ParseObject activity = new ParseObject("Activity");
            ParseObject card = ParseObject.createWithoutData("Card", objectId);
            ParseQuery<ParseObject> query = new ParseQuery<>("Activity");
            query.whereEqualTo("content", card);
            query.whereEqualTo("toUser", user);
            // A failure finding or deleting the old activities is only logged, so the new activity
            // is still written.
            try {
                List<ParseObject> result = query.find();
                if (result != null && result.size()>0) {
                    for (ParseObject parseObjectTmp : result) {
                        parseObjectTmp.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            activity.put("content", card);
            activity.put("fromUser", ParseUser.getCurrentUser());
            activity.put("status", "send");
            activity.put("toUser", ParseUser.getCurrentUser());
            activity.put("type", "scanned");
            activity.save();
            Log.d(TAG, "Preparing to remove scanned card from local storage");
            // Local storage is cleared only after the save succeeds. A Parse failure on save
            // leaves the entry, such as "SCANNED_abc", in place.
            IStorage storage = Application.getInstance().getLocalStorage();
            storage.delete("SCANNED_" + objectId);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return null;
    }
}
