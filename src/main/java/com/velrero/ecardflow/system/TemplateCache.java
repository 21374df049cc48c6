/*
 * Caches card templates as drawables rendered from SVG bytes, keyed by trimmed template name. One
 * shared instance is filled on first creation from templates saved in local storage, and later
 * through add. Parallel lists keep each template and its drawable at the same position. A
 * name-to-position map and a legacy-name map let lookups by name, old name or index resolve to the
 * same entry.
 */
package com.velrero.ecardflow.system;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.util.ArrayMap;

import com.caverock.androidsvg.SVG;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Template;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateCache {

    private static final String TAG = TemplateCache.class.getName();
    private static TemplateCache instance;

    private Context context;
    private Map<String, Drawable> drawables;
    private List<Drawable> drawableList;
    private Map<String, Integer> drawablesIndex;
    private List<Template> templates;
    private Map<String, String> legacyTemplates;

    /**
     * Synchronized so only one instance is created and loaded; stored templates are read only on
     * that first call, while the context is replaced on every call.
     */
    public synchronized static TemplateCache getInstance(Context context) {
        if (instance == null) {
            Log.d(TAG, "Creating new instance of TemplateCache");
            instance = new TemplateCache();
            // The templates stored in an earlier run, as they are not downloaded again while
            // unchanged.
            List<Template> stored = Application.getInstance().getLocalStorage().getLike("CARD_TPL_DEF");
            if (stored != null) {
                for (Template template : stored) {
                    instance.add(template);
                }
            }
        }
        instance.context = context;
        return instance;
    }

    private TemplateCache() {
        drawables = new HashMap<String, Drawable>();
        drawableList = new ArrayList<Drawable>();
        drawablesIndex = new ArrayMap<String, Integer>();
        templates = new ArrayList<Template>();
        legacyTemplates = new HashMap<String, String>();
    }

    public synchronized void add(Template template) {
        try {
            String tKey = template.getTemplateName().trim();
            String legacy = template.getLegacyName();

            // A name already cached is skipped, so the first template added under a name wins; the
            // legacy mapping below is still recorded.
            if (drawables.containsKey(tKey) == false){
                ByteArrayInputStream bai = new ByteArrayInputStream(template.getTemplate());
                SVG svg = SVG.getFromInputStream(bai);
                PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());

                drawables.put(tKey, pictureDrawable);
                drawableList.add(pictureDrawable);
                // The index is the drawable's position in drawableList, which matches the
                // template's position in templates because both are appended together; the third
                // new template gets index 2.
                drawablesIndex.put(tKey, drawableList.size() - 1);
                templates.add(template);
            }

            // Maps an old name to the current trimmed name: legacy "old" mapped to "Blue" lets
            // getTemplateIndex("old") return the index of "Blue".
            if (legacy != null ) {
                Log.d(TAG, "Legacy template...");
                legacyTemplates.put(legacy, tKey);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void clear() {
        if (drawableList != null && drawableList.size() > 0) {
            drawableList.clear();
            drawables.clear();
            drawablesIndex.clear();
            templates.clear();
        }
    }

    public Drawable getTemplateDrawable(String templateKey) {
        String templateName = templateKey;
        // Lookup keys are not trimmed, so they must match the trimmed names stored by add.
        if (legacyTemplates.containsKey(templateKey)) {
            templateName = legacyTemplates.get(templateKey);
        }
        return drawables.containsKey(templateName) ? drawables.get(templateName) : null;
    }
    public Integer getTemplateIndex(String templateKey) {
        String templateName = templateKey;
        if (legacyTemplates.containsKey(templateKey)) {
            templateName = legacyTemplates.get(templateKey);
        }
        // -1 marks an unknown name; getTemplate(String) relies on it to return null.
        return drawablesIndex.containsKey(templateName) ? drawablesIndex.get(templateName) : Integer.valueOf(-1);
    }
    public Template getTemplate(String templateKey) {
        int index = getTemplateIndex(templateKey);
        return index != -1 ? getTemplate(index) : null;
    }

    public Template getTemplate(int index) {
        // An index past the end gives null.
        return index < templates.size() ? templates.get(index) : null;
    }

    /**
     * Returns an unmodifiable list of the templates in the system.
     * @return An UNMODIFIABLE list of Templates.
     */
    public List<Template> get() {
        return Collections.unmodifiableList(templates);
    }

    public Drawable getTemplateDrawable(int pos) {
        return  pos < drawableList.size() ? drawableList.get(pos) : null;
    }
}
