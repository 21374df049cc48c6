/*
 * Carries one card template from the meta.json parser to the code that stores and draws it. The
 * five text fields arrive together from parsing, and the bytes come later through setTemplate, so
 * a just-parsed instance has a null template.
 */
package com.velrero.ecardflow.dto;

import java.io.Serializable;

/**
 * A card template: its display name, the key it is stored under, an optional legacy (image file)
 * name, the font and font colour for the card text, and the template file itself. The text fields
 * are bound by Gson from a package's meta.json; the file bytes are set afterwards.
 */
public class Template implements Serializable {

    private String name;
    private String templateName;
    private String legacyName;
    private String font;
    private String fontColor;
    private byte[] template;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getLegacyName() {
        return legacyName;
    }

    public void setLegacyName(String legacyName) {
        this.legacyName = legacyName;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes this
     * template too; setTemplate likewise keeps the caller's array.
     */
    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }
}
