package com.lorsatec.sdk.p2p.device.extend;

/**
 * One device found by the LAN search: its DID and the address it answered from.
 */
public class SearchLAN_Result {
    private final String devId;
    private final String ip;

    public SearchLAN_Result(byte[] did, String ip) {
        // The DID field of the reply is NUL-padded.
        this.devId = new String(did).replace("\0", "").trim();
        this.ip = ip;
    }

    public String getDevId() { return devId; }
}
