/*
 * Wraps one device's hub-camera helper and battery helper for a sub-camera settings screen. The
 * constructor builds both helpers as anonymous subclasses that forward parameter responses and
 * battery percentages to this class's abstract callbacks, then asks for the camera list and the
 * battery info of the given channel. Each update method fetches the hub helper's parameter object
 * for a channel, changes one field and sends the whole object back through setSubCameraParameters.
 * Small lookups translate between UI selection positions and device values (resolution index, LED
 * level), and finishHelper ends both helpers.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.util.Log;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.CameraBatteryInformation.CameraBatteryInfoHelper;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMultiDeviceGetNewFwInfo;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.HubCameraHelper;

import java.util.List;

public abstract class SettingAdvancedHelper_SubCamera {
	private P2PDev m_curCamera;
	private Context mContext;
	private String TAG = SettingAdvancedHelper_SubCamera.class.getSimpleName();
	
	private HubCameraHelper mHubCameraHelper = null;
	private CameraBatteryInfoHelper mCameraBatteryInfoHelper = null;
	private int mBatteryCapacity = 0;
	// resolution indices offered for selection, in selection order
	private byte[] mVideoQualityList = {2, 4, 5, 6};
	
	/**
	 * Receives each sub-camera parameter response forwarded from the hub helper's
	 * getSubCameraParametersResponse.
	 */
	public abstract void HubCamera_getSubCameraParametersResponse(Ex_IOCTRLRemoteCameraParameters cameraParameter);
	/**
	 * Receives only the percentage from updateBatteryLevel; the channel and charging flag are
	 * dropped.
	 */
	public abstract void HubCamera_getBatteryCapacity(int batteryCapacity);
	
	
	public SettingAdvancedHelper_SubCamera(Context context, P2PDev curCamera, int channel) {
		m_curCamera = curCamera;
		mContext = context;
		
		// Each helper must be created by its setCallback_ method before the request that follows
		// it, since both fields start out null.
		setCallback_HubCameraHelper();
		mHubCameraHelper.getHubCameraList();
		
		setCallback_CameraBatteryHelper();
		mCameraBatteryInfoHelper.getRemoteCameraBatteryInfo(channel);
	}

	private void setCallback_CameraBatteryHelper() {
		mCameraBatteryInfoHelper = new CameraBatteryInfoHelper(mContext, m_curCamera) {
					
			@Override
			public void updateBatteryLevel(int channel, boolean is_charging, int batteryPercentage) {
				Log.d(TAG, "updateBatteryLevel: mBatteryCapacity = " + batteryPercentage);
				HubCamera_getBatteryCapacity(batteryPercentage);
			}
		};
	}
	
	private void setCallback_HubCameraHelper() {
		Log.d(TAG, "setCallback_HubCameraHelper: this = " + this.hashCode());
		mHubCameraHelper = new HubCameraHelper(m_curCamera) {
			
			@Override
			public void getSubCameraParametersResponse(Ex_IOCTRLRemoteCameraParameters cameraParameter) {
				HubCamera_getSubCameraParametersResponse(cameraParameter);
				
			}
			
			
			
			@Override
			public void getSubCameraNewFirmwareInfo(Ex_IOCTRLMultiDeviceGetNewFwInfo getNewFwInfo) {
				
				
				
			}
			
			@Override
			public void getSubCameraDataResponse(
					List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> mMultiDeviceInfoList) {
				
				
			}
		};
	}
	
	public void finishHelper() {
		mHubCameraHelper.finishHelper();
		mCameraBatteryInfoHelper.finishHelper();
	}
	
	public String getFWVersion(int channel) {
		return mHubCameraHelper.getCameraDeviceInfo(channel).getFwVersion();
	}
	
	public int getRemoteCameraCount() {
		Log.d(TAG, "getRemoteCameraCount: ");
		return mHubCameraHelper.getRemoteCameraCount();
	}
	
	public void getSubCameraParameters(int channel) {
		Log.d(TAG, "getSubCameraParameters: channel = " + channel);
		mHubCameraHelper.getSubCameraParameters(channel);
	}
	
	/**
	 * Maps a UI selection position to a resolution index in mVideoQualityList: selection 1 gives
	 * 4, while -1 or 4 (out of range) give -1.
	 */
	public int getVideoQualityIndex(int selection) {
		int qualityIndex = -1;
		if ((selection<0) || (selection>=mVideoQualityList.length))
			return qualityIndex;
		
		qualityIndex = mVideoQualityList[selection];
		return qualityIndex;
	}
	
	/**
	 * Inverse of getVideoQualityIndex by linear search: index 5 gives selection 2, and an index
	 * not in the list, such as 3, gives -1.
	 */
	public int getVideoQualitySelection(byte quailityIndex) {
		int selection = -1;
		
		for (int i=0; i<mVideoQualityList.length; i++) {
			if (quailityIndex == mVideoQualityList[i]) {
				selection = i;
				break;
			}
		}
		
		return selection;
	}
	
	public String getWIFIVersion(int channel) {
		return mHubCameraHelper.getCameraDeviceInfo(channel).getMcuVersion();
	}
	
	/**
	 * A non-negative result from the hub helper counts as success and finishes the hub helper
	 * here, while the battery helper stays active until finishHelper.
	 */
	public int removeSubCamera(int channel) {
		Log.d(TAG, "removeSubCamera: channel = " + channel);
		int ret = mHubCameraHelper.removeSubCamera(channel);
		if (ret >= 0)
			mHubCameraHelper.finishHelper();
		return ret;
	}
	
	/**
	 * Sends only when the hub helper has a parameter object for the channel and the name differs;
	 * name must be non-null, since equals is called on it.
	 */
	public void updateCameraName(int channel, String name) {
		Ex_IOCTRLRemoteCameraParameters cameraParameter = mHubCameraHelper.getCameraParameter(channel);
		if (cameraParameter == null)
			return;
		Log.d(TAG, "updateCameraName: new name = " + name + "\n" + "  old name = " + cameraParameter.getName());
		
		if (name.equals(cameraParameter.getName()))
			return;
		
		if (cameraParameter != null) {
			cameraParameter.setName(name);
			mHubCameraHelper.setSubCameraParameters(cameraParameter);
		}
	}
	
	public void updateEnvironment(int channel, int position) {
		Log.d(TAG, "updateEnvironment: channel = "+ channel + "  position = " + position);
		Ex_IOCTRLRemoteCameraParameters cameraParameter = mHubCameraHelper.getCameraParameter(channel);
		
		if (cameraParameter != null) {
			// Writes back only when the environment mode actually changes.
			if (cameraParameter.getEnvironmentMode() != position) {
				cameraParameter.setEnvironmentMode(position);
				mHubCameraHelper.setSubCameraParameters(cameraParameter);
			}
		}
	}
	
	/**
	 * Unlike updateEnvironment, this sends the parameters even when the LED level is unchanged.
	 */
	public void updateLedAdjustment(int channel, int position) {
		Log.d(TAG, "updateLedAdjustment: channel = " + channel + "  position = " + position);
		Ex_IOCTRLRemoteCameraParameters cameraParameter = mHubCameraHelper.getCameraParameter(channel);
		if (cameraParameter != null) {
			int level = getLedAdjustmentLevel(position);
			Log.d(TAG, "***updateLedAdjustment: level = " + level);
			cameraParameter.setLedLevel(getLedAdjustmentLevel(position));
			mHubCameraHelper.setSubCameraParameters(cameraParameter);
		}
	}
	
	/**
	 * Positions 0, 1 and 2 map to levels 20, 50 and 100; any other position falls back to 50.
	 */
	private int getLedAdjustmentLevel(int position) {
		int adjustment;
		switch (position) {
		case 0:
			adjustment = 20;
			break;
		
		case 1:
			adjustment = 50;
			break;
		
		case 2:
			adjustment = 100;
			break;
		
		default:
			adjustment = 50;
			break;
		}
		
		return adjustment;
	}
	
	/**
	 * Buckets a device LED level back into a position: 35 gives 1, 80 gives 2, and a level above
	 * 100 keeps the initial 0.
	 */
	public int getLedAdjustmentPosition(int ledLevel) {
		int position = 0;
		if (ledLevel <= 20)
			position = 0;
		else if (ledLevel <= 50)
			position = 1;
		else if (ledLevel <= 100)
			position = 2;
		
		return position;
	}
	
	public void updatePirSensitivy(int channel, int sensitivityDayLevel) {
		Log.d(TAG, "updatePirSensitivity: channel = " + channel + "  sensitivityDayLevel = " + sensitivityDayLevel);
		// The level is passed through unconverted and does not go through getCameraParameter like
		// the other updates.
		mHubCameraHelper.updatePirSensitivity(channel, sensitivityDayLevel);
		
	}
	
	public void updateVideoQuality(int channel, int position) {
		Log.d(TAG, "updateVideoQuality: channel = " + channel + "  position = " + position);
		Ex_IOCTRLRemoteCameraParameters cameraParameter = mHubCameraHelper.getCameraParameter(channel);
		int qualityIndex = getVideoQualityIndex(position);
		Log.d(TAG, "***updateVideoQuality: qualityIndex = " + qualityIndex);
		// Position 1 resolves to index 4 and is written; an out-of-range position yields -1 and
		// nothing is sent.
		if ((cameraParameter != null) && (qualityIndex >= 0)) {
			cameraParameter.setResolutionIndex(qualityIndex);
			mHubCameraHelper.setSubCameraParameters(cameraParameter);
		}
	}
}
