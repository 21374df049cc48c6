/*
 * Decides whether a card template can be edited by checking whether local storage holds a Template
 * under a key built from the template name.
 */
package com.velrero.ecardflow.helper;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Template;

public class CardHelper {
    private static final String STORAGE_LEGACY_PREFIX = "CARD_TPL_LEG:%s";

    // Image file names are legacy templates; others are looked up as defined templates
    public static boolean canEdit(String template) {
        boolean result = false;
        IStorage storage = Application.getInstance().getLocalStorage();

        Template tpl = null;

        // Legacy keys fill the name into the format prefix, while defined keys are built by
        // concatenation.
        if (ValidationHelper.isImageFile(template)) {
            tpl = storage.get(String.format(STORAGE_LEGACY_PREFIX, template));
        }
        else {
            tpl = storage.get("CARD_TPL_DEF:" + template);
        }

        // Only the presence of a stored entry matters here; the contents of the Template are not
        // checked.
        if (tpl != null) {
            result = true;
        }

        return result;
    }
}
