/*
 * Checks app start-up under Robolectric. The first launch stores the seeded templates in local
 * storage and the template cache, and a second launch leaves the unchanged default package alone.
 * The waits count how often the template-getter command's un-registering line was logged, using
 * the inherited logged and page helpers. A second test checks that a save which fails keeps the
 * value already stored.
 */
package com.velrero.ecardflow;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.views.impl.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ECardFlowStartTest extends AppTestCase {

    /**
     * Logged each time a template-getter command un-registers; the first start waits for two of
     * these and the second for a third.
     */
    private static final String DONE = "Un-registering ->com.velrero.ecardflow.command.TemplateGetterCommand_TemplateGetterCommand";

    @Test
    public void theFirstStartStoresTheSeededTemplatesAndASecondSkipsTheUnchangedPackage() {
        ECardFlow first = Robolectric.buildActivity(ECardFlow.class).setup().get();
        // Both conditions must hold: the login page is shown and both commands of the first start
        // are done.
        Host.waitFor(() -> page(first) instanceof LoginFragment && logged(DONE) == 2);

        Template gray = Application.getInstance().getLocalStorage().get("CARD_TPL_DEF:gray_template_15.svg");
        assertNotNull(gray.getTemplate());
        assertEquals("Roboto-Medium.ttf", gray.getFont());
        assertNotNull(TemplateCache.getInstance(first).getTemplateDrawable("blue_template_01.svg"));
        // The default package is processed exactly once on the first start.
        assertEquals(1, logged("Package to proccess:default"));

        ECardFlow second = Robolectric.buildActivity(ECardFlow.class).setup().get();
        assertTrue(page(second) instanceof LoginFragment);
        Host.waitFor(() -> logged(DONE) == 3);
        // Still one: the second start's command ran without processing the unchanged package
        // again.
        assertEquals(1, logged("Package to proccess:default"));
    }

    @Test
    public void aValueThatCannotBeStoredLeavesTheOldOneInPlace() {
        IStorage storage = Application.getInstance().getLocalStorage();
        assertTrue(storage.save("SYNC_INIT_u1", Boolean.TRUE));
        // A plain Object does not implement Serializable, so this list is a value the save is
        // expected to refuse.
        ArrayList<Object> unserializable = new ArrayList<>(List.of(new Object()));
        assertFalse(storage.save("SYNC_INIT_u1", unserializable));
        assertEquals(Boolean.TRUE, storage.get("SYNC_INIT_u1"));
    }
}
