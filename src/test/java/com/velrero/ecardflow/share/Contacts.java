/*
 * Serves a contacts provider for tests. install creates it through Robolectric under the contacts
 * authority and fills its rows. query answers a URI with the rows whose first element equals that
 * URI. Each requested column is filled by name: _id from the row's position, data1 from its
 * address or number, and any other column from its display name. Inserts, updates and deletes
 * change nothing.
 */
package com.velrero.ecardflow.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts, as the share sheets read them: e-mail rows (data/emails) and phone rows
 * (data/phones), each a display name and its address or number in column data1.
 */
public class Contacts extends ContentProvider {

    /**
     * Each row is {uri, display name, data1}; the rows are kept for as long as this provider
     * instance lives.
     */
    private final List<String[]> rows = new ArrayList<>();

    /** Puts the contacts provider on the host with these rows: {uri, name, data1}. */
    public static void install(String[]... rows) {
        // setupContentProvider creates the provider and registers it under the contacts authority,
        // so the app's queries on contact URIs reach this instance.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (String[] row : rows)
            contacts.rows.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor's columns are exactly the caller's projection, so every column the app asks
        // for is present.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            // Rows for other URIs are skipped, which lets e-mail and phone rows share one
            // provider.
            if (!row[0].equals(uri.toString()))
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = projection[i].equals("_id") ? rows.indexOf(row) + 1 : projection[i].equals("data1") ? row[2] : row[1];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
