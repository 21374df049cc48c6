/*
 * Drives the share-by-e-mail sheet from the home screen, using a contacts provider and the Parse
 * server. In the first test, a contact without an account is handed to the device's mail app and
 * recorded as a Latency row. A typed address that has an account instead gets an Activity send row
 * and the card among their cards. The second test shares a card not yet on the server: the app
 * must ask for a sync, return home, and tell the user once when the upload ends, even after two
 * taps.
 */
package com.velrero.ecardflow.share;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.ShareByEmailFragment;
import com.velrero.ecardflow.views.impl.ShareCardFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareByEmailTest extends ShareTestCase {

    @Test
    public void aCheckedContactWithoutAccountIsInvitedAndATypedAddressWithAnAccountReceivesTheCard() throws Exception {
        // The random part keeps the address unknown to the server on every run, so it stays a
        // contact without an account.
        String stranger = "nora." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Contacts.install(new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString(), "Nora Nobody", stranger});
        ParseUser receiver = signUp("Rita Receiver");
        signUp("Sam Sharer");
        // The sharer signs up last, so they are the current user who owns the shared card.
        Card card = serverCard("Sam Sharer", "Sharers Ltd", "sam@example.com", "555 0101");
        ECardFlow activity = start(HomeFragment.class);

        ShareCardFragment page = openSharePage(activity, card);
        ShareByEmailFragment sheet = tapFor(activity, page, R.id.mail_button, ShareByEmailFragment.class);
        // Tapping share with nothing chosen only shows the select-an-e-mail toast.
        sheet.getView().findViewById(R.id.share_card).performClick();
        assertEquals(activity.getString(R.string.v2_select_email), ShadowToast.getTextOfLatestToast());
        ListView contacts = sheet.getView().findViewById(R.id.contact_list);
        // The contact list fills asynchronously from the provider, so the test waits for its
        // single row.
        Host.waitFor(() -> contacts.getCount() == 1);
        // The adapter's row view is built directly, both to read the name and to pass to
        // performItemClick.
        View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Nora Nobody", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        contacts.performItemClick(row, 0, contacts.getItemIdAtPosition(0));
        ((TextView) sheet.getView().findViewById(R.id.email_entered)).setText(receiver.getEmail());
        sheet.getView().findViewById(R.id.share_card).performClick();

        Intent[] started = new Intent[1];
        // Polls for the next started activity; the assignment inside the lambda keeps the intent
        // once it is found.
        Host.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The started intent wraps the mail intent in EXTRA_INTENT. Only the stranger's address is
        // in it, because the account holder receives the card on the server instead.
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{stranger}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<ParseObject> sent = rows("Activity", "toUser", receiver);
        assertEquals(1, sent.size());
        assertEquals(card.getObjectId(), sent.get(0).getParseObject("content").getObjectId());
        assertEquals("send", sent.get(0).getString("type"));
        // The stranger's share is kept as a Latency row keyed by the address itself rather than a
        // user pointer.
        List<ParseObject> invited = rows("Latency", "toUser", stranger);
        assertEquals(card.getObjectId(), invited.get(0).getParseObject("content").getObjectId());
        // The allmycards cloud function confirms that the card is now among the receiver's cards.
        List<String> theirs = ParseCloud.callFunction("allmycards", Collections.singletonMap("userKey", receiver.getObjectId()));
        assertTrue(theirs.contains(card.getObjectId()));
    }

    @Test
    public void aCardNotYetUploadedIsSharedOnTheSamePageOnceItsUploadEndsToldOnceForTwoTaps() throws Exception {
        signUp("Sam Sharer");
        ECardFlow activity = start(HomeFragment.class);
        Card card = new Card();
        // The NOT_SYNC objectId marks a card not yet on the server; sharing it asks for a sync
        // instead of opening a sheet.
        card.setObjectId("NOT_SYNC");
        card.setOwner(ParseUser.getCurrentUser().getObjectId());
        card.setName("Sam Sharer");
        card.setTemplate("blue_template_01.svg");
        // The card is saved locally and its image rendered before the share page opens.
        saveAndWaitForImage(card);
        ShareCardFragment page = openSharePage(activity, card);

        page.getView().findViewById(R.id.mail_button).performClick();
        // Idling the main looper runs the posted UI work, so the toast and the return to
        // HomeFragment can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.v2_card_no_sinchronized_01), ShadowToast.getTextOfLatestToast());
        assertTrue(page(activity) instanceof HomeFragment);
        assertEquals(1, requestedSync().getInt("SYNC_TYPE"));
        View progress = activity.findViewById(R.id.application_progress);
        // The progress bar stays visible until the requested upload has run.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A second tap before the upload ends is told of its end once, as the first.
        page.getView().findViewById(R.id.qr_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast count is taken after both taps, so exactly one extra toast after the sync
        // proves the end is told only once.
        int toasts = ShadowToast.shownToastCount();

        // runRequestedSync performs the upload the app asked for, after which the progress bar is
        // hidden.
        runRequestedSync();
        Host.waitFor(() -> progress.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        tapFor(activity, page, R.id.mail_button, ShareByEmailFragment.class);
        // After the upload the card object holds the objectId of the user's server row, so the
        // mail sheet now opens directly.
        assertEquals(rows("Card", "user", ParseUser.getCurrentUser()).get(0).getObjectId(), card.getObjectId());
    }
}
