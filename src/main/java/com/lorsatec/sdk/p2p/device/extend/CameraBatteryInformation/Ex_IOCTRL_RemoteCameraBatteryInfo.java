/*
 * Decodes and encodes the battery reply. Byte 0 is the channel, byte 1 the capacity and byte 2 the
 * charge state, and each is read as an unsigned value from 0 to 255.
 */
package com.lorsatec.sdk.p2p.device.extend.CameraBatteryInformation;

import java.util.Arrays;

public class Ex_IOCTRL_RemoteCameraBatteryInfo {
    public final static int LEN_HEAD = 16;
    public final static int STATUS_CHARGING = 1;

    private int channel = 0;
    private int capacity = 0;
    private int chargeState = 0; // charging == 1

    public Ex_IOCTRL_RemoteCameraBatteryInfo(byte[] data) {
        setData(data);
    }

    public int getCapacity() {
        return capacity;
    }

    public int getChannel() {
        return channel;
    }

    public int  getChargeState(){
        return chargeState;
    }

    public byte[] getData() {
        byte[] data = new byte[LEN_HEAD];
        Arrays.fill(data,(byte)0x0);

        data[0] = (byte) channel;
        data[1] = (byte) capacity;
        // The fields are cast back to bytes, so getData on a parsed object reproduces the first
        // three input bytes and leaves the other 13 zero.
        data[2] = (byte) chargeState;
        return data;
    }


    public  boolean isCharging(){
        return chargeState == STATUS_CHARGING;
    }

    public boolean isLowBattery(){
        return getCapacity()>=0 && getCapacity()<=3;
    }

    /**
     * Needs at least 3 bytes; CameraBatteryInfoHelper checks for the 16-byte LEN_HEAD before
     * calling it.
     */
    public void setData(byte[] data){
        channel = data[0] & 0xFF;
        capacity = (data[1] & 0xFF);
        chargeState=data[2] & 0xFF;
    }

}
