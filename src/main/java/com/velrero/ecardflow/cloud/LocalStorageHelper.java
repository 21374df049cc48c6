/*
 * Creates and upgrades the SQLite database "app_storage". It holds the card table used by
 * CardContentProvider and the key_value table used by KeyValueStorage. Both tables are created in
 * onCreate on first open. An upgrade drops both tables and recreates them, so every version change
 * erases the stored cards and values. A lazily built static instance is shared through
 * getUniqueInstance, and the public constructor lets callers build their own helper.
 */
package com.velrero.ecardflow.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltevex.logger.Log;

public class LocalStorageHelper extends SQLiteOpenHelper {

    private static final String TAG = LocalStorageHelper.class.getName();

    private static final String DB_NAME = "app_storage";
    /**
     * Raising this number triggers onUpgrade, which deletes all stored data.
     */
    private static final int DB_VERSION = 1;

    private static LocalStorageHelper instance;

    /**
     * Synchronized, so concurrent first calls create only one helper; the context from the first
     * call is kept, and later contexts are ignored.
     */
    public static synchronized LocalStorageHelper getUniqueInstance(Context context){
        if(instance == null){
            instance = new LocalStorageHelper(context);
        }
        return instance;
    }


    public LocalStorageHelper(Context context) {
        // A null factory means the default cursor factory is used.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(TAG, "Creating DB schema....");
        Log.d(TAG,
                "create table card (_id INTEGER primary key autoincrement,objectId TEXT,address TEXT,company TEXT,email TEXT,logo BLOB,name TEXT,phone TEXT,picture BLOB,profession TEXT,role TEXT,template TEXT,phoneOwner TEXT,cardOwner TEXT,type INTEGER,status TEXT,webSite TEXT,facebook TEXT,twitter TEXT,updateAt INTEGER,lastUpdateAt INTEGER);" +
                " create table key_value (key_id TEXT primary key UNIQUE,value TEXT,row_id INTEGER);"
        );
        sqLiteDatabase.execSQL("create table card (_id INTEGER primary key autoincrement,objectId TEXT,address TEXT,company TEXT,email TEXT,logo BLOB,name TEXT,phone TEXT,picture BLOB,profession TEXT,role TEXT,template TEXT,phoneOwner TEXT,cardOwner TEXT,type INTEGER,status TEXT,webSite TEXT,facebook TEXT,twitter TEXT,updateAt INTEGER,lastUpdateAt INTEGER);");
        // key_id is the primary key, so a second insert for the same key fails; this is why
        // KeyValueStorage deletes before it inserts.
        sqLiteDatabase.execSQL("create table key_value (key_id TEXT primary key UNIQUE,value TEXT,row_id INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database. Existing contents will be lost. ["+oldVersion+"]->["+newVersion+"]");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS card");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS key_value");
        // Recreating through onCreate keeps the schema defined in one place.
        onCreate(sqLiteDatabase);
    }
}
