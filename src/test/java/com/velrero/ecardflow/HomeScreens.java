/*
 * Drives the pages Home shows the way a user would: it finds the page in the drawer container,
 * taps, opens drawer items, and walks the new-card wizard to step two or step four. Every tap is
 * followed by settle, and every page change by waitForInner, so callers get a page whose view
 * exists before they look up fields in it.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velrero.ecardflow.views.impl.FirstTimeFragment;
import com.velrero.ecardflow.views.impl.NewCardStepFourFragment;
import com.velrero.ecardflow.views.impl.NewCardStepOneFragment;
import com.velrero.ecardflow.views.impl.NewCardStepThreeFragment;
import com.velrero.ecardflow.views.impl.NewCardStepTwoFragment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's part on the pages Home shows in its drawer container: taps, the drawer and the
 * new-card wizard. Pages post some of their work with a delay, so each tap lets the main looper's
 * clock run on.
 */
public class HomeScreens {

    /** The page shown inside Home (its drawer container). */
    public static Fragment inner(Activity app) {
        // Null until a page has been placed in the container.
        return app.getFragmentManager().findFragmentById(R.id.drawer_container_fragment);
    }

    /** Waits for a page of the given type inside Home, with its view. */
    public static <T extends Fragment> T waitForInner(Activity app, Class<T> type) {
        // Also checks the view, because a fragment can be present before its view is made, and
        // looking up fields on a null view would fail.
        Host.waitFor(() -> type.isInstance(inner(app)) && inner(app).getView() != null);
        // The cast cannot fail here because the wait has just checked the type.
        return type.cast(inner(app));
    }

    /** Lets the main looper's clock run on, so delayed work and short animations end. */
    public static void settle() {
        // Moves only the looper's clock by 800 ms, so posted delays up to that length run without
        // the test sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    public static void tap(View view) {
        // performClick calls the listener directly without touch dispatch, so a hint covering the
        // view does not block it.
        view.performClick();
        settle();
    }

    /** Opens the drawer from the action-bar button and taps one of its items. */
    public static void openFromDrawer(Activity app, int item) {
        // The item tap comes after this tap's settle, so the drawer has had time to open.
        tap(app.getActionBar().getCustomView().findViewById(R.id.action_button_content));
        tap(app.findViewById(item));
    }

    /** From the first page, fills the new-card wizard's step one and waits for step two. */
    static NewCardStepTwoFragment toStepTwo(Activity app, String name) {
        // Only works from FirstTimeFragment; from any other page the wait times out after ten
        // seconds.
        tap(waitForInner(app, FirstTimeFragment.class).getView().findViewById(R.id.create_new_card));
        View form = waitForInner(app, NewCardStepOneFragment.class).getView();
        ((EditText) form.findViewById(R.id.create_new_card_name)).setText(name);
        ((EditText) form.findViewById(R.id.create_new_card_email)).setText("card@example.com");
        // Only name and e-mail are filled, the two fields step one checks.
        tap(form.findViewById(R.id.create_new_card_next));
        return waitForInner(app, NewCardStepTwoFragment.class);
    }

    /** From the first page, fills the new-card wizard's steps one to three and waits for step four. */
    static NewCardStepFourFragment toStepFour(Activity app, String name) {
        // Steps two and three go on with their defaults: no picture, and whichever template the
        // carousel shows first.
        tap(toStepTwo(app, name).getView().findViewById(R.id.create_new_card_next));
        tap(waitForInner(app, NewCardStepThreeFragment.class).getView().findViewById(R.id.create_new_card_next));
        return waitForInner(app, NewCardStepFourFragment.class);
    }
}
