/*
 * Shared constants for sync: integer status codes for starting, failing and ending a full sync, a
 * pull of one card from the cloud and a push to the cloud, plus broadcast action names, account
 * identifiers and object class names.
 */
package com.velrero.ecardflow.sync;

public class SyncConstants {
    public static final int SYNC_ALL_INIT = 0;
    public static final int SYNC_ALL_FAIL = -1;
    public static final int SYNC_ALL_END = -2;

    public static final int SYNC_UPDATE_ONE_FROM_CLOUD_INIT = 2;
    public static final int SYNC_UPDATE_ONE_FROM_CLOUD_FAIL = 6;
    public static final int SYNC_UPDATE_ONE_FROM_CLOUD_END = 7;


    public static final int SYNC_UPDATE_TO_CLOUD_INIT = 3;
    public static final int SYNC_UPDATE_TO_CLOUD_FAIL = 4;
    public static final int SYNC_UPDATE_TO_CLOUD_END = 5;


    /**
     * Prefix of the local-storage key under which SyncHelper saves each pending SyncMessage,
     * followed by the type and time.
     */
    public static final String SYNC_MESSAGE_KEY = "SYNC_MESSAGE_KEY";

    public static final String EVENT_SYNC_INIT = "EVENT_SYNC_INIT";
    public static final String EVENT_SYNC_INIT_EXTRA = "EVENT_SYNC_INIT_EXTRA";
    public static final String EVENT_SYNC_END = "EVENT_SYNC_INIT";


    public final static int SYNC_MINE = 0x00000011;
    public final static int SYNC_THEIRS = 0x00000111;

    public final static int SYNC_DELETED = 0x00011111;

    public final static String ACCOUNT_NAME = "ecardflow";
    public final static String ACCOUNT_TYPE = "ecardflow.com";

    public final static String OBJECT_ID_NEW_CARD = "NOT_SYNC";

    public final static String PARSE_OBJECT_CARD = "Card";
    public final static String PARSE_OBJECT_ACTIVITY = "Activity";
}
