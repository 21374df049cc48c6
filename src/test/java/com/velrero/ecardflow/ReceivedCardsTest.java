/*
 * Exercises the Received cards list through its gestures. Each test first calls openReceivedCards,
 * which has Bruno send Ana a person's card with a picture and a company's card, signs Ana in,
 * starts the synced app and opens the list from the drawer. That helper also fills the shared
 * fields that the assertions read afterwards. The tests then drive the person and company toggles,
 * a tap, a double tap and a long press followed by delete. Sync requests are recorded by SyncHost,
 * so the delete test can check which sync was asked for and run it.
 */
package com.velrero.ecardflow;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.ecardflow.views.impl.CardDetailFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.velrero.ecardflow.Cards.*;
import static com.velrero.ecardflow.HomeScreens.inner;
import static com.velrero.ecardflow.HomeScreens.openFromDrawer;
import static com.velrero.ecardflow.HomeScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With SyncHost as the ContentResolver shadow, every requestSync is kept in order, and the delete
 * test can inspect and run it.
 */
@Config(shadows = SyncHost.class)
public class ReceivedCardsTest extends AppTestCase {

    /**
     * Set by openReceivedCards for each test; bruno is the sender, brunos his person card and sent
     * the Activity that shared it with Ana.
     */
    private ParseUser bruno;
    private ParseObject brunos;
    private ParseObject sent;

    @Test
    public void thePersonAndCompanyTogglesFilterTheList() throws Exception {
        ECardFlow activity = openReceivedCards("Toggles");

        // Only the card with a company value passes the company toggle, so the list shows Acme
        // alone.
        activity.findViewById(R.id.button_company).performClick();
        Host.waitFor(() -> names(activity, R.id.received_cards).equals(List.of("Acme Toggles")));
        activity.findViewById(R.id.button_person).performClick();
        Host.waitFor(() -> names(activity, R.id.received_cards).equals(List.of("Bruno Toggles")));
    }

    @Test
    public void aTapShowsCallAndEmailWhichStartTheirIntents() throws Exception {
        ECardFlow activity = openReceivedCards("Tap");
        View row = row(activity);

        // One item click only reveals the row's action buttons; the assertions below check the
        // call and e-mail buttons it shows.
        list(activity).performItemClick(row, 0, list(activity).getItemIdAtPosition(0));
        settle();
        assertTrue(row.findViewById(R.id.action_button_content).isShown());
        row.findViewById(R.id.action_button_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 555 0100", call.getDataString());
        row.findViewById(R.id.action_button_email).performClick();
        // The e-mail intent is taken from the application and unwrapped from EXTRA_INTENT, because
        // the app starts a chooser that wraps the ACTION_SEND intent.
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(bruno.getEmail(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aDoubleTapOpensTheCardDetail() throws Exception {
        ECardFlow activity = openReceivedCards("Detail");
        View row = row(activity);

        // Two item clicks on the same row in a row count as a double tap and open the detail
        // instead of the buttons.
        list(activity).performItemClick(row, 0, list(activity).getItemIdAtPosition(0));
        list(activity).performItemClick(row, 0, list(activity).getItemIdAtPosition(0));
        Host.waitFor(() -> inner(activity) instanceof CardDetailFragment);
        settle();
        TextView email = inner(activity).getView().findViewById(R.id.card_email);
        assertEquals(bruno.getEmail(), email.getText().toString());
    }

    @Test
    public void aLongPressThenDeleteRemovesTheCardHereAndItsActivityInTheCloud() throws Exception {
        ECardFlow activity = openReceivedCards("Delete");
        View row = row(activity);

        // Calls the list's long-click listener directly with the first row, which shows that row's
        // delete button.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), row, 0, list(activity).getItemIdAtPosition(0));
        settle();
        row.findViewById(R.id.delete_button).performClick();
        Host.waitFor(() -> names(activity, R.id.received_cards).isEmpty());
        // The cloud deletion happens only through a sync, so the test waits until exactly one
        // request, with SYNC_TYPE 6, has been made.
        Host.waitFor(() -> SyncHost.requestedTypes().equals(List.of(6)));
        // Runs that sync through the manifest's adapter; without this the local row and the cloud
        // Activity would stay.
        SyncHost.runRequested();

        // A null _id means the card's local row is gone.
        Host.waitFor(() -> local(brunos, "_id") == null);
        assertEquals(0, ParseQuery.getQuery("Activity").whereEqualTo("objectId", sent.getObjectId()).count());
    }

    /**
     * Another user shares a person's card and a company's card with a user who has a card of her
     * own; she signs in on this device and opens Received cards, with the person toggle on.
     */
    private ECardFlow openReceivedCards(String name) throws Exception {
        ParseUser ana = signUp("Ana " + name);
        // Ana gets a card of her own, so her own card is present alongside the received ones.
        card(ana, "Ana " + name, null);
        bruno = signUp("Bruno " + name);
        brunos = card(bruno, "Bruno " + name, png(Color.GRAY, 4, 4));
        sent = send(brunos, bruno, ana);
        ParseObject acme = card(bruno, "Acme " + name, null);
        // Giving Acme a company value is what sorts it under the company toggle and keeps it out
        // of the person list.
        acme.put("company", "Acme Ltd");
        acme.save();
        send(acme, bruno, ana);
        ParseUser.logIn(ana.getUsername(), PASSWORD);

        ECardFlow activity = startSynced();
        openFromDrawer(activity, R.id.item_03);
        // The person toggle is on when the screen opens, so only Bruno's card is expected at
        // first.
        Host.waitFor(() -> names(activity, R.id.received_cards).equals(List.of("Bruno " + name)));
        return activity;
    }

    private static ListView list(ECardFlow activity) {
        return activity.findViewById(R.id.received_cards);
    }

    /** The first row, once laid out. */
    private static View row(ECardFlow activity) {
        // Rows exist only after the list is laid out, so getChildAt(0) is read after the wait.
        Host.waitFor(() -> list(activity).getChildCount() > 0);
        return list(activity).getChildAt(0);
    }
}
