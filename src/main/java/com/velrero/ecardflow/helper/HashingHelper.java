/*
 * Turns text or raw bytes into an MD5 digest written in hex. The String form encodes as UTF-8 and
 * hands the bytes to the byte[] form; a null String throws NullPointerException at getBytes.
 */
package com.velrero.ecardflow.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public class HashingHelper {

    /**
     * MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has MD5.
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest.digest(data)) {
            // & 0xff widens the signed byte to 0..255, so -1 prints as ff; two digits for each of
            // the 16 digest bytes give the 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
