/*
 * Exercises the My cards page: a card's row and image, the detail page opened by a double tap
 * whose fields start the dial, mail, map and web apps, editing through the wizard, deleting, and
 * the adapter's handling of recycled rows. Cards are seeded through startWithCard and
 * saveAndWaitForImage from CardsTestCase, and results are read back from the card content provider
 * by name. A long-press opens a row's overlay with edit and delete buttons, which the edit, delete
 * and recycling tests then use.
 */
package com.velrero.ecardflow;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.cloud.Util;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.views.impl.CardDetailFragment;
import com.velrero.ecardflow.views.impl.MyCardsFragment;
import com.velrero.ecardflow.views.impl.NewCardStepFourFragment;
import com.velrero.ecardflow.views.impl.NewCardStepOneFragment;
import com.velrero.ecardflow.views.impl.NewCardStepThreeFragment;
import com.velrero.ecardflow.views.impl.NewCardStepTwoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.time.Duration;

import static com.velrero.ecardflow.HomeScreens.inner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyCardsTest extends CardsTestCase {

    /**
     * Fills every field the detail page acts on, plus a 64x64 blue PNG picture, so the card draws
     * with the given template.
     */
    private static Card card(String name, String template) {
        Card card = new Card();
        card.setName(name);
        card.setEmail("bruno@example.com");
        card.setPhone("+34 600 111 222");
        card.setAddress("Gran Via 1, Madrid");
        card.setWebSite("www.example.com");
        card.setCompany("Antigua SL");
        card.setTemplate(template);
        card.setPicture(Cards.png(Color.BLUE, 64, 64));
        return card;
    }

    /** Starts the app with one card of a new user and opens My cards; returns the card's row. */
    private static View myCardsWith(ECardFlow[] activity, Card card) throws Exception {
        // The one-slot array hands the started activity back to the caller along with the returned
        // row.
        activity[0] = startWithCard(card);
        openMyCards(activity[0]);
        // Exactly one row, since the user is new and owns only this card.
        Host.waitFor(() -> list(activity[0]).getChildCount() == 1);
        return list(activity[0]).getChildAt(0);
    }

    private static ListView list(ECardFlow activity) {
        // Looked up on every call because the inner page changes as the test moves between pages.
        return inner(activity).getView().findViewById(R.id.my_cards);
    }

    /** A finger held on the row past the long-press time. */
    private static void longPress(ListView list, View row) {
        long down = SystemClock.uptimeMillis();
        // Relative to the list, which receives the event: a row at top 0 that is 100 px tall is
        // pressed at y 50.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock runs 200 ms past the long-press timeout before the up, so the pending
        // long-press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The overlay's buttons turning visible shows the long-press took effect.
        Host.waitFor(() -> row.findViewById(R.id.button_content).getVisibility() == View.VISIBLE);
    }

    private static Cursor row(ECardFlow activity, String name) {
        // Asserts that exactly one row has the name; callers close the cursor.
        Cursor row = activity.getContentResolver().query(Schema.Card.CONTENT_URI, null, "name=?", new String[]{name}, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        return row;
    }

    @Test
    public void myCardsShowsTheCardImageAndADoubleTapOpensItsDetailWhoseFieldsStartTheirApps() throws Exception {
        ECardFlow[] activity = {null};
        View row = myCardsWith(activity, card("Bruno Lista", "green_template_02.svg"));
        assertEquals("Bruno Lista", ((TextView) row.findViewById(R.id.person_name)).getText().toString());
        ImageView image = row.findViewById(R.id.coupon_image);
        // The image loads after the row appears, so the test waits for the drawable.
        Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The drawn card image is 350 px wide.
        assertEquals(350, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        long id = list(activity[0]).getItemIdAtPosition(0);
        // Two item clicks in a row make the double tap that opens the detail.
        list(activity[0]).performItemClick(row, 0, id);
        list(activity[0]).performItemClick(row, 0, id);
        Host.waitFor(() -> inner(activity[0]) instanceof CardDetailFragment);
        View detail = inner(activity[0]).getView();
        ImageView detailImage = detail.findViewById(R.id.coupon_image);
        Host.waitFor(() -> detailImage.getDrawable() instanceof BitmapDrawable);
        // The detail shows the same 350 px card image.
        assertEquals(350, ((BitmapDrawable) detailImage.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, detail.findViewById(R.id.card_info).getVisibility());

        assertEquals("geo:0,0?q=Gran Via 1, Madrid", started(activity[0], R.id.card_address, Intent.ACTION_VIEW));
        assertEquals("tel:+34 600 111 222", started(activity[0], R.id.card_phone, Intent.ACTION_DIAL));
        assertEquals("mailto:bruno@example.com", started(activity[0], R.id.card_email, Intent.ACTION_SENDTO));
        assertEquals("http://www.example.com", started(activity[0], R.id.card_www, Intent.ACTION_VIEW));
    }

    /** Taps the field and answers the decoded Uri of the activity it started with this action. */
    private static String started(ECardFlow activity, int field, String action) {
        tap(activity, field);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        // Joins the scheme with the decoded scheme-specific part, so an address with spaces
        // compares as typed instead of percent-encoded.
        return intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void aLongPressThenEditOpensTheWizardWithTheCardAndSavesItAsAnUpdate() throws Exception {
        ECardFlow[] activity = {null};
        View row = myCardsWith(activity, card("Carla Edita", "green_template_02.svg"));
        // Read before editing so the saved row's id can be compared with it.
        long id = list(activity[0]).getItemIdAtPosition(0);
        // Opens the overlay so its edit button can be clicked.
        longPress(list(activity[0]), row);
        row.findViewById(R.id.edit_button).performClick();
        Host.waitFor(() -> inner(activity[0]) instanceof NewCardStepOneFragment);
        EditText company = inner(activity[0]).getView().findViewById(R.id.create_new_card_company);
        // Step one is filled from the card being edited.
        assertEquals("Antigua SL", company.getText().toString());
        company.setText("Nueva SL");

        tap(activity[0], R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity[0]) instanceof NewCardStepTwoFragment);
        tap(activity[0], R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity[0]) instanceof NewCardStepThreeFragment);
        TextView template = inner(activity[0]).getView().findViewById(R.id.card_template_name);
        // Step three starts on the card's own template, shown by its name.
        assertEquals("Green", template.getText().toString());
        tap(activity[0], R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity[0]) instanceof NewCardStepFourFragment);
        tap(activity[0], R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity[0]) instanceof MyCardsFragment);

        try (Cursor saved = row(activity[0], "Carla Edita")) {
            // Same _id, so the edit updated the row instead of inserting a new one.
            assertEquals(id, saved.getLong(saved.getColumnIndex("_id")));
            assertEquals("Nueva SL", saved.getString(saved.getColumnIndex("company")));
            assertEquals("green_template_02.svg", saved.getString(saved.getColumnIndex("template")));
            // A row changed after its last upload is what the upload sync sends.
            assertTrue(saved.getLong(saved.getColumnIndex("updateAt")) < saved.getLong(saved.getColumnIndex("lastUpdateAt")));
        }
    }

    @Test
    public void editingACardWhoseTemplateIsNotDownloadedSavesItAtThePictureStep() throws Exception {
        ECardFlow[] activity = {null};
        View row = myCardsWith(activity, card("Elena Corporativa", "acme_corporate.svg"));
        longPress(list(activity[0]), row);
        row.findViewById(R.id.edit_button).performClick();
        Host.waitFor(() -> inner(activity[0]) instanceof NewCardStepOneFragment);
        type(activity[0], R.id.create_new_card_company, "Acme SA");
        tap(activity[0], R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity[0]) instanceof NewCardStepTwoFragment);
        // acme_corporate.svg is not among the downloaded templates, so next at step two saves the
        // card and goes straight back to My cards, skipping steps three and four.
        tap(activity[0], R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity[0]) instanceof MyCardsFragment);

        try (Cursor saved = row(activity[0], "Elena Corporativa")) {
            assertEquals("Acme SA", saved.getString(saved.getColumnIndex("company")));
            // The template name is kept even though it was never downloaded.
            assertEquals("acme_corporate.svg", saved.getString(saved.getColumnIndex("template")));
        }
    }

    @Test
    public void aLongPressThenDeleteHidesTheCardAndRequestsAnUploadSync() throws Exception {
        ECardFlow[] activity = {null};
        View row = myCardsWith(activity, card("Dario Borra", "gray_template_15.svg"));
        longPress(list(activity[0]), row);
        // Robolectric records sync requests per account and authority; the count is read before
        // the delete so the increase can be checked.
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(Util.getAccount(activity[0]), Schema.Card.AUTHORITY);
        int requests = sync.syncRequests;
        row.findViewById(R.id.delete_button).performClick();
        // The list hides the card and then shows its empty view.
        Host.waitFor(() -> list(activity[0]).getChildCount() == 0);
        assertEquals(View.VISIBLE, inner(activity[0]).getView().findViewById(R.id.emptyView).getVisibility());

        try (Cursor deleted = row(activity[0], "Dario Borra")) {
            // The row stays in the provider with its status set to deleted rather than being
            // removed.
            assertEquals("deleted", deleted.getString(deleted.getColumnIndex("status")));
        }
        // Exactly one new sync request, whose extras carry SYNC_TYPE 1.
        assertEquals(requests + 1, sync.syncRequests);
        assertEquals(1, sync.syncExtras.getInt("SYNC_TYPE"));
    }

    private static View rowOf(ListView list, String name) {
        // Finds a child row by its shown name, failing if no row matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.person_name)).getText()))
                return list.getChildAt(i);
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void withNoSyncFlagMyCardsOpensAndARowBoundAgainShowsAndActsOnlyForItsOwnCard() throws Exception {
        Card ana = card("Ana Recicla", "green_template_02.svg");
        Card beto = card("Beto Recicla", "gray_template_15.svg");
        ECardFlow activity = startWithCard(ana);
        // Beto gets Ana's owner, so both cards belong to the same user and list together.
        beto.setOwner(ana.getOwner());
        saveAndWaitForImage(beto);
        IStorage storage = Application.getInstance().getLocalStorage();
        // Waits until the SYNC_INIT flag for the owner is written, then deletes it, so My cards
        // opens with no such flag.
        Host.waitFor(() -> storage.get("SYNC_INIT_" + ana.getOwner()) != null);
        storage.delete("SYNC_INIT_" + ana.getOwner());
        openMyCards(activity);
        ListView list = list(activity);
        Host.waitFor(() -> list.getChildCount() == 2);
        View anaRow = rowOf(list, "Ana Recicla");
        View betoRow = rowOf(list, "Beto Recicla");
        // Positions are read before any rebinding, since each row is then bound to the other
        // card's position.
        int anaPosition = list.getPositionForView(anaRow);
        int betoPosition = list.getPositionForView(betoRow);
        longPress(list, anaRow);

        // The list recycles Ana's row for Beto's card, whose image is not drawn: no overlay stays.
        assertTrue(new File(ImageCache.getAbsolutePathCardImage(beto)).delete());
        // Passing Ana's row as the convertView makes the adapter reuse it, as the list does when
        // scrolling.
        list.getAdapter().getView(betoPosition, anaRow, list);
        assertEquals(View.INVISIBLE, anaRow.findViewById(R.id.blurred_content).getVisibility());
        assertEquals(View.INVISIBLE, anaRow.findViewById(R.id.button_content).getVisibility());

        // Then Beto's row for Ana's card, whose overlay is open: its delete acts on Ana's card.
        list.getAdapter().getView(anaPosition, betoRow, list);
        betoRow.findViewById(R.id.delete_button).performClick();
        // One row is left once Ana's card is hidden.
        Host.waitFor(() -> list.getChildCount() == 1);
        try (Cursor deleted = row(activity, "Ana Recicla")) {
            assertEquals("deleted", deleted.getString(deleted.getColumnIndex("status")));
        }
    }
}
