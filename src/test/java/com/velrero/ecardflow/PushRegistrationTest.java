/*
 * Checks that opening the home screen with a signed-in user registers the device for pushes and
 * turns a share waiting on her e-mail address into a received card. The test seeds a Latency row
 * from Bruno to Ana's e-mail, signs Ana in and starts the home fragment. It then waits until the
 * Activity row appears and the Latency row is gone. Last, it compares her GCMInstallation row with
 * this device's installation id and GCM registration key.
 */
package com.velrero.ecardflow;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soltevex.Soltevex;
import com.velrero.ecardflow.views.impl.HomeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PushRegistrationTest extends AppTestCase {

    @Test
    public void homeRegistersTheDeviceForPushesThenTurnsSharesPendingForTheUsersEmailIntoReceivedCards() throws Exception {
        ParseUser ana = signUp("Ana Gcm");
        ParseUser bruno = signUp("Bruno Gcm");
        ParseObject brunos = Cards.card(bruno, "Bruno Gcm", null);
        // What sharing by e-mail leaves for an address that has no account yet.
        ParseObject pending = new ParseObject("Latency");
        pending.put("content", brunos);
        pending.put("fromUser", bruno);
        pending.put("toUser", ana.getEmail());
        pending.save();
        ParseUser.logIn(ana.getUsername(), PASSWORD);

        ECardFlow activity = start(HomeFragment.class);

        // Waits for exactly one Activity linking Ana to Bruno's card, so a duplicate conversion
        // would keep the count above 1 and time out.
        Host.waitFor(() -> count(ParseQuery.getQuery("Activity").whereEqualTo("toUser", ana).whereEqualTo("content", brunos)) == 1);
        // The command deletes the Latency right after it saves the Activity.
        Host.waitFor(() -> count(ParseQuery.getQuery("Latency").whereEqualTo("objectId", pending.getObjectId())) == 0);
        // getFirst needs an installation row for Ana to exist; without one it throws and the test
        // fails.
        ParseObject installation = ParseQuery.getQuery("GCMInstallation").whereEqualTo("userLogged", ana).getFirst();
        assertEquals(Soltevex.getInstallationId(activity), installation.getString("installationId"));
        // The test expects the key stored in the cloud to equal the one register() gives on this
        // device.
        assertEquals(GoogleCloudMessaging.getInstance(activity).register(), installation.getString("regKey"));
        assertEquals("Enabled", installation.getString("state"));
    }

    /**
     * Turns the checked ParseException into an AssertionError, so a query can sit inside a waitFor
     * condition and a failing query still fails the test.
     */
    private static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }
}
