/*
 * Tests the home screen. After sign-up it shows the user's name and opens FirstTimeFragment inside
 * home, or MyCardsFragment when the user already has a card on the server. Each drawer item opens
 * its page, except item_04, which starts QrReaderActivity. A later start of the activity shows the
 * first page again, and the intent inside a notification, delivered as a new intent, opens
 * ReceivedCardsFragment. inner reads the page shown inside home, and settle lets navigation finish
 * before each check.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.aldato.widget.Drawer;
import com.parse.ParseUser;
import com.velrero.ecardflow.Cards;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.card.qr.QrReaderActivity;
import com.velrero.ecardflow.helper.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.velrero.ecardflow.HomeScreens.inner;
import static com.velrero.ecardflow.HomeScreens.settle;
import static com.velrero.ecardflow.HomeScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    @Test
    public void homeShowsTheUserAndEachDrawerItemOpensItsPage() throws Exception {
        signUp("Alan Turing");
        ECardFlow activity = start(HomeFragment.class);
        Fragment home = page(activity);
        TextView name = home.getView().findViewById(R.id.user_name);
        Host.waitFor(() -> "Alan Turing".contentEquals(name.getText()));
        Host.waitFor(() -> inner(activity) instanceof FirstTimeFragment);

        Drawer drawer = home.getView().findViewById(R.id.main_drawer);
        // Each pair is a drawer item id and the page class it must open. Every pass reopens the
        // drawer and checks that it is open before tapping.
        Object[][] items = {{R.id.item_02, MyCardsFragment.class}, {R.id.item_01, NewCardStepOneFragment.class},
                {R.id.item_03, ReceivedCardsFragment.class}, {R.id.item_05, MyCouponsFragment.class},
                {R.id.item_07, CouponSettingsFragment.class}};
        for (Object[] item : items) {
            openDrawer(activity);
            assertTrue(drawer.isDrawerOpened());
            home.getView().findViewById((Integer) item[0]).performClick();
            settle();
            assertTrue(((Class<?>) item[1]).isInstance(inner(activity)));
        }
        openDrawer(activity);
        home.getView().findViewById(R.id.item_04).performClick();
        // This item starts an activity instead of showing a page; getNextStartedActivity takes
        // that recorded intent.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrReaderActivity.class.getName(), scan.getComponent().getClassName());
        settle();

        openDrawer(activity);
        // Back with the drawer open must close the drawer without finishing the activity.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpened());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theFirstPageIsMyCardsWhenTheUserHasACardOnTheServer() throws Exception {
        ParseUser user = signUp("Card Owner");
        Cards.card(user, "Card Owner", null);
        ECardFlow activity = start(HomeFragment.class);
        Host.waitFor(() -> inner(activity) instanceof MyCardsFragment);
    }

    @Test
    public void aLaterStartShowsTheFirstPageInsideHomeAndTheNotificationOpensItsPage() throws Exception {
        signUp("Ada Lovelace");
        // setup() takes the activity through create, start and resume.
        ActivityController<ECardFlow> first = Robolectric.buildActivity(ECardFlow.class).setup();
        Host.waitFor(() -> inner(first.get()) instanceof FirstTimeFragment);
        // The first activity is fully destroyed, so the second start is a new instance.
        first.pause().stop().destroy();

        ActivityController<ECardFlow> again = Robolectric.buildActivity(ECardFlow.class).setup();
        Host.waitFor(() -> inner(again.get()) instanceof FirstTimeFragment);

        // The activity is paused and stopped before the notification arrives, so the intent
        // reaches it in the background.
        again.pause().stop();
        NotificationHelper.sendNotification("You have received a new card");
        NotificationManager manager = (NotificationManager) again.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the intent saved inside the first notification's PendingIntent.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The intent is handed over, and the activity restarts and resumes, as when a notification
        // brings it back.
        again.newIntent(open).restart().resume();
        Host.waitFor(() -> inner(again.get()) instanceof ReceivedCardsFragment);
    }

    /** Taps the action bar's menu button. */
    private static void openDrawer(ECardFlow activity) {
        tap(activity.getActionBar().getCustomView().findViewById(R.id.action_button_content));
    }
}
