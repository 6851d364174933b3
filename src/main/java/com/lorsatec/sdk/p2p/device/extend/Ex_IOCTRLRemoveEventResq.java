/*
 * Holds the three counters of a single-event removal reply; the fields keep 0 until setData copies
 * them from a received buffer, and the getters then read them back.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Reply 109 to a single-event removal (16 bytes): [0..3] result (0 done), [4..7] files removed,
 * [8..11] folders removed, [12..15] 0.
 */
public class Ex_IOCTRLRemoveEventResq {
    public static final int LEN = 16;

    private int result;
    private int removedFiles;
    private int removedDirs;

    /**
     * Reads three little-endian ints at offset, offset+4 and offset+8, so it needs 12 bytes from
     * offset; bytes 12 to 15 are not read.
     */
    public void setData(byte[] data, int offset) {
        result = Packet.byteArrayToInt_Little(data, offset);
        removedFiles = Packet.byteArrayToInt_Little(data, offset + 4);
        removedDirs = Packet.byteArrayToInt_Little(data, offset + 8);
    }

    public int getResult() { return result; }

    public int getRemovedFiles() { return removedFiles; }

    public int getRemovedDirs() { return removedDirs; }
}
