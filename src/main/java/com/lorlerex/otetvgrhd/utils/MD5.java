/*
 * Hashes strings with MD5 and returns the digest as lower-case hex text.
 */
package com.lorlerex.otetvgrhd.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits, e.g. "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(string.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask keeps one nibble and drops sign extension: byte 0xff shifts to -1, and
                // masking gives 15, written as 'f'.
                stringBuilder.append(Character.forDigit((b >> 4) & 0xf, 16));
                stringBuilder.append(Character.forDigit(b & 0xf, 16));
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm or the UTF-8 charset is unavailable.
        return null;
    }
}
