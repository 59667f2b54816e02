/*
 * Static methods that return what android.util.Base64 returns for the same arguments.
 */
package com.nornevik.lib.util;

// Hands on to android.util.Base64 and adds decode(String) with the DEFAULT flag.
public class Base64 {

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }

    public static byte[] decode(String str) {
        // With DEFAULT, input that is not valid Base64 makes the platform decoder throw
        // IllegalArgumentException.
        return decode(str, android.util.Base64.DEFAULT);
    }
}
