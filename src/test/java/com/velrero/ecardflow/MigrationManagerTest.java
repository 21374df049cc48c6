/*
 * Checks the migration against Parse. A run for a higher version removes the GCMInstallation rows
 * of the last user signed up, leaves another user's row, and stores the version under VERSION_KEY.
 * A second run then does nothing.
 */
package com.velrero.ecardflow;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MigrationManagerTest extends AppTestCase {

    /**
     * Saves one enabled GCMInstallation row for the user; the reg key is derived from the id, so
     * "phone" gets "reg-phone".
     */
    private static void gcmInstallation(ParseUser user, String installationId) throws Exception {
        ParseObject row = new ParseObject("GCMInstallation");
        row.put("installationId", installationId);
        row.put("regKey", "reg-" + installationId);
        row.put("userLogged", user);
        row.put("state", "Enabled");
        row.save();
    }

    private static int gcmInstallations(ParseUser user) throws Exception {
        // Counts on the server side by the row's userLogged pointer.
        return ParseQuery.getQuery("GCMInstallation").whereEqualTo("userLogged", user).count();
    }

    @Test
    public void aHigherVersionClearsTheUsersGcmInstallationsOnceAndStoresTheVersion() throws Exception {
        ParseUser other = signUp("Ed Other");
        gcmInstallation(other, "other-device");
        ParseUser user = signUp("Flo Upgrader");
        gcmInstallation(user, "phone");
        gcmInstallation(user, "tablet");

        // A run that migrates returns true.
        assertTrue(MigrationManager.getInstance().migration());
        assertEquals(0, gcmInstallations(user));
        // The other user's single row survives.
        assertEquals(1, gcmInstallations(other));
        // The stored version is 1.
        assertEquals(Integer.valueOf(1), Application.getInstance().getLocalStorage().get("VERSION_KEY"));

        gcmInstallation(user, "phone");
        // With the version stored, a second run returns false and leaves the newly added row in
        // place.
        assertFalse(MigrationManager.getInstance().migration());
        assertEquals(1, gcmInstallations(user));
    }
}
