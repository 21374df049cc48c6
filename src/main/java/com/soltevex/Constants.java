/*
 * Holds three public string constants, shared as static final fields.
 */
package com.soltevex;

public class Constants {
    public static final String EVENT_EXTRA = "EVENT_EXTRA";
    public static final String EVENT_OFF_LINE = "EVENT_OFF_LINE";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
