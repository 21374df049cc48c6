/*
 * Checks the first-use hints the app lays over the main container. Each hint appears on its page
 * for a new user, goes away after the gesture it points to, and stores a false FIRST_TIME_ flag in
 * local storage. It also stays away when the app starts again. A hint is any fragment in the
 * activity's fragment manager from the same package as SwipeLeftToRightFragment. Taps and page
 * waits go through HomeScreens and Host.waitFor, and signUp, start, forgetShownHints and
 * saveAndWaitForImage come from the inherited test case.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.views.impl.FirstTimeFragment;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.MyCardsFragment;
import com.velrero.ecardflow.views.impl.NewCardAvailableFragment;
import com.velrero.ecardflow.views.impl.NewCardStepTwoFragment;
import com.velrero.ecardflow.views.impl.ReceivedCardsFragment;
import com.velrero.ecardflow.views.watermark.LongPressMyCardFragment;
import com.velrero.ecardflow.views.watermark.LongPressReceivedCardFragment;
import com.velrero.ecardflow.views.watermark.SwipeLeftToRightFragment;
import com.velrero.ecardflow.views.watermark.TouchCenterLogoFragment;
import com.velrero.ecardflow.views.watermark.TouchCenterPictureFragment;
import com.velrero.ecardflow.views.watermark.TouchReceivedCardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.velrero.ecardflow.HomeScreens.inner;
import static com.velrero.ecardflow.HomeScreens.openFromDrawer;
import static com.velrero.ecardflow.HomeScreens.settle;
import static com.velrero.ecardflow.HomeScreens.tap;
import static com.velrero.ecardflow.HomeScreens.toStepFour;
import static com.velrero.ecardflow.HomeScreens.toStepTwo;
import static com.velrero.ecardflow.HomeScreens.waitForInner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstUseHintsTest extends AppTestCase {

    /** The first-use hints laid over the main container. */
    private static List<Class<?>> hints(Activity app) {
        // Builds a fresh list on every call, so a Host.waitFor condition sees the fragments as
        // they are at that moment.
        List<Class<?>> hints = new ArrayList<>();
        // Matches by package, so any fragment from the watermark package counts, whichever type it
        // is.
        for (Fragment each : app.getFragmentManager().getFragments())
            if (each.getClass().getPackage() == SwipeLeftToRightFragment.class.getPackage())
                hints.add(each.getClass());
        return hints;
    }

    /** A finger's tap at the middle of the view, landing on whatever lies over it on the screen. */
    private static void touch(Activity app, View view) {
        // Window coordinates, so the touch lands where the view appears on screen, whatever covers
        // it.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view: a 200x100 view at (40, 300) is touched at (140, 350).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent to the decor view rather than the target, so a hint laid over the view gets the
        // touch first and has to pass it through.
        app.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, far below the long-press time, so it reads as a tap.
        app.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static IStorage storage() {
        return Application.getInstance().getLocalStorage();
    }

    @Test
    public void aNewUsersFirstPageShowsTheDrawerHintUntilTheDrawerOpensAndNeverAfter() throws Exception {
        // A new user, so every hint counts as not yet shown.
        signUp("Hint Drawer");
        ECardFlow app = start(HomeFragment.class);
        waitForInner(app, FirstTimeFragment.class);
        // Exactly one hint, the drawer swipe hint, with no other hint layered on top.
        Host.waitFor(() -> hints(app).equals(List.of(SwipeLeftToRightFragment.class)));

        // Opening the drawer from the action-bar button is the gesture that dismisses this hint.
        tap(app.getActionBar().getCustomView().findViewById(R.id.action_button_content));
        Host.waitFor(() -> hints(app).isEmpty());
        // The flag key is FIRST_TIME_ plus the page class name, and it holds false once the hint
        // has been put away.
        assertEquals(false, storage().get("FIRST_TIME_" + FirstTimeFragment.class.getName()));

        // The restart comes after forgetShownHints, so only the stored flag can keep the hint
        // away.
        forgetShownHints();
        ECardFlow again = start(HomeFragment.class);
        waitForInner(again, FirstTimeFragment.class);
        // Lets delayed work run before asserting, so a hint posted late would still be caught.
        settle();
        assertTrue(hints(again).isEmpty());
    }

    @Test
    public void myCardsShowsTheLongPressHintUntilACardIsLongPressedAndNeverAfter() throws Exception {
        signUp("Hint Cards");
        ECardFlow app = start(HomeFragment.class);
        // Finishing step four creates a card, so My cards has a row to long-press.
        tap(toStepFour(app, "Hint Cards").getView().findViewById(R.id.create_new_card_next));
        waitForInner(app, NewCardAvailableFragment.class);
        openFromDrawer(app, R.id.item_02);
        ListView cards = waitForInner(app, MyCardsFragment.class).getView().findViewById(R.id.my_cards);
        // The hint may show before the list has its row, so the wait covers only the hint.
        Host.waitFor(() -> hints(app).contains(LongPressMyCardFragment.class));

        // Waits until the single row exists and the blurred image, whose path is the view's tag,
        // is on disk before the long-press is sent.
        Host.waitFor(() -> cards.getChildCount() == 1 && new File((String) cards.getChildAt(0)
                .findViewById(R.id.coupon_image_blurred).getTag()).exists());
        // Calls the list's long-click listener directly instead of timing a real press.
        cards.getOnItemLongClickListener().onItemLongClick(cards, cards.getChildAt(0), 0, cards.getItemIdAtPosition(0));
        Host.waitFor(() -> !hints(app).contains(LongPressMyCardFragment.class));
        // Same key scheme, this time with the My cards page class name.
        assertEquals(false, storage().get("FIRST_TIME_" + MyCardsFragment.class.getName()));

        forgetShownHints();
        ECardFlow again = start(HomeFragment.class);
        waitForInner(again, MyCardsFragment.class);
        settle();
        assertTrue(hints(again).isEmpty());
    }

    @Test
    public void receivedCardsShowTheLongPressHintOnlyOnceTheTapHintIsDismissed() throws Exception {
        signUp("Hint Received");
        ECardFlow app = start(HomeFragment.class);
        // The card's owner is another user's id, so it is listed under received cards.
        Card sent = new Card();
        sent.setName("Sent Card");
        sent.setEmail("sender@example.com");
        sent.setOwner("another-user");
        saveAndWaitForImage(sent);

        openFromDrawer(app, R.id.item_03);
        ReceivedCardsFragment received = waitForInner(app, ReceivedCardsFragment.class);
        // The tap hint comes first on received cards.
        Host.waitFor(() -> hints(app).contains(TouchReceivedCardFragment.class));
        // Settling first gives a late long-press hint time to appear, so the absence below is
        // meaningful.
        settle();
        assertFalse(hints(app).contains(LongPressReceivedCardFragment.class));
        ListView cards = received.getView().findViewById(R.id.received_cards);
        Host.waitFor(() -> cards.getChildCount() == 1);
        // Tapping the received card is the gesture that dismisses the tap hint.
        cards.performItemClick(cards.getChildAt(0), 0, cards.getItemIdAtPosition(0));
        settle();
        Host.waitFor(() -> !hints(app).contains(TouchReceivedCardFragment.class));

        // Leaving for My cards and returning builds a new received-cards page, and only that new
        // page shows the long-press hint.
        openFromDrawer(app, R.id.item_02);
        openFromDrawer(app, R.id.item_03);
        // The second condition rules out the first page, which is still in place until the switch
        // settles.
        Host.waitFor(() -> inner(app) instanceof ReceivedCardsFragment && inner(app) != received);
        Host.waitFor(() -> hints(app).contains(LongPressReceivedCardFragment.class));
        // The tap hint, already dismissed, does not return alongside it.
        assertFalse(hints(app).contains(TouchReceivedCardFragment.class));
    }

    @Test
    public void stepTwoShowsThePictureHintThenTheLogoHintEachPutAwayByATouchThroughItsClearSquare() throws Exception {
        signUp("Hint Picture");
        WaterMarkHelper.disableWaterMarkDrawer();
        // Kept as a controller so the activity can later be paused and resumed, as it is on return
        // from the gallery.
        ActivityController<ECardFlow> controller = Robolectric.buildActivity(ECardFlow.class).setup();
        ECardFlow app = controller.get();
        View stepTwo = toStepTwo(app, "Hint Picture").getView();
        // Step two begins with the picture hint alone.
        Host.waitFor(() -> hints(app).equals(List.of(TouchCenterPictureFragment.class)));
        settle();

        // The touch goes through the hint's clear square, so it both starts the gallery pick and
        // puts the hint away.
        touch(app, stepTwo.findViewById(R.id.person_image));
        assertEquals(Intent.ACTION_PICK, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        Host.waitFor(() -> hints(app).isEmpty());
        // Step two keeps one flag per hint: the key with _01 is for the picture hint and with _02
        // for the logo hint.
        String key = "FIRST_TIME_" + NewCardStepTwoFragment.class.getName();
        assertEquals(false, storage().get(key + "_01"));

        // Back from the gallery, step 2 resumes with the logo hint.
        controller.pause().resume();
        Host.waitFor(() -> hints(app).equals(List.of(TouchCenterLogoFragment.class)));
        settle();
        touch(app, stepTwo.findViewById(R.id.logo_image));
        assertEquals(Intent.ACTION_PICK, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        Host.waitFor(() -> hints(app).isEmpty());
        assertEquals(false, storage().get(key + "_02"));
    }
}
