package com.lorsatec.sdk.cloud;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;

/**
 * Asks the camera about its cloud storage: the plan's category with how many events it keeps and
 * whether it overwrites, and the plan's expiry date; and sets the first two.
 * <pre>
 * 0x0210 get parameter, 8 bytes 0      reply 0x0211: [0..31] category, [32..35] reserve events, [36] overwrite 0/1
 * 0x0212 set parameter, [0] reserve events, [1] overwrite       reply 0x0213: [0] 0 = done
 * 0x0214 get deadline, 8 bytes 0       reply 0x0215: [0..31] expiry date, e.g. "2026-12-31"
 * </pre>
 * Replies reach the listener on the P2P thread.
 */
public class CloudStorageHelper implements IRecvIOCtrlListener {

	public interface OnCloudStorageHelperListener {
		void getCloudLimitRESP(String expiry);

		void setCloudParmRESP();

		void getCloudParmRESP(String cloudCategory, int reserveEvent, boolean overwriteEnable);
	}

	public static final int IOTYPE_GET_CLOUD_PARAMETER_REQ = 0x0210;
	public static final int IOTYPE_GET_CLOUD_PARAMETER_RESP = 0x0211;
	public static final int IOTYPE_SET_CLOUD_PARAMETER_REQ = 0x0212;
	public static final int IOTYPE_SET_CLOUD_PARAMETER_RESP = 0x0213;
	public static final int IOTYPE_GET_CLOUD_DEADLINE_REQ = 0x0214;
	public static final int IOTYPE_GET_CLOUD_DEADLINE_RESP = 0x0215;

	private final P2PDev device;
	private final OnCloudStorageHelperListener listener;

	public CloudStorageHelper(P2PDev device, OnCloudStorageHelperListener listener) {
		this.device = device;
		this.listener = listener;
		device.regRecvIOCtrlListener(this);
	}

	public void sendIOCtrl_fetchCloudParameter() {
		device.sendIOCtrl_outer(IOTYPE_GET_CLOUD_PARAMETER_REQ, new byte[8], 8);
	}

	public void sendIOCtrl_fetchCloudDeadline() {
		device.sendIOCtrl_outer(IOTYPE_GET_CLOUD_DEADLINE_REQ, new byte[8], 8);
	}

	public void sendIOCtrl_setCloudParameter(byte reserveEvent, byte overwrite) {
		byte[] protocol = new byte[8];
		protocol[0] = reserveEvent;
		protocol[1] = overwrite;
		device.sendIOCtrl_outer(IOTYPE_SET_CLOUD_PARAMETER_REQ, protocol, protocol.length);
	}

	@Override
	public void onRecvIOCtrlData(int code, Object obj, byte[] data) {
		if (obj != device || data == null) {
			return;
		}
		switch (code) {
		case IOTYPE_GET_CLOUD_PARAMETER_RESP:
			if (data.length >= 37) {
				listener.getCloudParmRESP(Packet.byteArrayToString(data, 0, 32),
						Packet.byteArrayToInt_Little(data, 32), data[36] == 1);
			}
			break;
		case IOTYPE_SET_CLOUD_PARAMETER_RESP:
			listener.setCloudParmRESP();
			break;
		case IOTYPE_GET_CLOUD_DEADLINE_RESP:
			if (data.length >= 32) {
				listener.getCloudLimitRESP(Packet.byteArrayToString(data, 0, 32));
			}
			break;
		}
	}
}
