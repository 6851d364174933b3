package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Reply 8 to playback and download control (12 bytes): [0..3] command, [4..7] file packets (the
 * packet total of a download), [8..11] percentage done. Commands: 1 paused, 2 resumed, 4 end, 15
 * download progress, 16 download start, 19 download cancelled, 20 download done, 240 void file,
 * 241 connection full, 255 unknown error.
 */
public class Ex_IOCTRLPlayRecordResp {
    public static final int LEN = 12;

    private final int cmd;
    private final int filePacket;
    private final int percentage;

    public Ex_IOCTRLPlayRecordResp(byte[] data, int offset) {
        cmd = Packet.byteArrayToInt_Little(data, offset);
        filePacket = Packet.byteArrayToInt_Little(data, offset + 4);
        percentage = Packet.byteArrayToInt_Little(data, offset + 8);
    }

    public int getCmd() { return cmd; }

    public int getFilePacket() { return filePacket; }

    public int getPercentage() { return percentage; }
}
