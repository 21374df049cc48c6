/*
 * Implements IStorage as a string-keyed store of Java-serialized objects in the "key_value" table.
 * save serializes the object, Base64-encodes the bytes into the value column and stamps row_id
 * with the current time. get and getLike decode the same way; getLike returns its matches ordered
 * by that stamp, oldest save first. Every instance uses the single LocalStorageHelper returned by
 * getUniqueInstance. save and delete are synchronized on the instance, and save calls delete
 * inside its transaction, so each key keeps at most one row.
 */
package com.velrero.ecardflow.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Base64;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KeyValueStorage implements IStorage{

    private static final String TAG = KeyValueStorage.class.getName();
    private SQLiteOpenHelper sqLiteOpenHelper;
    private Context context;

    public KeyValueStorage(Context context){
        this.context = context;
        // Shared helper, so all instances of this class work through the same SQLiteOpenHelper
        // object.
        sqLiteOpenHelper = LocalStorageHelper.getUniqueInstance(context);
    }

    @Override
    public synchronized <Obj extends Serializable> boolean save(String keyId, Obj toSave){

        Log.d(TAG, "Init -> save");

        boolean ok = false;
        try{
            // The value is serialized first and the old row replaced in one transaction, so if
            // writeObject or the insert fails, the old value stays and save returns false.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(toSave);
            oos.close();
            // Base64.DEFAULT inserts line breaks, and decoding with DEFAULT accepts them.
            String value = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            ContentValues contentValues = new ContentValues();
            contentValues.put("key_id", keyId);
            contentValues.put("value", value);
            // row_id is the save time in milliseconds, and getLike sorts on it; re-saving a key
            // moves it to the end of that order.
            contentValues.put("row_id", Calendar.getInstance().getTimeInMillis());
            SQLiteDatabase sqlDB = sqLiteOpenHelper.getWritableDatabase();
            sqlDB.beginTransaction();
            try {
                // delete is also synchronized, but the lock is reentrant and already held. delete
                // swallows its own exceptions; if the old row survived, insertOrThrow would fail
                // on the unique key_id and the transaction would roll back.
                delete(keyId);
                // Unlike insert, which returns -1, insertOrThrow throws on failure, so an error
                // reaches the outer catch and save returns false.
                sqlDB.insertOrThrow("key_value", null, contentValues);
                sqlDB.setTransactionSuccessful();
            } finally {
                sqlDB.endTransaction();
            }
            Log.d(TAG, "Key :"+keyId+" was saved");
            ok = true;
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
        return ok;
    }

    @Override
    public <Obj extends Serializable> Obj get(String key, Obj defaultObj) {
        // A missing key, a value that fails to deserialize and a stored null all return
        // defaultObj.
        Obj toReturn = get(key);
        if(toReturn != null){
            return toReturn;
        } else{
            return defaultObj;
        }
    }

    @Override
    public <Obj extends Serializable> Obj get(String keyId) {

        Log.d(TAG, "Init -> get");

        Obj obj = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("key_value");
        Cursor cursor = queryBuilder.query(sqLiteOpenHelper.getReadableDatabase(),
                new String[] { "key_id",
                        "value"}, "key_id=?",
                new String[] { keyId }, null, null, null);

        // key_id is unique, so only the first row is read.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() != 0){
            String value = cursor.getString(cursor.getColumnIndex("value"));
            try{
                byte[] data = Base64.decode(value, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // The cast is unchecked; a stored object of a different type fails with
                // ClassCastException where the caller assigns the result, not here.
                obj = (Obj) ois.readObject();
            } catch (Exception e){
                // Corrupt or unreadable data is logged, and get returns null.
                Log.e(TAG, e.getMessage(), e);
            }
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return obj;
    }

    @Override
    public <Obj extends Serializable> List<Obj> getLike(String keyIdLike) {

        Log.d(TAG, "Init -> getLike");

        List<Obj> list = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("key_value");
        // Substring match: the argument is wrapped in % on both sides, so "card" matches both
        // "card_1" and "my_card"; any % or _ inside keyIdLike still acts as a wildcard.
        Cursor cursor = queryBuilder.query(sqLiteOpenHelper.getReadableDatabase(),
                new String[] { "key_id",
                        "value", "row_id"}, "key_id LIKE " + "'%' || ? || '%'",
                new String[] { keyIdLike }, null, null, "row_id ASC");

        // Returns null, not an empty list, when no key matches.
        if (cursor != null && cursor.getCount() > 0 ){
            list = new ArrayList<Obj>();
            while(cursor.moveToNext()){
                Obj obj = null;
                String value = cursor.getString(cursor.getColumnIndex("value"));
                try{
                    byte[] data = Base64.decode(value, Base64.DEFAULT);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    obj = (Obj) ois.readObject();
                    list.add(obj);
                } catch (Exception e){
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return list;
    }

    @Override
    public synchronized boolean delete(String key) {

        Log.d(TAG, "Init -> delete");

        // Returns true even when no row had the key; it returns false only when an exception is
        // thrown.
        boolean ok = true;

        try {
            SQLiteDatabase sqlDB = sqLiteOpenHelper.getWritableDatabase();
            sqlDB.delete("key_value", "key_id=?", new String[] { key });
        }catch (Exception e){
            ok = false;
        }
        return ok;
    }
}
