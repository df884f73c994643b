package kd.pmgt.pmbs.common.utils.poi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for Excel files written and read with Apache POI.
 */
public class POIHelper {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * A stable hash of a list of column keys, written into an import template so that a file built from another key
     * list can be told apart: the MD5 of the keys (each preceded by its length, a null key as an empty one), as 32
     * lower-case hex digits. The same keys in the same order always give the same text; a null array hashes as an
     * empty one.
     */
    public static String stringArrayToHash(String[] keys) {
        StringBuilder joined = new StringBuilder();
        if (keys != null) {
            for (String key : keys) {
                String text = key == null ? "" : key;
                // The length prefix keeps apart key lists that join to the same text: ["ab", "c"]
                // gives "2:ab;1:c;" and ["a", "bc"] gives "1:a;2:bc;".
                joined.append(text.length()).append(':').append(text).append(';');
            }
        }
        try {
            // A fixed UTF-8 encoding keeps the hash independent of the platform's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask drops the sign extension of negative bytes: byte 0xA7 gives 'a' then
                // '7'.
                hex[i * 2] = HEX[(digest[i] >> 4) & 0xF];
                hex[i * 2 + 1] = HEX[digest[i] & 0xF];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
