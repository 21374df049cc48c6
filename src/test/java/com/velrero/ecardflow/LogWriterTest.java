/*
 * Checks that a LogWriter installed through Log.setWriter appends each log line, with the
 * throwable on the next line for errors, to ecardflow_log.log in external storage. A random id
 * keeps lines from earlier runs in the same file from matching.
 */
package com.velrero.ecardflow;

import android.os.Environment;

import com.soltevex.logger.Log;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.Assert.assertTrue;

public class LogWriterTest extends AppTestCase {

    @After
    public void uninstall() {
        // Removes the writer after each test so later tests stop writing to the file.
        Log.setWriter(null);
    }

    @Test
    public void onceInstalledAppendsEachLineToItsFile() {
        File file = new File(Environment.getExternalStorageDirectory(), "ecardflow_log.log");
        String id = UUID.randomUUID().toString();
        Log.setWriter(new LogWriter(Application.getInstance()));
        Log.i("LogWriterTest", "first " + id);
        Log.e("LogWriterTest", "second " + id, new IllegalStateException("why"));

        String first = "I/LogWriterTest: first " + id + "\n";
        // For an error, the throwable's class and message follow on the next line.
        String second = "E/LogWriterTest: second " + id + "\njava.lang.IllegalStateException: why\n";
        // Waits for the later line, since writing may happen off the calling thread; the first
        // line must then come before it.
        Host.waitFor(() -> text(file).contains(second));
        String text = text(file);
        assertTrue(text, text.indexOf(first) >= 0 && text.indexOf(first) < text.indexOf(second));
    }

    private static String text(File file) {
        try {
            // A missing file reads as empty, so the wait keeps polling until the file is created.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
