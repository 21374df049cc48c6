/*
 * Tests the forgotten-password form that is reached from the login screen. submit opens the form,
 * types the address and taps send without waiting, and each test then checks the toast, the page
 * and the log. For an existing user, the server answers with a success toast, the form closes back
 * to LoginFragment, and a reset mail appears through mailTo. A malformed address, or having no
 * network, stops the form before ChangePasswordCommand runs.
 */
package com.velrero.ecardflow.views.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.HomeScreens;
import com.velrero.ecardflow.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordTest extends AppTestCase {

    private static ECardFlow submit(String email) {
        ECardFlow activity = start(LoginFragment.class);
        activity.findViewById(R.id.text_change_password).performClick();
        Host.waitFor(() -> page(activity) instanceof ChangePasswordFragment);
        ((EditText) activity.findViewById(R.id.user_email)).setText(email);
        activity.findViewById(R.id.user_change_password).performClick();
        return activity;
    }

    @Test
    public void theServerMailsTheResetToTheAddressAndTheFormCloses() throws Exception {
        String email = signUp("Reset Me").getEmail();
        // Signs out so that start opens the login form rather than home.
        ParseUser.logOut();
        ECardFlow activity = submit(email);

        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.v2_change_password_success), ShadowToast.getTextOfLatestToast());
        // Lets the navigation after the toast finish before the page is checked.
        HomeScreens.settle();
        assertTrue(page(activity) instanceof LoginFragment);
        // The mail file is written separately from the reply, so the test waits until one for this
        // address appears.
        Host.waitFor(() -> mailTo(email) != null);
        assertTrue(mailTo(email).getString("subject").toLowerCase().contains("password"));
    }

    @Test
    public void aBadAddressIsRefusedBeforeAnyRequest() {
        ECardFlow activity = submit("not an address");

        // The toast is read right after the tap with no wait, which shows that the address check
        // runs synchronously.
        assertEquals(activity.getString(R.string.v2_change_password_email_validation), ShadowToast.getTextOfLatestToast());
        assertTrue(page(activity) instanceof ChangePasswordFragment);
        // No ChangePasswordCommand:execute line was logged, so no request was started.
        assertEquals(0, logged("ChangePasswordCommand:execute"));
    }

    @Test
    public void offlineTheFormOnlySaysSoAndSendsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every known network type disconnected, so no network is available when the form is
        // submitted.
        for (NetworkInfo network : connectivity.getAllNetworkInfo())
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        ECardFlow activity = submit("offline@example.com");

        assertEquals(activity.getString(R.string.v2_change_password_no_conexion), ShadowToast.getTextOfLatestToast());
        // The loader never shows when the form stops at the network check.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loader_box).getVisibility());
        assertEquals(0, logged("ChangePasswordCommand:execute"));
    }

    /**
     * The mail the server's mail stand-in wrote to this address into stubs/parse-server/mail, or null.
     */
    private static JSONObject mailTo(String email) {
        try {
            File[] files = new File("stubs/parse-server/mail").listFiles((d, name) -> name.endsWith(".json"));
            // listFiles gives null when the folder is missing, which is treated here as no mail.
            for (File file : files == null ? new File[0] : files) {
                JSONObject mail = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // The first matching file in listing order wins; optString gives an empty string
                // when "to" is absent, so such a file never matches an address.
                if (email.equals(mail.optString("to")))
                    return mail;
            }
            return null;
        } catch (Exception e) {
            // I/O and JSON errors fail the test rather than reading as no mail.
            throw new AssertionError(e);
        }
    }
}
