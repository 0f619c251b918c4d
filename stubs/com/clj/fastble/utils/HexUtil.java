// Small working replacement for FastBle's HexUtil: bytes as lower-case hex digits, no separators.
package com.clj.fastble.utils;

public final class HexUtil {
    public static String encodeHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
        }
        return sb.toString();
    }
}
