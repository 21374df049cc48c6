/*
 * Static helpers for sync. triggerRequiredSync saves a SyncMessage in local storage under a key
 * built from its type and creation time, then asks the Application to request a sync of that type.
 * buildCard copies the current cursor row into a new Card, column by column.
 */
package com.velrero.ecardflow.system;

import android.database.Cursor;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.sync.SyncConstants;

import java.util.Calendar;

public class SyncHelper {

    private final static String TAG = SyncHelper.class.getName();

    public static void triggerRequiredSync(SyncMessage message) {
        Log.d(TAG, "Init -> triggerRequiredSync");
        IStorage storage = Application.getInstance().getLocalStorage();

        // A null message does nothing beyond fetching the storage.
        if (null != message) {
            // Example: a message of type 2 created at time 1000 is stored as
            // "SYNC_MESSAGE_KEY_2_1000"; two messages of the same type created in the same
            // millisecond get the same key.
            String key = SyncConstants.SYNC_MESSAGE_KEY + "_" + message.getSyncType() + "_" + message.getTime();
            storage.save(key, message);
            // The message is saved first, so it is already in storage when the sync request is
            // made.
            Application.getInstance().requestSync(message.getSyncType());
        }
    }

    /**
     * Creates a new Card object and loads it from the current row of a cursor representing a card.
     *
     * @param cursor A cursor positioned on the row containing the fields of a card
     * @return The card built, or null if the cursor is null
     */
    public static Card buildCard(Cursor cursor) {
        Card card = null;

        if (null != cursor) {
            card = new Card();

            // Each value is read by column name from the row the cursor is on; the cursor itself
            // is never moved here.
            card.setId(cursor.getInt(cursor.getColumnIndex("_id")));

            card.setObjectId(cursor.getString(cursor.getColumnIndex("objectId")));
            card.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            card.setCompany(cursor.getString(cursor.getColumnIndex("company")));
            card.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            card.setLogo(cursor.getBlob(cursor.getColumnIndex("logo")));
            card.setName(cursor.getString(cursor.getColumnIndex("name")));
            card.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            card.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
            card.setProfession(cursor.getString(cursor.getColumnIndex("profession")));
            card.setRole(cursor.getString(cursor.getColumnIndex("role")));
            card.setTemplate(cursor.getString(cursor.getColumnIndex("template")));
            card.setType(cursor.getInt(cursor.getColumnIndex("type")));
            card.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            card.setWebSite(cursor.getString(cursor.getColumnIndex("webSite")));
            card.setFacebook(cursor.getString(cursor.getColumnIndex("facebook")));
            card.setTwitter(cursor.getString(cursor.getColumnIndex("twitter")));

            Calendar time = Calendar.getInstance();
            // Both timestamps are stored as milliseconds since the epoch and turned into Date
            // objects through a Calendar; a stored 0 gives the epoch start.
            time.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("updateAt")));
            card.setUpdateAt(time.getTime());

            time = Calendar.getInstance();
            time.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("lastUpdateAt")));
            card.setLastUpdateAt(time.getTime());

            // The owner comes from the "cardOwner" column, not from a column named like the
            // setter.
            card.setOwner(cursor.getString(cursor.getColumnIndex("cardOwner")));
        }

        return card;
    }


}
