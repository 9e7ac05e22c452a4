/*
 * Hashes a string to the hex form of its MD5 digest.
 */
package com.tencent.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TCUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of info.
     */
    public static String getMD5Encryption(String info) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255, written as two digits, so byte -1 becomes "ff" and the
                // 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be thrown.
            throw new IllegalStateException(e);
        }
    }
}
