/*
 * Serializable description of a sync request: its type, taken from the SyncType codes, an optional
 * user key and code, and its creation time in milliseconds. SyncHelper uses the type and time to
 * build the storage key, and equals compares only those two fields.
 */
package com.velrero.ecardflow.system;

import com.soltevex.logger.Log;

import java.io.Serializable;

public class SyncMessage implements Serializable {


    private static final String TAG = SyncMessage.class.getName();
    private String userKey;
    private long time;

    private int syncType;

    private String code;

    /**
     * Defaults to UPDATE_ONE_FROM_CLOUD with no user key.
     */
    public SyncMessage() {
        this(null, SyncType.UPDATE_ONE_FROM_CLOUD);
    }

    public SyncMessage(int syncType) {
        this(null, syncType);
    }

    public SyncMessage(String key, int type) {

        this.userKey = key;
        this.syncType = type;

        // The time is taken at construction; setTime can override it.
        time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSyncType() {
        return syncType;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Two messages are equal when time and sync type match; userKey and code are ignored. For null
     * or any object that is not a SyncMessage, the getter or the cast throws, which is caught and
     * logged, giving false.
     */
    @Override
    public boolean equals(Object o) {
        boolean res = false;
        try {
            SyncMessage other = (SyncMessage) o;
            if (this.time == other.getTime() && this.syncType == other.getSyncType()) res = true;

        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return res;
    }

    public static class SyncType {
        public final static int UPDATE_ALL_TO_CLOUD = 1; // Todas las tarjetas locales seran actualizadas en la nube
        public final static int UPDATE_ONE_FROM_CLOUD = 2; // Actualizar esta tarjeta

        public final static int SYNCHRONIZE_RECEIVED_CARD = 3; // Sincronizar tarjeta recibida.
        public final static int SYNCHRONIZE_SCANNED_CARD = 4; // Sincronizar tarjeta scaneada.
        public final static int SYNCHRONIZE_UPDATE_RECEIVED_CARD = 5; // Actualizar tarjeta recibida.
        public final static int SYNCHRONIZE_DELETE_RECEIVED_CARD = 6; // Eliminar tarjeta recibida.
        public final static int SYNCHRONIZE_CHECK = 7; // Verificar que las tarjetas se encuentren sicronizadas con las activas en el sistema

    }
}
