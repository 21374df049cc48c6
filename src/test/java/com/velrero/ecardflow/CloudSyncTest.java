/*
 * Drives the app's cloud sync end to end against the Parse server. Each test builds users, cards
 * and shares on the server with Cards' helpers, then starts the app or delivers a push. The
 * SyncHost shadow records the sync types the app requests, and runRequested runs them. The checks
 * then compare the local database, the server copy and the lists, notifications or buttons the
 * user would see. push stands in for the host's GCM delivery.
 */
package com.velrero.ecardflow;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.soltevex.Soltevex;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.velrero.ecardflow.Cards.*;
import static com.velrero.ecardflow.HomeScreens.openFromDrawer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync requests go to SyncHost, which records them and runs them only when asked.
 */
@Config(shadows = SyncHost.class)
public class CloudSyncTest extends AppTestCase {

    @Test
    public void afterSignInTheFullSyncDownloadsOwnAndReceivedCardsWithImagesAndBothListsShowThem() throws Exception {
        ParseUser ana = signUp("Ana Full");
        byte[] picture = png(Color.RED, 4, 4);
        ParseObject own = card(ana, "Ana Full", picture);
        ParseUser bruno = signUp("Bruno Full");
        send(card(bruno, "Bruno Full", null), bruno, ana);
        // Logging back in makes the first user current again after the second sign-up.
        ParseUser.logIn(ana.getUsername(), PASSWORD);

        ECardFlow activity = start(HomeFragment.class);
        // A fresh sign-in asks for types 0, 1 and 7, in that order.
        assertEquals(Arrays.asList(0, 1, 7), SyncHost.requestedTypes());
        SyncHost.runRequested();

        Host.waitFor(() -> names(activity, R.id.my_cards).equals(List.of("Ana Full")));
        // The image must come down byte for byte, not just a row with a name.
        assertArrayEquals(picture, Util.buildCard(activity, Long.parseLong(local(own, "_id"))).getPicture());
        openFromDrawer(activity, R.id.item_03);
        Host.waitFor(() -> names(activity, R.id.received_cards).equals(List.of("Bruno Full")));
    }

    @Test
    public void aCardEditedOnThePhoneIsUploadedByTheType1Sync() throws Exception {
        ParseUser ana = signUp("Ana Edit");
        ParseObject own = card(ana, "Ana Edit", png(Color.BLUE, 4, 4));
        ECardFlow activity = startSynced();

        Card card = Util.buildCard(activity, Long.parseLong(local(own, "_id")));
        card.setName("Ana Edited");
        ModelHelper.saveUpdatedCard(card, () -> { });
        // A local edit leads to a request for type 1 alone.
        Host.waitFor(() -> SyncHost.requestedTypes().equals(List.of(1)));
        SyncHost.runRequested();

        Host.waitFor(() -> "Ana Edited".equals(fetch(own).getString("name")));
        // The uploaded card records this installation's id as the one that changed it.
        assertEquals(Soltevex.getInstallationId(activity), fetch(own).getString("updatedBy"));
    }

    @Test
    public void aCardSharedByPushArrivesThroughType3AndShowsInReceivedCards() throws Exception {
        ParseUser ana = signUp("Ana Push");
        card(ana, "Ana Push", null);
        ParseUser bruno = signUp("Bruno Push");
        ParseObject brunos = card(bruno, "Bruno Push", png(Color.GREEN, 4, 4));
        ParseUser.logIn(ana.getUsername(), PASSWORD);
        ECardFlow activity = startSynced();

        send(brunos, bruno, ana);
        // The share must exist on the server before the push that announces it.
        push("3", brunos.getObjectId(), ana.getObjectId(), null);
        // The push's handling has finished by now, since the wake lock is no longer held.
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
        // Pausing and stopping puts the app in the background before the push arrives.
        app.pause().stop();

        send(brunos, bruno, ana);
        push("3", brunos.getObjectId(), ana.getObjectId(), null);
        SyncHost.runRequested();

        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected for the received card.
        Host.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("You have received a new card", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification reopens the app on Received cards through the init_page extra.
        assertEquals(ReceivedCardsFragment.class.getName(), open.getStringExtra("init_page"));
    }

    @Test
    public void anUpdatePushForAReceivedCardRefreshesItThroughType5() throws Exception {
        ParseUser ana = signUp("Ana Update");
        card(ana, "Ana Update", null);
        ParseUser bruno = signUp("Bruno Update");
        ParseObject brunos = card(bruno, "Bruno Update", null);
        send(brunos, bruno, ana);
        ParseUser.logIn(ana.getUsername(), PASSWORD);
        startSynced();
        // The first sync must already have brought the shared card down under its original name.
        assertEquals("Bruno Update", local(brunos, "name"));

        brunos.put("name", "Bruno Updated");
        brunos.save();
        // The update push carries the card's owner and no recipient.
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
        // contains rather than equals, since type 7 may come along with other requests.
        assertTrue(SyncHost.requestedTypes().contains(7));
        SyncHost.runRequested();

        Host.waitFor(() -> "Ana Checked".equals(local(own, "name")));
    }

    @Test
    public void theType7CheckFetchesEveryCardMissingHere() throws Exception {
        ParseUser ana = signUp("Ana Many");
        ParseUser bruno = signUp("Bruno Many");
        List<ParseObject> cards = new ArrayList<>();
        // Four cards, so the check has to fetch more than one missing card.
        for (int i = 0; i < 4; i++)
            cards.add(card(bruno, "Bruno Many " + i, null));
        for (ParseObject card : cards)
            send(card, bruno, ana);
        ParseUser.logIn(ana.getUsername(), PASSWORD);

        // With no card of her own there is no first full sync: the check finds them all.
        startSynced();
        Host.waitFor(() -> cards.stream().allMatch(card -> local(card, "name") != null));
    }

    /** The host's GCM: delivers a push with these data to the app and runs the service it starts. */
    static void push(String syncType, String objectId, String toUser, String owner) {
        // The intent is addressed by category to the app's own package, like a GCM delivery.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Application.getInstance().getPackageName())
                .putExtra("syncType", syncType).putExtra("objectId", objectId);
        // toUser and owner are added only when given, so a push can carry one, the other, or
        // neither.
        if (toUser != null)
            intent.putExtra("toUser", toUser);
        if (owner != null)
            intent.putExtra("owner", owner);
        Application.getInstance().sendBroadcast(intent);
        // Idling the main looper lets the broadcast reach the receiver, which is expected to start
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Application.getInstance()).getNextStartedService();
        // Fails if the receiver started anything other than GcmIntentService.
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service's work runs right here, on the test thread, before push returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }
}
