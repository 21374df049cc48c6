/*
 * Tests Facebook sign-in. System properties set the identity that the sign-in service returns, and
 * the login button is tapped. The test then waits for HomeFragment to show the name and for the
 * user's server row to hold it. The @After hook clears the properties, so later tests start with
 * no identity.
 */
package com.velrero.ecardflow.views.impl;

import android.widget.TextView;

import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;

import org.junit.After;
import org.junit.Test;

import java.util.UUID;


public class FacebookLoginTest extends AppTestCase {

    @After
    public void forgetTheIdentity() {
        System.clearProperty("facebook.user.id");
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void theFacebookNameIsSavedOnTheUserAndShownOnHome() throws Exception {
        // The random suffix makes the name differ on each run, so a user left on the server by an
        // earlier run can't satisfy the waits.
        String fbName = "Katherine Johnson " + UUID.randomUUID().toString().substring(0, 8);
        System.setProperty("facebook.user.id", "4242");
        System.setProperty("facebook.user.name", fbName);
        ECardFlow activity = start(LoginFragment.class);

        activity.findViewById(R.id.facebook_login).performClick();

        Host.waitFor(() -> page(activity) instanceof HomeFragment);
        TextView name = page(activity).getView().findViewById(R.id.user_name);
        Host.waitFor(() -> fbName.contentEquals(name.getText()));
        String id = ParseUser.getCurrentUser().getObjectId();
        Host.waitFor(() -> fbName.equals(nameOnServer(id)));
    }

    private static String nameOnServer(String id) {
        try {
            return ParseUser.getQuery().get(id).getString("name");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
