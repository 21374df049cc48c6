/*
 * Holds the shared name of the temporary file fragment_effect.tmp.
 */
package com.velrero.ecardflow.views.impl;

public class FragmentConstants {
    public static final String TMP_IMAGE = "fragment_effect.tmp";
}
