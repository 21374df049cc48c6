/*
 * Reads and writes business-card rows through the app's content provider, and scopes most lookups
 * to the Parse user logged in on this device through the phoneOwner column. The synchronous
 * helpers (existCard, count, getAll, isMyCard) query on the calling thread. The save and delete
 * methods post their work through AsyncQueryHandler and report back through OnFinishCallback once
 * the provider finishes. Both save methods build the card fields with buildContentValues and then
 * add their own bookkeeping columns; after a successful insert or update they queue a full cloud
 * sync through SyncHelper. Most methods need a logged-in Parse user, since they dereference
 * ParseUser.getCurrentUser() directly.
 */
package com.velrero.ecardflow.helper;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.velrero.ecardflow.util.ImageCache;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ModelHelper {

    private static final String TAG = ModelHelper.class.getName();

    /**
     * Callback for write operations that carry no result; it is invoked from the query handler's
     * completion method.
     */
    public interface OnFinishCallback {
        public void call();
    }

    /**
     * Callback for asynchronous reads; it receives the loaded value, which is null when nothing
     * matched.
     */
    public interface OnFinishQueryCallback<T> {
        public void call(T result);
    }

    /**
     * Looks up the local row id of a card by its cloud objectId, limited to rows owned by the
     * current user, and returns the first matching _id. For example, a stored card with objectId
     * "abc" and _id 7 gives 7, while an unknown objectId, or a null cursor, gives -1.
     */
    public static int existCard(String objectId) {
        Context context = Application.getInstance();
        String cardOwner = ParseUser.getCurrentUser().getObjectId();
        String selection = "objectId=? AND phoneOwner=?";
        String[] selectionArgs = {objectId, cardOwner};
        ContentResolver content = context.getContentResolver();
        Cursor query = content.query(Schema.Card.CONTENT_URI,
                new String[] {"_id"}, selection, selectionArgs, null);
        // -1 is the not-found value returned when no row matches.
        int id = -1;
        if (query != null) {
            if (query.getCount() > 0) {
                query.moveToFirst();
                id = query.getInt(0);
            }
            query.close();
        }
        return id;
    }

    /**
     * Counts the current user's rows by fetching only their _id column, so rows of every status
     * are counted, including ones deleteCard marked "deleted"; a null cursor yields 0.
     */
    public static int count() {
        Context context = Application.getInstance();
        String cardOwner = ParseUser.getCurrentUser().getObjectId();
        String selection = "phoneOwner=?";
        String[] selectionArgs = {cardOwner};
        ContentResolver content = context.getContentResolver();
        Cursor query = content.query(Schema.Card.CONTENT_URI,
                new String[] {"_id"}, selection, selectionArgs, null);
        int count = 0;
        if (query != null) {
            count = query.getCount();
            query.close();
        }
        return count;
    }

    /**
     * Loads every row whose phoneOwner equals cardOwner, copying each column by name into a new
     * Card. It returns null rather than an empty list when nothing matches, so callers must check
     * for null before iterating. The status column is not filtered here, so soft-deleted cards are
     * included.
     */
    public static List<Card> getAll(String cardOwner) {
        Log.d(TAG, "Init -> getAll");
        ContentResolver contentResolver = Application.getInstance().getContentResolver();
        String selection = "phoneOwner=? ";
        String[] selectionArgs = {cardOwner};
        List<Card> cards = new ArrayList<>();
        Cursor cursor = contentResolver.query(
                Schema.Card.CONTENT_URI,
                Schema.Card.PROJECTION,
                selection,
                selectionArgs,
                null
        );
        if (cursor != null && cursor.getCount() > 0) {
            Log.d(TAG, "Card found ...");
            // A fresh cursor sits before the first row, so moveToNext alone visits every row
            // starting with the first.
            while (cursor.moveToNext()) {
                Card card = new Card();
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
                card.setWebSite(cursor.getString(cursor.getColumnIndex("webSite")));
                card.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                card.setFacebook(cursor.getString(cursor.getColumnIndex("facebook")));
                card.setTwitter(cursor.getString(cursor.getColumnIndex("twitter")));
                card.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                // The cardOwner column holds the card's author, which is distinct from phoneOwner,
                // the device user who stores the row.
                card.setOwner(cursor.getString(cursor.getColumnIndex("cardOwner")));
                cards.add(card);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            Log.d(TAG, "Card not found ...");
            if (cursor != null) cursor.close();
            // Empty results are reported as null, not as an empty list.
            cards = null;
        }
        return cards;
    }

    /**
     * Same as getAll(String) for the logged-in user.
     */
    public static List<Card> getAll() {
        String cardOwner = ParseUser.getCurrentUser().getObjectId();
        return getAll(cardOwner);
    }

    /**
     * Returns true only when the current user's row with this objectId has type 0, the value
     * buildContentValues writes when the card's owner is the current user. Any other type, or no
     * matching row, gives false.
     */
    public static boolean isMyCard(String objectId) {
        Log.d(TAG, "Init->isMyCard");
        Context context = Application.getInstance();
        String cardOwner = ParseUser.getCurrentUser().getObjectId();
        String selection = "objectId=? AND phoneOwner=?";
        String[] selectionArgs = {objectId, cardOwner};
        ContentResolver content = context.getContentResolver();
        Cursor cursor = content.query(Schema.Card.CONTENT_URI,
                new String[] {"_id", "type"},
                selection, selectionArgs, null);
        boolean isMine = false;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Column index 1 is "type", the second entry in the projection above.
            int type = cursor.getInt(1);
            // Type 0 marks the current user's own card
            if (type == 0) {
                Log.d(TAG, "Card.Type.MINE");
                cursor.close();
                isMine = true;
            } else {
                Log.d(TAG, "Card.Type.THEIRS");
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return isMine;
    }

    /**
     * Writes the card's fields back to the row chosen by card.getId() and stamps lastUpdateAt with
     * the current time. On completion it fires the my-card-updated event with the card's cached
     * image path, queues a full upload sync, and then calls onFinishCallback. The callback is
     * invoked without a null check, so callers must pass one. The handler is created on the
     * calling thread, so that thread needs a Looper for the completion to be delivered.
     */
    public static void saveUpdatedCard(final Card card, final OnFinishCallback onFinishCallback) {
        Log.d(TAG, "Init -> saveUpdatedCard");
        Context context = Application.getInstance();
        final String cardOwner = ParseUser.getCurrentUser().getObjectId();
        ContentValues values = buildContentValues(card);
        final long lastUpdateAt = System.currentTimeMillis();
        values.put("lastUpdateAt", lastUpdateAt);
        Log.d(TAG, "Card values to update :" + values);
        int id = card.getId();
        // Create query handler
        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onUpdateComplete (int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                // The case must match the token 2 passed to startUpdate below, otherwise none of
                // the completion steps run. They run whatever row count result reports, including
                // 0.
                switch (token) {
                    case 2:
                        Log.d(TAG, "AppEventHelper.triggerMyCardUpdatedEvent()");
                        AppEventHelper.triggerMyCardUpdatedEvent(new String[]{ImageCache.getAbsolutePathCardImage(card)});
                        SyncMessage syncMessage = new SyncMessage(cardOwner, SyncMessage.SyncType.UPDATE_ALL_TO_CLOUD);
                        SyncHelper.triggerRequiredSync(syncMessage);
                        onFinishCallback.call();
                        break;
                    default:
                        break;
                }
            }
        };
        // Targets a single row by appending its id to the content URI, so no selection is passed;
        // for example, id 12 gives CONTENT_URI/12.
        Uri uriCard = Uri.parse(Schema.Card.CONTENT_URI + "/" + id);
        asyncQueryHandler.startUpdate(2, null, uriCard, values, null, null);
    }

    /**
     * Marks the row as deleted instead of removing it, by setting status to "deleted" and
     * refreshing lastUpdateAt. The row stays in the table, so count() and getAll() still return
     * it. Unlike the save methods, this one accepts a null onFinishCallback.
     */
    public static void deleteCard(int id, final OnFinishCallback onFinishCallback) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastUpdateAt", System.currentTimeMillis());
        contentValues.put("status", "deleted");
        // Create query handler
        Context context = Application.getInstance();
        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onUpdateComplete (int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                if (onFinishCallback != null) {
                    onFinishCallback.call();
                }
            }
        };
        // Query execution
        String selection = "_id=?";
        // Selects the row through an _id selection argument rather than by appending the id to the
        // URI, as saveUpdatedCard does.
        String[] selectionArgs = {Integer.toString(id)};
        asyncQueryHandler.startUpdate(2,
                null, Schema.Card.CONTENT_URI, contentValues, selection, selectionArgs);
    }

    /**
     * Inserts a new row for the card, owned by this device's user, with status "activate" and both
     * updateAt and lastUpdateAt set to the same timestamp. When the insert completes, the new row
     * id is written back into card, the card graphic is built on a background task, a full upload
     * sync is queued, and onFinishCallback is called without a null check.
     */
    public static void saveNewCard(final Card card, final OnFinishCallback onFinishCallback) {
        Log.d(TAG, "Init -> saveNewCard");
        Context context = Application.getInstance();
        final String cardOwner = ParseUser.getCurrentUser().getObjectId();
        ContentValues values = buildContentValues(card);
        long currentTime = System.currentTimeMillis();
        // A null objectId is stored as "NOT_SYNC"; any other value, including "NOT_SYNC" itself,
        // is stored unchanged.
        values.put("objectId",
                (card.getObjectId() != null && !card.getObjectId().equals("NOT_SYNC"))
                        ? card.getObjectId() : "NOT_SYNC");
        values.put("phoneOwner", cardOwner);
        values.put("cardOwner", card.getOwner());
        values.put("status", "activate");
        values.put("updateAt", currentTime);
        values.put("lastUpdateAt", currentTime);
        Log.d(TAG, "Card values to save :" + values);
        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onInsertComplete (int token, Object cookie, Uri uri) {
                super.onInsertComplete(token, cookie, uri);
                switch (token) {
                    case 1:
                        // The returned URI ends with the new row id; for example, CONTENT_URI/15
                        // gives 15. It is set on card before the graphic task starts, so card
                        // carries its id from then on.
                        int newRow = Integer.valueOf(uri.getLastPathSegment());
                        Log.i(TAG, "Card id:" + newRow);
                        card.setId(newRow);
                        // Creating card graphic
                        AsyncTask asyncTask = new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                Log.i(TAG, "Creating card image!");
                                CardMakerHelper.asyncBuildGraphic(Application.getInstance(), card);
                                return null;
                            }
                        };
                        // The sync and the callback below do not wait for the graphic task to
                        // finish.
                        asyncTask.execute();
                        SyncMessage syncMessage = new SyncMessage(cardOwner, SyncMessage.SyncType.UPDATE_ALL_TO_CLOUD);
                        SyncHelper.triggerRequiredSync(syncMessage);
                        onFinishCallback.call();
                        break;
                    default:
                        break;
                }
            }
        };
        // Token 1 pairs with the case handled in onInsertComplete above.
        asyncQueryHandler.startInsert(1, null, Schema.Card.CONTENT_URI, values);
    }

    /**
     * Loads one card by local _id on a background task, with no filter on the current user. It
     * hands the card to onFinishCallback on the main thread through onPostExecute, or null when no
     * row matches.
     */
    public static void asyncCardRescue(final long id, final OnFinishQueryCallback<Card> onFinishCallback) {
        Log.d(TAG, "Init -> getCardById");
        android.os.AsyncTask asyncTask = new android.os.AsyncTask() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs these in that
            // order and publishes the write between them.
            private Card card = null;
            @Override
            protected void onPreExecute () {
                super.onPreExecute();
            }
            @Override
            protected Object doInBackground(Object[] params) {
                ContentResolver contentResolver = Application.getInstance().getContentResolver();
                String selection = "_id=? ";
                String[] selectionArgs = {Long.toString(id)};
                Cursor cursor = contentResolver.query(
                        Schema.Card.CONTENT_URI,
                        Schema.Card.PROJECTION,
                        selection,
                        selectionArgs,
                        null
                );
                if(cursor != null && cursor.getCount() > 0) {
                    Log.d(TAG, "Card found ...");
                    cursor.moveToFirst();
                    card = new Card();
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
                    card.setWebSite(cursor.getString(cursor.getColumnIndex("webSite")));
                    card.setFacebook(cursor.getString(cursor.getColumnIndex("facebook")));
                    card.setTwitter(cursor.getString(cursor.getColumnIndex("twitter")));
                    card.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    card.setOwner(cursor.getString(cursor.getColumnIndex("cardOwner")));
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
                } else {
                    Log.d(TAG, "Card not found ...");
                    if (cursor != null) cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (onFinishCallback != null) {
                    onFinishCallback.call(card);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Maps the card's display fields into ContentValues shared by insert and update; callers add
     * the objectId, owner and timestamp columns themselves. type is 0 only when card.getOwner()
     * equals the current user's objectId; for example, owner "u1" with logged-in user "u1" gives
     * 0, and a null owner gives 1.
     */
    private static ContentValues buildContentValues(final Card card) {
        String userId = ParseUser.getCurrentUser().getObjectId();
        ContentValues values = new ContentValues();
        values.put("address", card.getAddress());
        values.put("company", card.getCompany());
        values.put("email", card.getEmail());
        values.put("logo", card.getLogo());
        values.put("name", card.getName());
        values.put("phone", card.getPhone());
        values.put("picture", card.getPicture());
        values.put("profession", card.getProfession());
        values.put("role", card.getRole());
        values.put("template", card.getTemplate());
        // 0 = own card, 1 = someone else's card
        int type = 1;
        if (card.getOwner() != null && card.getOwner().equals(userId)) {
            type = 0;
        }
        values.put("type", type);
        values.put("status", card.getStatus());
        values.put("webSite", card.getWebSite());
        values.put("facebook", card.getFacebook());
        values.put("twitter", card.getTwitter());
        return values;
    }
}
