package com.lorsatec.sdk.general;

/**
 * Byte helpers for the IOCTRL structures. "_Little" methods read and write little-endian values,
 * the byte order of every IOCTRL payload.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] data) {
        return byteArrayToInt_Little(data, 0);
    }

    public static int byteArrayToInt_Little(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public static short byteArrayToShort_Little(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
    }

    public static byte[] shortToByteArray_Little(short value) {
        return new byte[] { (byte) value, (byte) (value >>> 8) };
    }

    /**
     * Reads at most len bytes from offset and stops at the first NUL, so a NUL-padded field gives
     * its text alone.
     */
    public static String byteArrayToString(byte[] data, int offset, int len) {
        int end = offset;
        int max = Math.min(data.length, offset + len);
        while (end < max && data[end] != 0) end++;
        return new String(data, offset, end - offset);
    }

    /**
     * A version packed one number per byte, most significant byte first: 0x01020304 gives
     * "1.2.3.4".
     */
    public static String getVersion_big(int version) {
        return ((version >>> 24) & 0xFF) + "." + ((version >>> 16) & 0xFF) + "."
                + ((version >>> 8) & 0xFF) + "." + (version & 0xFF);
    }

    /**
     * Hex of the bytes from offset to the end, two digits per byte.
     */
    public static String byteArrayToHex(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < data.length; i++) sb.append(String.format("%02X", data[i] & 0xFF));
        return sb.toString();
    }

    /**
     * Byte count as text, e.g. 1536 gives "1.5 kB" in SI units (si) and "1.5 KiB" in binary units.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
