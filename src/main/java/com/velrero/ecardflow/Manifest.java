/*
 * Holds the GCM C2D message permission name as a constant.
 */
package com.velrero.ecardflow;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.aldato.clientgcm.permission.C2D_MESSAGE";
    }
}
