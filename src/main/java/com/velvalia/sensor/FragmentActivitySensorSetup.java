package com.velvalia.sensor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.EX_IOCTRL_PTAction;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the sensor pages of one camera ("m_curIndex" in ActivityMain.deviceList) and carries out
 * their actions on the camera. The sensor list comes from reply 181; a sensor is added, saved or
 * deleted by sending its 32-byte record (SensorInfo.getAddDevicesSetByte) as request 182, and
 * pairing is over when the next list shows the new sensor enabled.
 */
public class FragmentActivitySensorSetup extends FragmentActivity implements SensorSetupActionListener,
		IRecvIOCtrlListener {
	static final int IOCTRL_TYPE_GET_RF_DEVICE_LIST_RESP = 181;
	static final int IOCTRL_TYPE_SET_RF_DEVICE_REQ = 182;
	static final int IOCTRL_TYPE_DISCONNECT = 5006;
	/** Entries 0 to 2 of the stored-position list are PTZ preset points; sensors start at 3. */
	static final int FIRST_SENSOR_INDEX = 3;
	private static final int PAIRING_POLL_MS = 2000;
	private static final int PAN_SPEED = 2;

	public static P2PDev camera = null;
	public static SensorInfo currentSensor = null;
	/** The sensors of the camera. One list object for the whole run, so pages keep it. */
	public static List<SensorInfo> sensorInfoList = new ArrayList<>();
	public static List<SensorInfo> sensorList = sensorInfoList;

	private final Ex_IOCTRLSensorSetup sensorSetup = new Ex_IOCTRLSensorSetup();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private EX_IOCTRL_PTAction ptAction;
	private Fragment shownPage = null;
	private boolean pairing = false;
	private boolean locateAfterPairing = false;
	private boolean smartvestMode = false;

	private final Runnable pairingPoll = new Runnable() {
		@Override
		public void run() {
			if (pairing) {
				camera.sendIOCtrl_fetchSensorList();
				handler.postDelayed(this, PAIRING_POLL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No page is restored (the select and add pages take their data in their constructors):
		// the screen starts again at the camera's list.
		super.onCreate(null);
		int index = getIntent().getIntExtra("m_curIndex", -1);
		if (index < 0 || index >= ActivityMain.deviceList.size()) {
			finish();
			return;
		}
		camera = ActivityMain.deviceList.get(index);
		setContentView(R.layout.screens_sensor_setup);
		findViewById(R.id.sensorSetupBack).setOnClickListener(v -> onBackPressed());
		ptAction = new EX_IOCTRL_PTAction(camera);
		sensorInfoList.clear();
		camera.regRecvIOCtrlListener(this);
		showPage(new SensorListFragment());
		camera.sendIOCtrl_fetchSensorList();
	}

	@Override
	protected void onDestroy() {
		pairing = false;
		handler.removeCallbacksAndMessages(null);
		if (camera != null) {
			if (shownPage instanceof PanControlFragment) {
				camera.stopAV();
			}
			camera.unregRecvIOCtrlListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Any page but the list goes back to the list; the list closes the screen.
		if (shownPage instanceof SensorListFragment) {
			super.onBackPressed();
		} else {
			showSensorList();
		}
	}

	@Override
	public void onRecvIOCtrlData(int code, Object obj, byte[] data) {
		if (code == IOCTRL_TYPE_GET_RF_DEVICE_LIST_RESP && data != null) {
			handler.post(() -> updateSensorList(data));
		} else if (code == IOCTRL_TYPE_DISCONNECT) {
			handler.post(this::finish);
		}
	}

	@Override
	public void onSensorSetupAction(Bundle message) {
		onAction(message);
	}

	@Override
	public void onAction(Bundle message) {
		switch (message.getInt("action")) {
			case 1: // add: choose the type
				showPage(new SensorSelectFragment(sensorSetup, camera.getParam().getSupportedSensorManager()));
				break;
			case 2: { // type chosen: name the new sensor
				byte type = message.getByte("sensorType");
				currentSensor = new SensorInfo(type == SensorInfo.TYPE_DOORCHIME);
				currentSensor.mType = type;
				currentSensor.mIndex = nextFreeIndex();
				SensorAddFragment page = new SensorAddFragment(sensorSetup);
				Bundle arguments = new Bundle();
				arguments.putByte("sensorType", type);
				page.setArguments(arguments);
				showPage(page);
				break;
			}
			case 3: // named: pair it
				currentSensor.mSensorName = message.getString("sensorName", "");
				locateAfterPairing = message.getBoolean("locateSensor");
				smartvestMode = message.getBoolean("SMARTVEST_MODE");
				showPage(new PairingFragment());
				startPairing();
				break;
			case 4: // list row: edit that sensor
				currentSensor = sensorInfoList.get(message.getInt("listIndex"));
				showPage(new SensorEditFragment());
				break;
			case 5:
				showPage(new PanControlFragment());
				break;
			case 6: // delete
				sendSensor(false, message.getBoolean("SMARTVEST_MODE"));
				showSensorList();
				break;
			case 7: // save the edited sensor
				sendSensor(true, message.getBoolean("SMARTVEST_MODE"));
				showSensorList();
				break;
			case 8: // pair again after a timeout
				startPairing();
				break;
			case 9:
				ptAction.sendIOCtrl_PTAction(2, PAN_SPEED); // up
				break;
			case 10:
				ptAction.sendIOCtrl_PTAction(1, PAN_SPEED); // down
				break;
			case 11:
				ptAction.sendIOCtrl_PTAction(4, PAN_SPEED); // left
				break;
			case 12:
				ptAction.sendIOCtrl_PTAction(3, PAN_SPEED); // right
				break;
			case 13: // back to the calibrated home position
				ptAction.sendIOCtrl_PTAction(16, 0);
				break;
			case 14: // store the view as the sensor's position
				ptAction.sendIOCtrl_PTAction(13, currentSensor.mIndex);
				showSensorList();
				break;
			case 16: // no more sensors of this type
				showSensorList();
				break;
		}
	}

	private void startPairing() {
		sendSensor(true, smartvestMode);
		pairing = true;
		handler.removeCallbacks(pairingPoll);
		handler.postDelayed(pairingPoll, PAIRING_POLL_MS);
	}

	private void sendSensor(boolean enable, boolean triggerSupported) {
		byte[] record = currentSensor.getAddDevicesSetByte(enable, triggerSupported);
		camera.sendIOCtrl_outer(IOCTRL_TYPE_SET_RF_DEVICE_REQ, record, record.length);
	}

	/** The lowest sensor index that no enabled sensor holds. */
	private int nextFreeIndex() {
		int index = FIRST_SENSOR_INDEX;
		boolean used = true;
		while (used) {
			used = false;
			for (SensorInfo info : sensorInfoList) {
				if (info.mIndex == index && info.isEnable()) {
					used = true;
					index++;
					break;
				}
			}
		}
		return index;
	}

	private void updateSensorList(byte[] data) {
		sensorInfoList.clear();
		for (SensorInfo info : sensorSetup.getStoredPositionList(data)) {
			if (info.mIndex >= FIRST_SENSOR_INDEX) {
				sensorInfoList.add(info);
			}
		}
		if (pairing) {
			for (SensorInfo info : sensorInfoList) {
				if (info.mIndex == currentSensor.mIndex && info.mType == currentSensor.mType && info.isEnable()) {
					pairing = false;
					handler.removeCallbacks(pairingPoll);
					currentSensor = info;
					if (locateAfterPairing) {
						showPage(new PanControlFragment());
					} else {
						showPage(new SensorListFragment());
					}
					break;
				}
			}
		} else if (shownPage instanceof SensorListFragment) {
			showPage(new SensorListFragment());
		}
	}

	private void showSensorList() {
		pairing = false;
		handler.removeCallbacks(pairingPoll);
		showPage(new SensorListFragment());
		camera.sendIOCtrl_fetchSensorList();
	}

	private void showPage(Fragment page) {
		// The pan page shows the camera's live picture while it is turned; other pages need no stream.
		if (shownPage instanceof PanControlFragment) {
			camera.stopAV();
		}
		shownPage = page;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.sensorSetupContainer, page)
				.commitAllowingStateLoss();
		if (page instanceof PanControlFragment) {
			camera.startAV(1, 0, (byte) 0, 0, 0, false);
		}
	}
}
