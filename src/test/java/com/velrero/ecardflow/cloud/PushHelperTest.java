/*
 * Checks that the push helper asks the Parse server to push a card update, then reads the server's
 * _PushStatus record back over its REST API to confirm the push went out. One installation row is
 * first tied to the recipient, so the card-sent push reaches exactly one Android device. The same
 * row is then re-tied to the sender, so the owner's own-update push reaches it too. The listener's
 * outcome and the server-side status are awaited separately, because the status only turns to
 * succeeded some time after the helper reports back.
 */
package com.velrero.ecardflow.cloud;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velrero.ecardflow.Cards;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pushes sent from the device; the Parse server hands them to its push adapter (stubs/parse-server). */
public class PushHelperTest extends AppTestCase {

    @Test
    public void theCardsRecipientsAndItsOwnersAndroidDevicesGetTheCardsUpdate() throws Exception {
        ParseUser recipient = signUp("Gus Recipient");
        // The recipient's device, registered for pushes as the Parse SDK's GCM registration does it.
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        // setDeviceToken is not public on ParseInstallation, so it is looked up by reflection and
        // opened with setAccessible. The token carries the recipient's objectId, so each run
        // registers its own token.
        Method setDeviceToken = ParseInstallation.class.getDeclaredMethod("setDeviceToken", String.class);
        setDeviceToken.setAccessible(true);
        setDeviceToken.invoke(device, "token-" + recipient.getObjectId());
        // The user pointer ties this device to the recipient. The later assertion of exactly one
        // Android send relies on this being the freshly signed-up user's only installation.
        device.put("user", recipient);
        device.save();
        ParseUser sender = signUp("Hal Sender");
        ParseObject card = Cards.card(sender, "Hal Sender", null);
        Cards.send(card, sender, recipient);

        // The listener is called asynchronously, so its outcome is kept in an AtomicReference that
        // stays null until either callback fires; the wait below polls for non-null.
        AtomicReference<String> outcome = new AtomicReference<>();
        // The boolean return is checked on its own, apart from the listener's outcome and the
        // server-side status.
        assertTrue(PushHelper.sendPushUpdateSentCard(card.getObjectId(), new PushHelper.OnPushSentListener() {
            public void onSuccess() { outcome.set("sent"); }
            public void onFailure() { outcome.set("failed"); }
        }));
        Host.waitFor(() -> outcome.get() != null);
        assertEquals("sent", outcome.get());

        // The status record is polled until it reads succeeded. While no single record matches,
        // pushStatus returns an empty object and optString finds no status, so the loop keeps
        // waiting instead of failing.
        Host.waitFor(() -> "succeeded".equals(pushStatus(card.getObjectId()).optString("status")));
        JSONObject status = pushStatus(card.getObjectId());
        assertEquals(1, status.getInt("numSent"));
        assertEquals(1, status.getJSONObject("sentPerType").getInt("android"));
        // The payload is held as a JSON string inside the record, so it is parsed a second time to
        // read the action and the card's objectId.
        JSONObject payload = new JSONObject(status.getString("payload"));
        assertEquals("com.ecardflow.system.UPDATE_STATUS", payload.getString("action"));
        assertEquals(card.getObjectId(), payload.getString("objectId"));

        // The owner's own device gets the same update.
        device.put("user", sender);
        device.save();
        assertTrue(PushHelper.sendPushUpdateMeCard(card.getObjectId()));
        // The owner update is found by the sender's id rather than the card's, because pushStatus
        // matches any push whose query text contains the given id.
        Host.waitFor(() -> "succeeded".equals(pushStatus(sender.getObjectId()).optString("status")));
        assertEquals(card.getObjectId(), new JSONObject(pushStatus(sender.getObjectId()).getString("payload")).getString("objectId"));
    }

    /** The server's record of the push whose query names this card or user (read with the master key). */
    private static JSONObject pushStatus(String objectId) {
        try {
            // The where clause runs a $regex over the stored query text, so any push whose query
            // mentions this id matches. The JSON is URL-encoded because it travels in the query
            // string.
            String where = URLEncoder.encode("{\"query\":{\"$regex\":\"" + objectId + "\"}}", "UTF-8");
            URL url = new URL(Application.getInstance().getString(R.string.parse_server_url) + "classes/_PushStatus?where=" + where);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("X-Parse-Application-Id", Application.getInstance().getString(R.string.parse_application_id));
            // _PushStatus is a system class, so the read is sent with the master key header rather
            // than a user session.
            connection.setRequestProperty("X-Parse-Master-Key", "ecardflow-master-key");
            JSONArray results = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
            // Anything other than exactly one match, whether none yet or several, yields an empty
            // object, which the callers' waits treat as not finished.
            return results.length() == 1 ? results.getJSONObject(0) : new JSONObject();
        } catch (Exception e) {
            // Network and parse failures become an AssertionError, an unchecked error, so they
            // fail the test even from inside a waitFor lambda, which cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }
}
