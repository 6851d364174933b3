package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.P2PDev;

/**
 * Pan/tilt commands. PT_REQ 1000 (8 bytes): [0] action (1 down, 2 up, 3 right, 4 left as the
 * finger moved; 12 go to preset, 13 store preset, 16 calibrate), [1] speed or preset number, [2]
 * 1 for the command set of cameras without advanced PTZ. CENTER_REQ 1002 (8 bytes): [0..1] x and
 * [2..3] y of the point to centre, in thousandths of the picture. A moving camera answers 9 with
 * [0] the direction.
 */
public class EX_IOCTRL_PTAction {
    public static final int PT_REQ = 1000;
    public static final int CENTER_REQ = 1002;

    private final P2PDev mDevice;

    public EX_IOCTRL_PTAction(P2PDev device) {
        mDevice = device;
    }

    public int sendIOCtrl_PTAction(int action, int param) {
        return send(action, param, 0);
    }

    public int sendIOCtrl_PTAction_new(int action, int param) {
        return send(action, param, 1);
    }

    private int send(int action, int param, int commandSet) {
        byte[] data = new byte[8];
        data[0] = (byte) action;
        data[1] = (byte) param;
        data[2] = (byte) commandSet;
        return mDevice.sendIOCtrl_outer(PT_REQ, data, data.length);
    }

    public int LongClickToCenter(float x, float y, float width, float height) {
        if (width <= 0 || height <= 0) return -1;
        byte[] data = new byte[8];
        System.arraycopy(Packet.shortToByteArray_Little((short) (x * 1000 / width)), 0, data, 0, 2);
        System.arraycopy(Packet.shortToByteArray_Little((short) (y * 1000 / height)), 0, data, 2, 2);
        return mDevice.sendIOCtrl_outer(CENTER_REQ, data, data.length);
    }
}
