/*
 * Robolectric tests that drive the example activity's Drawer through touch events, clicks, back
 * presses and recreation. They check the open state, the action bar, and the order of messages
 * logged under the DRAWER tag. Each step that starts an animation is followed by settle, so the
 * assertions see the finished state.
 */
package com.aldato.widget;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrawerExampleTest {

    /**
     * Sends a single-pointer event at height 200 through the decor view, so the drawer's own touch
     * handling runs as it would for a finger.
     */
    private static void touch(View root, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 200, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void settle() {
        // Lets posted and delayed main-thread work, such as animations, finish before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> drawerEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DRAWER"))
            events.add(item.msg);
        return events;
    }

    @Test
    public void swipeOpensTapOnItemClosesAndBackClosesAnOpenDrawer() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Drawer drawer = activity.findViewById(R.id.main_drawer);
        View root = activity.getWindow().getDecorView();

        // A swipe from x = 5 to x = 150 starts at the left edge and drags right, which opens the
        // drawer.
        touch(root, MotionEvent.ACTION_DOWN, 5);
        touch(root, MotionEvent.ACTION_MOVE, 150);
        touch(root, MotionEvent.ACTION_UP, 150);
        settle();
        assertTrue(drawer.isDrawerOpened());
        assertFalse(activity.getActionBar().isShowing());

        View item = activity.findViewById(com.velrero.ecardflow.R.id.example_item_01);
        item.performClick();
        settle();
        assertFalse(drawer.isDrawerOpened());
        // The item's click is logged after the close starts but before it ends, between "close
        // init" and "closed".
        assertEquals(List.of("Drawer open init", "Drawer opened", "Drawer close init", "Item clicked!!", "Drawer closed"),
                drawerEvents());

        drawer.openDrawer();
        settle();
        // Back with the drawer open closes the drawer instead of finishing the activity, and the
        // hidden action bar shows again.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpened());
        assertFalse(activity.isFinishing());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void closingAClosedDrawerOrOpeningAnOpenOneKeepsItWorkingAndARecreatedExampleKeepsOnePage() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        Drawer drawer = activity.findViewById(R.id.main_drawer);
        View root = activity.getWindow().getDecorView();

        // Closing an already closed drawer must leave the swipe gesture working.
        drawer.closeDrawer();
        touch(root, MotionEvent.ACTION_DOWN, 5);
        touch(root, MotionEvent.ACTION_MOVE, 150);
        touch(root, MotionEvent.ACTION_UP, 150);
        settle();
        assertTrue(drawer.isDrawerOpened());

        drawer.openDrawer();
        settle();
        // After a second openDrawer, the drawer container and the action bar's custom view must
        // still be shifted by the same amount.
        assertEquals(activity.findViewById(R.id.drawer_container).getTranslationX(),
                activity.getActionBar().getCustomView().getTranslationX(), 0);

        controller.recreate();
        // Recreation must not add a second fragment to the drawer's fragment container.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.drawer_container_fragment)).getChildCount());
    }
}
