package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

/**
 * Arm state and siren setting. Requests: GET_REQ 188 (8 zero bytes) and SET_REQ 186 (40 bytes:
 * [0] arm, [1] siren duration position, [2] siren volume position, [3..7] 0, [8..39] admin
 * password). Both replies, 189 to a get and 187 to a set, carry 8 bytes: [0] arm (1 armed), [1]
 * siren duration position, [2] siren volume position, [3] 1 when the admin password was accepted.
 */
public class Ex_IOCTRL_ArmSetting {
    public static final int SET_REQ = 186;
    public static final int GET_REQ = 188;

    private P2PDev mDevice;
    private boolean arm;
    private int sirenDuringPosition;
    private int sirenVolumePosition;
    private boolean authorized;
    private String adminPassword = "";

    public Ex_IOCTRL_ArmSetting() {
    }

    public Ex_IOCTRL_ArmSetting(P2PDev device) {
        mDevice = device;
    }

    public void getArmSettingStatus() {
        mDevice.sendIOCtrl_outer(GET_REQ, new byte[8], 8);
    }

    /**
     * Sends the new arm state with the admin password; the reply 187 tells whether the password
     * was accepted.
     */
    public int setArmSetting(boolean arm, String adminPassword) {
        this.adminPassword = adminPassword == null ? "" : adminPassword;
        return send(arm, sirenDuringPosition, sirenVolumePosition);
    }

    /**
     * Sends the siren positions with the arm state and admin password last used.
     */
    public void setSirenSetting(int duringPosition, int volumePosition) {
        send(arm, duringPosition, volumePosition);
    }

    private int send(boolean arm, int during, int volume) {
        byte[] data = new byte[40];
        data[0] = (byte) (arm ? 1 : 0);
        data[1] = (byte) during;
        data[2] = (byte) volume;
        byte[] pw = adminPassword.getBytes();
        System.arraycopy(pw, 0, data, 8, Math.min(pw.length, 32));
        return mDevice.sendIOCtrl_outer(SET_REQ, data, data.length);
    }

    /**
     * Reads a 187 or 189 reply; a short or missing reply leaves the state as it was.
     */
    public void setData(byte[] data) {
        if (data == null || data.length < 4) return;
        arm = data[0] == 1;
        sirenDuringPosition = data[1] & 0xFF;
        sirenVolumePosition = data[2] & 0xFF;
        authorized = data[3] == 1;
    }

    public boolean isArmEnable() { return arm; }

    public boolean isAuthorized() { return authorized; }

    public int getSirenDuringPosition() { return sirenDuringPosition; }

    public int getSirenVolumePosition() { return sirenVolumePosition; }
}
