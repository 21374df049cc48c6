/*
 * Builds what an advertiser needs to send an iBeacon frame. createAdvSettings sets timing, power
 * and connectability, createIBeaconAdvertiseData packs the frame, and setAdvertisingMode switches
 * the mode that later settings use. The mode is a volatile static, so one thread can change it
 * while another builds settings; settings already built keep the mode they were built with.
 */
package com.velrero.ecardflow.ble;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Builds the settings and the data to advertise this device as an iBeacon.
 */
public class BleUtil {

    /**
     * Apple's company id, under which iBeacon frames are sent as manufacturer data.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * Read by createAdvSettings; volatile, so a change made on one thread is seen by the next
     * build on another.
     */
    private static volatile boolean lowLatency;

    /**
     * The system Bluetooth manager, or null when the device has none.
     */
    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Chooses the advertise mode of the settings that createAdvSettings builds from now on: true
     * for low latency while a beacon is being started, false for low power.
     */
    public static void setAdvertisingMode(boolean advertising) {
        lowLatency = advertising;
    }

    /**
     * @param connectable   whether centrals may connect while advertising
     * @param timeoutMillis how long to advertise, 0 for no limit (at most 180000)
     */
    public static AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        // Transmit power is always high; only the mode, the connectability and the timeout vary.
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(lowLatency ? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                        : AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(connectable)
                .setTimeout(timeoutMillis)
                .build();
    }

    /**
     * An iBeacon frame: Apple's manufacturer data 0x02 0x15, the 16 UUID bytes, major and minor
     * (2 bytes each, high byte first) and the measured power at 1 m.
     */
    public static AdvertiseData createIBeaconAdvertiseData(UUID proximityUuid, byte[] major, byte[] minor, byte txPower) {
        // The buffer is 2 prefix + 16 UUID + 2 major + 2 minor + 1 power = 23 bytes, so the puts
        // below fill it exactly.
        ByteBuffer payload = ByteBuffer.allocate(23);
        payload.put((byte) 0x02).put((byte) 0x15);
        // ByteBuffer is big-endian by default, so the UUID's high 64 bits come first, in the same
        // order as its written form.
        payload.putLong(proximityUuid.getMostSignificantBits());
        payload.putLong(proximityUuid.getLeastSignificantBits());
        // Only the first two bytes of major and minor are used; an array shorter than 2 makes put
        // throw IndexOutOfBoundsException.
        payload.put(major, 0, 2).put(minor, 0, 2).put(txPower);
        // Leaving out the device name and TX level keeps the packet within the 31-byte limit of a
        // legacy advertisement.
        return new AdvertiseData.Builder()
                .addManufacturerData(APPLE_COMPANY_ID, payload.array())
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
    }
}
