/*
 * Helpers that build cards and shares on the Parse server directly, then read what the app stored
 * and shows for them. card and send create the server-side data; startSynced starts the app and
 * runs the syncs it requested. local, fetch and names then compare the local database, the server
 * copy and the visible lists, usually polled through Host.waitFor.
 */
package com.velrero.ecardflow;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.views.impl.HomeFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cards made on the server as other devices make them, and what the app holds and shows of them.
 */
public class Cards {

    /** Starts the app for the signed-in user and runs the syncs it asks for. */
    static ECardFlow startSynced() throws Exception {
        ECardFlow activity = AppTestCase.start(HomeFragment.class);
        // Starting Home only asks for syncs; they run here, under the test's control.
        SyncHost.runRequested();
        return activity;
    }

    /** A column of this cloud card's local row. */
    static String local(ParseObject card, String column) {
        // Looks the row up by the cloud objectId; the cursor is closed on every path.
        try (Cursor row = Application.getInstance().getContentResolver().query(Schema.Card.CONTENT_URI,
                new String[]{column}, "objectId=?", new String[]{card.getObjectId()}, null)) {
            // Answers null when no local row exists yet, which callers poll on.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    static ParseObject fetch(ParseObject object) {
        try {
            // Gets a fresh server copy instead of the possibly stale object in hand; a failure
            // becomes an AssertionError so callers, lambdas included, need not declare
            // ParseException.
            return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** A card of this user on the server, as the app saves one. */
    public static ParseObject card(ParseUser user, String name, byte[] picture) throws Exception {
        ParseObject card = new ParseObject("Card");
        card.put("user", user);
        card.put("name", name);
        card.put("email", user.getEmail());
        card.put("phone", "+1 555 0100");
        card.put("template", "blue_template_01.svg");
        card.put("status", "activate");
        // The file is saved first and attached afterwards; with a null picture the card has no
        // picture field at all.
        if (picture != null) {
            ParseFile file = new ParseFile("file", picture);
            file.save();
            card.put("picture", file);
        }
        card.save();
        return card;
    }

    /** Shares the card to another user, as sharing by e-mail does. */
    public static ParseObject send(ParseObject card, ParseUser from, ParseUser to) throws Exception {
        ParseObject activity = new ParseObject("Activity");
        activity.put("content", card);
        activity.put("fromUser", from);
        activity.put("toUser", to);
        activity.put("status", "send");
        activity.put("type", "send");
        activity.save();
        return activity;
    }

    /** An image of one colour, as PNG bytes. */
    static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is passed, though PNG compression is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The names the list with this id shows on the current page of Home. */
    static List<String> names(ECardFlow activity, int listId) {
        List<String> names = new ArrayList<>();
        android.app.Fragment inner = activity.getFragmentManager().findFragmentById(R.id.drawer_container_fragment);
        // With no drawer fragment, no view or no such list, the answer is an empty list, so a
        // waiting caller keeps polling.
        ListView list = inner == null || inner.getView() == null ? null : inner.getView().findViewById(listId);
        if (list != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Cursor row = (Cursor) list.getAdapter().getItem(i);
                // The adapter's items are cursors positioned on each row, and the shown name is
                // read from the name column.
                names.add(row.getString(row.getColumnIndex("name")));
            }
        return names;
    }
}
