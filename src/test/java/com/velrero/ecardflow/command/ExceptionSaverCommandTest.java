/*
 * Runs the exception saver command on a fresh exception and reads the resulting MobileLog row back
 * from the Parse server. It checks the stored stack trace and the device model and OS version
 * saved beside it.
 */
package com.velrero.ecardflow.command;

import android.os.Build;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Commands;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExceptionSaverCommandTest extends AppTestCase {

    @Test
    public void storesTheStackTraceAndTheDeviceInAMobileLogRow() throws Exception {
        // The random UUID makes the message unique, so the whereContains query below finds only
        // the row written by this run.
        Exception error = new IllegalStateException("card lost " + UUID.randomUUID());
        Commands.run(new ExceptionSaverCommand(error.hashCode()), error);

        List<ParseObject> rows = ParseQuery.getQuery("MobileLog").whereContains("exception", error.getMessage()).find();
        assertEquals(1, rows.size());
        String stackTrace = rows.get(0).getString("exception");
        // The stored text begins with the StackTrace: prefix followed by the exception's toString,
        // and it includes stack frames from this test class.
        assertTrue(stackTrace, stackTrace.startsWith("StackTrace: java.lang.IllegalStateException: " + error.getMessage()));
        assertTrue(stackTrace, stackTrace.contains("at " + getClass().getName()));
        // Build.MODEL and Build.VERSION.RELEASE come from the test host's Android environment, so
        // the row is compared with them rather than with fixed strings.
        assertEquals(Build.MODEL, rows.get(0).getString("phone_model"));
        assertEquals(Build.VERSION.RELEASE, rows.get(0).getString("os_version"));
    }
}
