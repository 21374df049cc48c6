/*
 * Drives the share-by-SMS sheet. A phone contact whose number matches an account's additional
 * field receives the card on the server, and no SMS app is started. A typed number without an
 * account instead opens the device's SMS app with the invitation text and leaves a Latency row.
 * The second share waits for the first command to end, because the command manager would ignore a
 * new one while it runs.
 */
package com.velrero.ecardflow.share;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.soltevex.command.CommandManager;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.command.CardShareBySMSCommand;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.ShareBySMSFragment;
import com.velrero.ecardflow.views.impl.ShareCardFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ShareBySMSTest extends ShareTestCase {

    @Test
    public void aContactWithAnAccountReceivesTheCardAndATypedNumberWithoutOneGetsTheSMS() throws Exception {
        // Random seven-digit parts keep both numbers unique across runs. The contact's number has
        // a space and the stranger's has none.
        String number = "555 " + (1000000 + new Random().nextInt(9000000));
        String stranger = "556" + (1000000 + new Random().nextInt(9000000));
        Contacts.install(new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(), "Rita Receiver", number});
        ParseUser receiver = signUp("Rita Receiver");
        // The account stores the number without its space while the contact row keeps it, so the
        // app's match must ignore the space.
        receiver.put("additional", number.replace(" ", ""));
        receiver.save();
        signUp("Sam Sharer");
        Card card = serverCard("Sam Sharer", "Sharers Ltd", "sam@example.com", "555 0101");
        ECardFlow activity = start(HomeFragment.class);
        ShareCardFragment page = openSharePage(activity, card);

        ShareBySMSFragment sheet = tapFor(activity, page, R.id.sms_button, ShareBySMSFragment.class);
        sheet.getView().findViewById(R.id.share_card).performClick();
        // With no number chosen, tapping share only shows the select-a-phone toast.
        assertEquals(activity.getString(R.string.v2_select_phone), ShadowToast.getTextOfLatestToast());
        ListView contacts = sheet.getView().findViewById(R.id.contact_list);
        Host.waitFor(() -> contacts.getCount() == 1);
        View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals(number, ((TextView) row.findViewById(R.id.contact_phone)).getText().toString());
        contacts.performItemClick(row, 0, contacts.getItemIdAtPosition(0));
        sheet.getView().findViewById(R.id.share_card).performClick();
        // The share command writes the Activity row for the account holder on the server, so it is
        // polled for.
        Host.waitFor(() -> rows("Activity", "toUser", receiver).size() == 1);
        // The row is on the server before the share's command has ended, and the command's name is
        // fixed, so a second share tapped before that end would be ignored.
        Host.waitFor(() -> !CommandManager.getInstance(activity).isRunning(CardShareBySMSCommand.class));
        assertEquals(card.getObjectId(), rows("Activity", "toUser", receiver).get(0).getParseObject("content").getObjectId());
        // No activity was started: a number that belongs to an account gets the card on the server
        // rather than an SMS.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A fresh sheet is opened for the typed number.
        ShareBySMSFragment second = tapFor(activity, page, R.id.sms_button, ShareBySMSFragment.class);
        ((TextView) second.getView().findViewById(R.id.phone_entered)).setText(stranger);
        second.getView().findViewById(R.id.share_card).performClick();
        Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The SMS intent's data is sms: followed by the typed number, and its body is the app's
        // bodysms text.
        assertEquals("sms:" + stranger, started[0].getDataString());
        assertEquals(activity.getString(R.string.bodysms), started[0].getStringExtra("sms_body"));
        // The stranger's share is kept as a Latency row keyed by the number itself.
        List<ParseObject> pending = rows("Latency", "toUser", stranger);
        assertEquals(card.getObjectId(), pending.get(0).getParseObject("content").getObjectId());
    }
}
