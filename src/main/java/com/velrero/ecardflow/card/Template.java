/*
 * Holds three static lookup tables keyed by the same sixteen names, "template1.png" through
 * "template16.png". For each template they give the drawable resource ID, a font file name and a
 * text color resource ID. Because all three maps share the same keys, a new template needs an
 * entry in each one, or get returns null for the map that lacks it. The maps are filled once, in
 * static blocks, when the class loads. They are public mutable HashMaps, so any code can change
 * them at run time.
 */
package com.velrero.ecardflow.card;

import com.velrero.ecardflow.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members.
 */
public class Template {

    /**
     * Maps a template name to its drawable resource ID; each key has its own drawable.
     */
    public static final Map<String, Integer> TEMPLATE_RESOURCES = new HashMap<>();

    static {
        // Keys include the ".png" extension, so a lookup with a bare name such as "template1"
        // finds nothing.
        TEMPLATE_RESOURCES.put("template1.png", R.drawable.template1);
        TEMPLATE_RESOURCES.put("template2.png", R.drawable.template2);
        TEMPLATE_RESOURCES.put("template3.png", R.drawable.template3);
        TEMPLATE_RESOURCES.put("template4.png", R.drawable.template4);
        TEMPLATE_RESOURCES.put("template5.png", R.drawable.template5);
        TEMPLATE_RESOURCES.put("template6.png", R.drawable.template6);
        TEMPLATE_RESOURCES.put("template7.png", R.drawable.template7);
        TEMPLATE_RESOURCES.put("template8.png", R.drawable.template8);
        TEMPLATE_RESOURCES.put("template9.png", R.drawable.template9);
        TEMPLATE_RESOURCES.put("template10.png", R.drawable.template10);
        TEMPLATE_RESOURCES.put("template11.png", R.drawable.template11);
        TEMPLATE_RESOURCES.put("template12.png", R.drawable.template12);
        TEMPLATE_RESOURCES.put("template13.png", R.drawable.template13);
        TEMPLATE_RESOURCES.put("template14.png", R.drawable.template14);
        TEMPLATE_RESOURCES.put("template15.png", R.drawable.template15);
        TEMPLATE_RESOURCES.put("template16.png", R.drawable.template16);
    }

    /**
     * Maps a template name to a font file name; several templates share a file, for example
     * template1 and template10.
     */
    public static final Map<String, String> TEMPLATE_FONTS = new HashMap<>();

    static {
        // The values mix ".otf" and ".TTF" extensions; template7's is in upper case.
        TEMPLATE_FONTS.put("template1.png", "BlissPro-Bold.otf");
        TEMPLATE_FONTS.put("template2.png", "CenturyGothicStd-Bold.otf");
        TEMPLATE_FONTS.put("template3.png", "Dederon-Sans-Std-Bold.otf");
        TEMPLATE_FONTS.put("template4.png", "Acropolis-HTF-Black.otf");
        TEMPLATE_FONTS.put("template5.png", "BreeRegular.otf");
        TEMPLATE_FONTS.put("template6.png", "GothamBook.otf");
        TEMPLATE_FONTS.put("template7.png", "BEBAS.TTF");
        TEMPLATE_FONTS.put("template8.png", "Novecentowide-Bold.otf");
        TEMPLATE_FONTS.put("template9.png", "HoeflerText-Black-Italic-Swash.otf");
        TEMPLATE_FONTS.put("template10.png", "BlissPro-Bold.otf");
        TEMPLATE_FONTS.put("template11.png", "gotham-rounded-bold.otf");
        TEMPLATE_FONTS.put("template12.png", "CenturyGothicStd-Bold.otf");
        TEMPLATE_FONTS.put("template13.png", "Dederon-Sans-Std-Bold.otf");
        TEMPLATE_FONTS.put("template14.png", "BreeRegular.otf");
        TEMPLATE_FONTS.put("template15.png", "gotham-rounded-book.otf");
        TEMPLATE_FONTS.put("template16.png", "gotham-rounded-bold.otf");
    }

    /**
     * Maps a template name to a text color resource ID.
     */
    public static final Map<String, Integer> TEMPLATE_COLORS = new HashMap<>();

    static {
        TEMPLATE_COLORS.put("template1.png", R.color.white);
        TEMPLATE_COLORS.put("template2.png", R.color.white);
        TEMPLATE_COLORS.put("template3.png", R.color.white);
        TEMPLATE_COLORS.put("template4.png", R.color.white);
        TEMPLATE_COLORS.put("template5.png", R.color.white);
        TEMPLATE_COLORS.put("template6.png", R.color.white);
        TEMPLATE_COLORS.put("template7.png", R.color.white);
        TEMPLATE_COLORS.put("template8.png", R.color.white);
        TEMPLATE_COLORS.put("template9.png", R.color.white);
        TEMPLATE_COLORS.put("template10.png", R.color.white);
        TEMPLATE_COLORS.put("template11.png", R.color.white);
        TEMPLATE_COLORS.put("template12.png", R.color.white);
        TEMPLATE_COLORS.put("template13.png", R.color.white);
        TEMPLATE_COLORS.put("template14.png", R.color.white);
        // template15 is the only entry mapped to black; every other template maps to white.
        TEMPLATE_COLORS.put("template15.png", R.color.black);
        TEMPLATE_COLORS.put("template16.png", R.color.white);
    }

}
