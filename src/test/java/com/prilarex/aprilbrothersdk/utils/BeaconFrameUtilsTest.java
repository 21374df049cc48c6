/*
 * Robolectric tests of the static beacon-frame helpers. They read a frame's type, UUID and URL
 * from raw advertisement bytes and build ATU and URL frames, with the expected byte arrays written
 * out in full.
 */
package com.prilarex.aprilbrothersdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BeaconFrameUtilsTest {

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void readsAnIBeaconFramesTypeAndUuid() {
        byte[] frame = new byte[30];
        System.arraycopy(bytes(0x4c, 0x00, 0x02, 0x15), 0, frame, 5, 4);
        // The 16 UUID bytes start at index 13, after the marker bytes at 5 to 8 and four zero
        // bytes. The expected string is their lowercase hex with no dashes.
        for (int i = 0; i < 16; i++)
            frame[13 + i] = (byte) (0xA0 + i);
        assertEquals("iBeacon", BeaconFrameUtils.getFrameType(frame));
        assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", BeaconFrameUtils.toUuidString(frame));
    }

    @Test
    public void readsAnEddystoneUrlFrame() {
        byte[] frame = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xAA, 0xFE, 10, 0x16, 0xAA, 0xFE, 0x10, 0xEB, 0x01, 'a', 'b', 'c', 0x07);
        assertEquals("url", BeaconFrameUtils.getFrameType(frame));
        assertEquals("https://www.abc.com", BeaconFrameUtils.decodeUrl(frame));
        // Only byte 11 changes, so the type is read from it: 0x10 gives url and 0x00 gives uid.
        frame[11] = 0x00;
        assertEquals("uid", BeaconFrameUtils.getFrameType(frame));
    }

    @Test
    public void buildsAtuAndUrlFramesShorteningOnlyALiteralDotCom() {
        assertArrayEquals(bytes('A', 'T', 'U', 1, 'a', 'b', 'c', 0x07), BeaconFrameUtils.buildAtuPayload("abc.com", (byte) 1));
        // The 9 counts the bytes after it: the 2, seven letters and 0x07. Only the final ".com" is
        // shortened, not the "com" inside "telecom".
        assertArrayEquals(bytes(0x0a, 9, 2, 't', 'e', 'l', 'e', 'c', 'o', 'm', 0x07), BeaconFrameUtils.buildUrlFrame("telecom.com", (byte) 2));
        assertNull(BeaconFrameUtils.buildUrlFrame("a-very-long-name.org", (byte) 2));
    }
}
