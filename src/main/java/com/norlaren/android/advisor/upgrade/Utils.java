/*
 * Converts a long to and from eight little-endian bytes, and reads the current time in
 * milliseconds.
 */
package com.norlaren.android.advisor.upgrade;

import java.util.Calendar;
import java.util.TimeZone;

public class Utils {
    private Utils() {}

    public static long byteArrayToLong(byte[] b) {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            // Byte i fills bits 8i to 8i+7. The 0xFF mask stops sign extension, so byte 0xFF adds
            // 255, not -1.
            result |= (((long)b[i])&0xFF) << 8*i;
        }
        return result;
    }

    public static void longToByteArray(long l, byte[] b) {
        for (int i = 0; i < 8; i++) {
            b[i] = (byte)((l >> 8*i) & 0xFF);
        }
    }

    public static long nowUtc() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTime().getTime();
    }
}
