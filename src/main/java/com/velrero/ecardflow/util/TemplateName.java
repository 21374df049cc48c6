/*
 * Lists the card templates, each pairing a preview image file name, a drawable resource, a font
 * file name and a color resource. Several templates share a font, for example TEMPLATE1 and
 * TEMPLATE10 both use BlissPro-Bold, so the font alone does not identify a template.
 */
package com.velrero.ecardflow.util;

import com.velrero.ecardflow.R;

public enum TemplateName {

    TEMPLATE1("template1.png", R.drawable.template1, "BlissPro-Bold.otf", R.color.white),
    TEMPLATE2("template2.png", R.drawable.template2, "CenturyGothicStd-Bold.otf",
            R.color.white),
    TEMPLATE3("template3.png", R.drawable.template3, "Dederon-Sans-Std-Bold.otf",
            R.color.white),
    TEMPLATE4("template4.png", R.drawable.template4, "Acropolis-HTF-Black.otf",
            R.color.white),
    TEMPLATE5("template5.png", R.drawable.template5, "BreeRegular.otf",
            R.color.white),
    TEMPLATE6("template6.png", R.drawable.template6, "GothamBook.otf",
            R.color.white),
    TEMPLATE7("template7.png", R.drawable.template7, "BEBAS.TTF",
            R.color.white),
    TEMPLATE8("template8.png", R.drawable.template8, "Novecentowide-Bold.otf",
            R.color.white),
    TEMPLATE9("template9.png", R.drawable.template9, "HoeflerText-Black-Italic-Swash.otf",
            R.color.white),
    TEMPLATE10("template10.png", R.drawable.template10, "BlissPro-Bold.otf",
            R.color.white),
    TEMPLATE11("template11.png", R.drawable.template11, "gotham-rounded-bold.otf",
            R.color.white),
    TEMPLATE12("template12.png", R.drawable.template12, "CenturyGothicStd-Bold.otf",
            R.color.white),
    TEMPLATE13("template13.png", R.drawable.template13, "Dederon-Sans-Std-Bold.otf",
            R.color.white),
    TEMPLATE14("template14.png", R.drawable.template14, "BreeRegular.otf",
            R.color.white),
    /**
     * TEMPLATE15 is the only template given black instead of white.
     */
    TEMPLATE15("template15.png", R.drawable.template15, "gotham-rounded-book.otf",
            R.color.black),
    TEMPLATE16("template16.png", R.drawable.template16, "gotham-rounded-bold.otf",
            R.color.white);

    private String photoSmall;

    /**
     * Holds an R.drawable resource ID, not the enum ordinal, so it cannot be used as a position
     * index.
     */
    private int id;

    /**
     * Holds a font file name rather than a loaded typeface; the mixed case, such as BEBAS.TTF, is
     * part of the name.
     */
    private String typeFont;

    /**
     * Holds an R.color resource ID; it must be resolved through resources before it can be used as
     * an actual color value.
     */
    private int color;

    TemplateName(String photoSmall, int id, String typeFont, int color) {
        this.photoSmall = photoSmall;
        this.id = id;
        this.typeFont = typeFont;
        this.color = color;
    }

    public String getPhotoSmallTemplate() {
        return photoSmall;
    }

    public int getId() {
        return id;
    }

    public String getTypeFont() {
        return typeFont;
    }

    public int getColor() {
        return color;
    }
}
