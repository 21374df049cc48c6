/*
 * Starts the example activity and checks, through the log lines it writes, that it lists the
 * template folder and downloads three keys, including the metadata headers of one downloaded file.
 */
package com.soltevex;

import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The S3 example, started as README's Start does, against the S3 of stubs/s3. */
public class ExampleActivityTest extends AppTestCase {

    @Test
    public void listsTheTemplateFolderAndDownloadsEachKey() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Host.waitFor(() -> downloads().size() == 3);

        assertEquals(1, logged("Download background/default/card_white_05.svg"));
        // findFirst().get() throws NoSuchElementException when no downloaded line names the orange
        // card, which fails the test.
        String orange = downloads().stream().filter(line -> line.contains("card_orange_03.svg")).findFirst().get();
        assertTrue(orange, orange.startsWith("Downloaded S3File{url=http://127.0.0.1:4568/ecardflow/background/default/card_orange_03.svg, bytes="));
        // The line must carry both x-amz-meta- headers, so each downloaded file keeps its
        // metadata.
        assertTrue(orange, orange.contains("x-amz-meta-desc=Orange") && orange.contains("x-amz-meta-legacy=template3.png"));
    }

    private static List<String> downloads() {
        return ShadowLog.getLogs().stream().map(item -> item.msg)
                .filter(msg -> msg != null && msg.startsWith("Downloaded ")).collect(Collectors.toList());
    }
}
