/*
 * Builds a dotted version string from bytes, reading them last to first as unsigned values; for
 * example {3, 2, 1} gives "1.2.3", and an empty array gives "".
 */
package com.lorsatec.sdk.until;

public class P2PDataHelper {
    public static String getFirmwareVersion(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (int length = bArr.length - 1; length >= 0; length--) {
            int i = bArr[length] & 255;
            if (length >= 1) {
                sb.append(i);
                sb.append(".");
            } else {
                sb.append(i);
            }
        }
        return sb.toString();
    }
}
