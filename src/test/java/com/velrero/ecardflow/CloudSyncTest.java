package com.velrero.ecardflow;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soltevex.Soltevex;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.cloud.Util;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.ReceivedCardsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

    @Test
    public void aCardEditedOnThePhoneIsUploadedByTheType1Sync() throws Exception {
        ParseUser ana = signUp("Ana Edit");
        ParseObject own = card(ana, "Ana Edit", png(Color.BLUE));
        ECardFlow activity = startSynced();

        Card card = Util.buildCard(activity, Long.parseLong(local(own, "_id")));
        card.setName("Ana Edited");
        ModelHelper.saveUpdatedCard(card, () -> { });
        Host.waitFor(() -> SyncHost.requestedTypes().equals(List.of(1)));
        SyncHost.runRequested();

        Host.waitFor(() -> "Ana Edited".equals(fetch(own).getString("name")));
        assertEquals(Soltevex.getInstallationId(activity), fetch(own).getString("updatedBy"));
    }

    @Test
    public void aCardSharedByPushArrivesThroughType3AndShowsInReceivedCards() throws Exception {
        ParseUser ana = signUp("Ana Push");
        card(ana, "Ana Push", null);
        ParseUser bruno = signUp("Bruno Push");
        ParseObject brunos = card(bruno, "Bruno Push", png(Color.GREEN));
        ParseUser.logIn(ana.getUsername(), PASSWORD);
        ECardFlow activity = startSynced();

        send(brunos, bruno, ana);
        push("3", brunos.getObjectId(), ana.getObjectId(), null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        SyncHost.runRequested();

        // While the app is open, the new card lights the action bar's notification button.
        View notification = activity.getActionBar().getCustomView().findViewById(R.id.action_bar_button_notification);
        Host.waitFor(notification::isShown);
        notification.performClick();
        Host.waitFor(() -> names(activity, R.id.received_cards).equals(List.of("Bruno Push")));
    }

    @Test
    public void aCardReceivedWhileTheAppIsInTheBackgroundPostsTheNotification() throws Exception {
        ParseUser ana = signUp("Ana Away");
        ParseUser bruno = signUp("Bruno Away");
        ParseObject brunos = card(bruno, "Bruno Away", null);
        ParseUser.logIn(ana.getUsername(), PASSWORD);
        ActivityController<ECardFlow> app = Robolectric.buildActivity(ECardFlow.class).setup();
        Host.waitFor(() -> page(app.get()) instanceof HomeFragment);
        SyncHost.runRequested();
        app.pause().stop();

        send(brunos, bruno, ana);
        push("3", brunos.getObjectId(), ana.getObjectId(), null);
        SyncHost.runRequested();

        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("You have received a new card", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReceivedCardsFragment.class.getName(), open.getStringExtra("init_page"));
    }

    @Test
    public void anUpdatePushForAReceivedCardRefreshesItThroughType5() throws Exception {
        ParseUser ana = signUp("Ana Update");
        ParseUser bruno = signUp("Bruno Update");
        ParseObject brunos = card(bruno, "Bruno Update", null);
        send(brunos, bruno, ana);
        ParseUser.logIn(ana.getUsername(), PASSWORD);
        startSynced();
        Host.waitFor(() -> "Bruno Update".equals(local(brunos, "name")));

        brunos.put("name", "Bruno Updated");
        brunos.save();
        push("2", brunos.getObjectId(), null, bruno.getObjectId());
        SyncHost.runRequested();

        Host.waitFor(() -> "Bruno Updated".equals(local(brunos, "name")));
    }

    @Test
    public void theType7CheckRefetchesACardWhoseCloudCopyDiffers() throws Exception {
        ParseUser ana = signUp("Ana Check");
        ParseObject own = card(ana, "Ana Check", null);
        startSynced();

        own.put("name", "Ana Checked");
        own.save();
        // Home asks for the check each time it opens.
        start(HomeFragment.class);
        assertTrue(SyncHost.requestedTypes().contains(7));
        SyncHost.runRequested();

        Host.waitFor(() -> "Ana Checked".equals(local(own, "name")));
    }

    /** Starts the app for the signed-in user and runs the syncs it asks for. */
    static ECardFlow startSynced() throws Exception {
        ECardFlow activity = start(HomeFragment.class);
        SyncHost.runRequested();
        return activity;
    }

    /** The host's GCM: delivers a push with these data to the app and runs the service it starts. */
    static void push(String syncType, String objectId, String toUser, String owner) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Application.getInstance().getPackageName())
                .putExtra("syncType", syncType).putExtra("objectId", objectId);
        if (toUser != null)
            intent.putExtra("toUser", toUser);
        if (owner != null)
            intent.putExtra("owner", owner);
        Application.getInstance().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Application.getInstance()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    /** A column of this cloud card's local row. */
    static String local(ParseObject card, String column) {
        try (Cursor row = Application.getInstance().getContentResolver().query(Schema.Card.CONTENT_URI,
                new String[]{column}, "objectId=?", new String[]{card.getObjectId()}, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    static ParseObject fetch(ParseObject object) {
        try {
            return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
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
