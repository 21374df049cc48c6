/*
 * Runs the template download command against a local S3 bucket and checks what it leaves in local
 * storage and in TemplateCache. It then runs the command again to show that no template is
 * downloaded twice. Storage keys keep the public S3 address, while each stored template's name
 * holds the local bucket URL it was fetched from.
 */
package com.velrero.ecardflow.command;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.Commands;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.helper.CardHelper;
import com.velrero.ecardflow.system.TemplateCache;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The card templates of the S3 bucket (stubs/s3), downloaded into storage and TemplateCache. */
public class CardTemplateS3GetterCommandTest extends AppTestCase {

    /**
     * Local bucket address that stored template names begin with; storage keys use the public S3
     * address instead.
     */
    private static final String URL = "http://127.0.0.1:4568/ecardflow/background/default/";

    @Test
    public void storesEachTemplateWithItsMetadataOnceAndCachesIt() throws Exception {
        Commands.run(new CardTemplateS3GetterCommand(), null);

        IStorage storage = Application.getInstance().getLocalStorage();
        // Each template is stored under the CARD_TPL_DEF: prefix plus its public address. It
        // carries its name, font and font colour metadata and the raw SVG bytes, which must equal
        // the bucket's file byte for byte.
        Template orange = storage.get("CARD_TPL_DEF:http://s3.amazonaws.com/ecardflow/background/default/card_orange_03.svg");
        assertEquals(URL + "card_orange_03.svg", orange.getTemplateName());
        assertEquals("Orange", orange.getName());
        assertEquals("Roboto-Medium.ttf", orange.getFont());
        assertEquals("#FFFFFF", orange.getFontColor());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/s3/templates/card_orange_03.svg")), orange.getTemplate());
        Template white = storage.get("CARD_TPL_DEF:http://s3.amazonaws.com/ecardflow/background/default/card_white_05.svg");
        // The white template has no legacy name, while the orange one is reachable through the
        // legacy name template3.png below.
        assertNull(white.getLegacyName());

        TemplateCache cache = TemplateCache.getInstance(Application.getInstance());
        assertNotNull(cache.getTemplateDrawable(URL + "card_white_05.svg"));
        // The legacy name template3.png resolves to the orange template, and CardHelper.canEdit
        // accepts a card still using that legacy name.
        assertEquals(URL + "card_orange_03.svg", cache.getTemplate("template3.png").getTemplateName());
        assertTrue(CardHelper.canEdit("template3.png"));

        // The second run must find every template already stored, so the purple template's
        // download line appears only once in the log, from the first run.
        Commands.run(new CardTemplateS3GetterCommand(), null);
        assertEquals(1, logged("Download CARD_TPL_DEF:http://s3.amazonaws.com/ecardflow/background/default/card_purple_04.svg"));
    }
}
