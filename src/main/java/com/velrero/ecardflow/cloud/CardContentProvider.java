/*
 * Serves the SQLite "card" table through a ContentProvider. It accepts two URI shapes: "card" for
 * the whole table and "card/#" for one row by _id. Each operation matches the URI, builds its
 * where clause and runs against the LocalStorageHelper database opened in onCreate. For the
 * single-row form the where clause starts with "_id=" and ANDs in any caller selection. A static
 * notifyChange flag, shared by every instance, controls whether insert, update and delete notify
 * observers of the URI. Insert accepts only the table URI.
 */
package com.velrero.ecardflow.cloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.soltevex.logger.Log;

public class CardContentProvider extends ContentProvider {

    private static final String TAG = CardContentProvider.class.getName();
    /**
     * The field is volatile, so a change made on another thread is seen by the next operation; the
     * setter is synchronized, but reads take no lock.
     */
    private static volatile boolean notifyChange = true;

    /**
     * Affects every provider instance and stays in effect until it is set again; queries ignore
     * it.
     */
    public static synchronized void setNotifyChange(boolean notify){
        notifyChange = notify;
    }

    /**
     * Built in onCreate with the public constructor, not getUniqueInstance, so this provider holds
     * a helper separate from the one KeyValueStorage uses, over the same database.
     */
    private LocalStorageHelper localStorageHelper;

    private static final int CARDS = 1001;
    private static final int CARD_ID = 1101;

    /**
     * A URI matching neither pattern returns NO_MATCH and falls to each method's default branch,
     * which throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.velrero.ecardflow.cloud.CardContentProvider", "card", CARDS);
        // "#" matches only a numeric segment, so "card/abc" does not match CARD_ID.
        uriMatcher.addURI("com.velrero.ecardflow.cloud.CardContentProvider", "card/#", CARD_ID);
    }

    @Override
    public boolean onCreate() {
        localStorageHelper = new LocalStorageHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String projection[], String selection,
                        String[] selectionArgs, String sortOrder) {

        Log.d(TAG, "Init -> query");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("card");
        Cursor cursor;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case CARD_ID:
                // SQLiteQueryBuilder ANDs this with the caller's selection; for example, "card/5"
                // with selection "name=?" queries rows where _id=5 and name=?.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CARDS:
                // no filter
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        cursor = queryBuilder.query(localStorageHelper.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for change notifications on the requested URI, so observers learn
        // of later writes whenever notifyChange is on.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CARDS:
                // The dir type is for the whole-table URI and the item type for the single-row
                // URI.
                return "vnd.android.cursor.dir/vnd.com.velrero.ecardflow.persistence.CardContentProvider.card";

            case CARD_ID:
                return "vnd.android.cursor.item/vnd.com.velrero.ecardflow.persistence.CardContentProvider.card";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Log.d(TAG, "Init -> insert");

        long id;
        SQLiteDatabase db = localStorageHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CARDS:
                // On failure db.insert returns -1 rather than throwing, so the returned URI then
                // ends in "/-1".
                id = db.insert("card", null, values);
                // Built from Schema.Card.CONTENT_URI, not from the passed uri; for example, id 7
                // gives CONTENT_URI + "/7".
                Uri itemUri = Uri.parse(Schema.Card.CONTENT_URI + "/" + id);
                Log.d(TAG, "Insert notifyChange");
                if(notifyChange) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }else{
                    Log.d(TAG, "Notification Disabled...");
                }
                return itemUri;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        Log.d(TAG, "Init -> delete");

        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = localStorageHelper.getWritableDatabase();
        int rowsAffected;
        switch (uriType) {
            case CARD_ID:
                String id = uri.getLastPathSegment();
                rowsAffected = sqlDB.delete("card",
                        "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            case CARDS:
                // A null selection deletes every row in card.
                rowsAffected = sqlDB.delete("card", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        // Observers are notified only when at least one row changed and the flag is on.
        if(rowsAffected > 0 && notifyChange){
            Log.d(TAG, "Delete notifyChange");
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        Log.d(TAG, "Init -> update");

        int rowsAffected;
        SQLiteDatabase db = localStorageHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CARD_ID:
                String id = uri.getLastPathSegment();
                rowsAffected = db.update("card", values,
                        "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            case CARDS:
                // A null selection updates every row.
                rowsAffected = db.update("card", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        if(rowsAffected > 0 && notifyChange){
            Log.d(TAG, "Update notifyChange");
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

}
