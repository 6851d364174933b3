/*
 * Holds one sub-camera's settings as exchanged in 256-byte parameter messages. The constructor
 * decodes a reply and the setters change single fields. getData then encodes the fields into a
 * fresh 256-byte array, so a parsed object can be edited and sent back as a set-parameter command.
 */
package com.lorsatec.sdk.p2p.device.extend.hubcamera;

import com.lorsatec.sdk.general.Packet;

import java.util.Arrays;

public class Ex_IOCTRLRemoteCameraParameters {
    public final static int LEN_HEAD = 256;
    private byte channel;
    private byte result;

    private byte resolutionIndex;
    private byte envMode;
    private byte pirMode;
    private byte pirSensitivityDay;
    private byte doorbellSwitch;
    private byte ledLevel;
    private String name = "";

    public Ex_IOCTRLRemoteCameraParameters(byte[] data) {
        // A null array throws a NullPointerException here. A short array leaves every field at
        // zero and the name empty.
        if (data.length<LEN_HEAD)
            return;
        int offset =0;
        channel = data[offset++];
        result =  data[offset++];
        resolutionIndex = data[offset++];
        envMode =  data[offset++];
        pirMode =  data[offset++];
        pirSensitivityDay =  data[offset++];
        doorbellSwitch=  data[offset++];
        ledLevel=  data[offset++];
        // Bytes 0 to 7 hold the channel, result, resolution index, environment mode, PIR mode,
        // daytime PIR sensitivity, doorbell switch and LED level. The name takes the 32 bytes
        // starting at 8.
        name = Packet.byteArrayToString(data, offset,32);
    }

    private void setName(byte[] data, String notifyName)
    {
        int offset = 8;
        byte buffer[] = notifyName.getBytes();
        // Copies at most 32 bytes of the name to offset 8, so a longer name is cut. The bytes
        // after the name stay zero from the earlier fill.
        System.arraycopy(buffer,0,data,offset,Math.min(buffer.length, 32));
    }

    public boolean doorBellSwitchEnabled(){
        return doorbellSwitch == 1;
    }
    public int getChannel() {
        return channel & 0XFF;
    }

    public byte[] getData() {
        byte[] data = new byte[LEN_HEAD];
        Arrays.fill(data, (byte) 0x0);
        int offset =0;
        data[offset++] = channel;
        // The result byte is written back exactly as it was received.
        data[offset++] = result;
        data[offset++] = resolutionIndex;
        data[offset++] = envMode;
        data[offset++] =pirMode;
        data[offset++] =pirSensitivityDay;
        data[offset++] =doorbellSwitch;
        data[offset++] =ledLevel;
        setName(data, name);

        return data;
    }


    public int getEnvironmentMode(){
        return envMode&0XFF;
    }

    public int getLedLevel(){
        return ledLevel&0XFF;
    }

    public String getName() {
        return name;
    }

    public int getPirMode() {
        return pirMode&0XFF;
    }

    public int getPirSensitivityDay() {
        return pirSensitivityDay&0XFF;
    }

    public int getResolutionIndex(){
        return resolutionIndex&0XFF;
    }

    /**
     * Only a result byte of exactly 1 counts as success.
     */
    public boolean getResultSuccess() {
        return result == 1;
    }

    /**
     * Setters keep only the low 8 bits; for example, setLedLevel(300) stores 44, which getLedLevel
     * then returns.
     */
    public void setChannel(int i) {
        channel = (byte)i;
    }

    public void setDoorbellSwitchEnabled(boolean enabled) {
        doorbellSwitch = (byte)(enabled?1:0);
    }

    public void setEnvironmentMode(int i) {
        envMode = (byte)i;
    }

    public void setLedLevel(int i) {
        ledLevel = (byte)i;
    }

    public void setPirMode(int i) {
        pirMode = (byte)i;
    }

    public void setPirSensitivityDay(int i) {
        pirSensitivityDay = (byte)i;
    }

    public void setResolutionIndex(int i) {
        resolutionIndex = (byte)i;
    }

    public void setName(String str) {
        name = str;
    }
}
