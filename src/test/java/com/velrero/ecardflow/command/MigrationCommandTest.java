/*
 * Checks that the migration command, given a user's objectId under the USER key of a Bundle,
 * removes every GCMInstallation row pointing at that user. Another user's row must survive. The
 * rows are written directly, the way a device's registration saves them.
 */
package com.velrero.ecardflow.command;

import android.os.Bundle;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Commands;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MigrationCommandTest extends AppTestCase {

    @Test
    public void resetsTheGcmInstallationsOfTheUserItNamesAndLeavesAnothersInPlace() throws Exception {
        ParseUser staying = signUp("Ed Stayer");
        installation(staying);
        ParseUser migrant = signUp("Di Migrant");
        installation(migrant);
        // Two rows for the migrant show that all of a user's rows are removed, not just the first
        // one found.
        installation(migrant);
        Bundle args = new Bundle();
        args.putString("USER", migrant.getObjectId());
        assertEquals(Boolean.TRUE, Commands.run(new MigrationCommand(), args));
        assertEquals(0, installations(migrant));
        assertEquals(1, installations(staying));
    }

    /** A GCMInstallation row of the user, as a device's GCM registration saves one. */
    private static void installation(ParseUser user) throws ParseException {
        ParseObject row = new ParseObject("GCMInstallation");
        row.put("userLogged", user);
        // The new object's hashCode gives each row its own regKey.
        row.put("regKey", "key-" + row.hashCode());
        row.put("state", "Enabled");
        row.save();
    }

    private static int installations(ParseUser user) throws ParseException {
        // Counts on the server by the userLogged pointer, so it sees exactly what the command left
        // behind.
        return ParseQuery.getQuery("GCMInstallation").whereEqualTo("userLogged", user).count();
    }
}
