package com.velrero.ecardflow;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.MyCardsFragment;
import com.velrero.ecardflow.views.impl.ReceivedCardsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SyncHost.class)
public class CloudSyncTest extends AppTestCase {

    @Test
    public void afterSignInTheFullSyncDownloadsOwnAndReceivedCardsWithImagesAndBothListsShowThem() throws Exception {
        ParseUser ana = signUp("Ana Full");
        byte[] picture = png(Color.RED);
        ParseObject own = card(ana, "Ana Full", picture);
        ParseUser bruno = signUp("Bruno Full");
        send(card(bruno, "Bruno Full", null), bruno, ana);
        ParseUser.logIn(ana.getUsername(), PASSWORD);

        ECardFlow activity = start(HomeFragment.class);
        assertEquals(Arrays.asList(0, 1, 7), SyncHost.requestedTypes());
        SyncHost.runRequested();

        Host.waitFor(() -> names(activity, R.id.my_cards).equals(List.of("Ana Full")));
        try (Cursor row = Application.getInstance().getContentResolver().query(Schema.Card.CONTENT_URI,
                new String[]{"picture"}, "objectId=?", new String[]{own.getObjectId()}, null)) {
            row.moveToFirst();
            assertArrayEquals(picture, row.getBlob(0));
        }
        openFromDrawer(activity, R.id.item_03);
        Host.waitFor(() -> names(activity, R.id.received_cards).equals(List.of("Bruno Full")));
    }

    /** A card of this user on the server, as the app saves one. */
    static ParseObject card(ParseUser user, String name, byte[] picture) throws Exception {
        ParseObject card = new ParseObject("Card");
        card.put("user", user);
        card.put("name", name);
        card.put("email", user.getEmail());
        card.put("phone", "+1 555 0100");
        card.put("template", "blue_template_01.svg");
        card.put("status", "activate");
        if (picture != null) {
            ParseFile file = new ParseFile("file", picture);
            file.save();
            card.put("picture", file);
        }
        card.save();
        return card;
    }

    /** Shares the card to another user, as sharing by e-mail does. */
    static ParseObject send(ParseObject card, ParseUser from, ParseUser to) throws Exception {
        ParseObject activity = new ParseObject("Activity");
        activity.put("content", card);
        activity.put("fromUser", from);
        activity.put("toUser", to);
        activity.put("status", "send");
        activity.put("type", "send");
        activity.save();
        return activity;
    }

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the drawer from the action bar and taps the item. */
    static void openFromDrawer(ECardFlow activity, int item) {
        activity.getActionBar().getCustomView().findViewById(R.id.action_button_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page(activity).getView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The names the list with this id shows on the current page of Home. */
    static List<String> names(ECardFlow activity, int listId) {
        List<String> names = new ArrayList<>();
        android.app.Fragment inner = activity.getFragmentManager().findFragmentById(R.id.drawer_container_fragment);
        ListView list = inner == null || inner.getView() == null ? null : inner.getView().findViewById(listId);
        if (list != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Cursor row = (Cursor) list.getAdapter().getItem(i);
                names.add(row.getString(row.getColumnIndex("name")));
            }
        return names;
    }
}
