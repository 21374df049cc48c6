/*
 * Gson target for one meta.json; getTemplates is null when the file has no templates key.
 */
package com.velrero.ecardflow.dto;

import java.util.List;

/**
 * The content of a template package's meta.json: {"templates": [ {...}, ... ]}.
 */
public class TemplateList {

    private List<Template> templates;

    public List<Template> getTemplates() {
        return templates;
    }
}
