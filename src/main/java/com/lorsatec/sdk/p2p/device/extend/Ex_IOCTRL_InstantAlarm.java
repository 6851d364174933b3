package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The instant alarm (siren on demand). Reply 214 to a status request carries [0] 1 when the alarm
 * sounds. Event notification 12 (16 bytes): [0..3] camera index, [4..7] event type (176 a hub
 * camera status change), [8] 1 when the event is an instant-alarm change, [9] 1 when it sounds.
 * setStart and setStop give the 8-byte payload for P2PDev.sendIOCtrl_InstantAlarm ([0] 1 start,
 * 0 stop).
 */
public class Ex_IOCTRL_InstantAlarm {
    private boolean activated;
    private boolean alarming;
    private int eventType;
    private int camIndex;

    public void setData(byte[] data) {
        if (data != null && data.length > 0) alarming = data[0] == 1;
    }

    public void setData_BeNotified(byte[] data) {
        if (data == null || data.length < 10) return;
        camIndex = Packet.byteArrayToInt_Little(data, 0);
        eventType = Packet.byteArrayToInt_Little(data, 4);
        activated = data[8] == 1;
        alarming = data[9] == 1;
    }

    public byte[] setStart() {
        return new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 };
    }

    public byte[] setStop() {
        return new byte[8];
    }

    public boolean isActivated() { return activated; }

    public boolean isAlarming() { return alarming; }

    public int getEventType() { return eventType; }

    public int getCamIndex() { return camIndex; }
}
