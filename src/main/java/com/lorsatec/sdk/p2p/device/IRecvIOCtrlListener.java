package com.lorsatec.sdk.p2p.device;

/**
 * IOCTRL replies of a P2PDev, called on the P2P library's thread. obj is the reporting P2PDev;
 * data may be null.
 */
public interface IRecvIOCtrlListener {

    void onRecvIOCtrlData(int code, Object obj, byte[] data);
}
