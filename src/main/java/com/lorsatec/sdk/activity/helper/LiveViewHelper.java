/*
 * Connects a live-view screen to one camera's arm/disarm control, battery query and saved
 * auto-login settings. The constructor builds a single Ex_IOCTRL_ArmSetting for the camera, and
 * the status, data, arm and authorization methods all go through that same object. Battery
 * readings come back through a callback and reach the Context only if it implements
 * OnLiveViewHelperListener. finish() ends the current battery helper when the screen closes.
 * Auto-login values are read, written and cleared under the camera's getDev_id1 value.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.util.Log;

import com.lorsatec.sdk.database.AutoLoginPreferenceHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.CameraBatteryInformation.CameraBatteryInfoHelper;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;

public class LiveViewHelper {
	private String TAG = LiveViewHelper.class.getSimpleName();
	private Context mContext = null;
	private Ex_IOCTRL_ArmSetting mEx_IOCTRL_ArmSetting = null;
	private CameraBatteryInfoHelper mCameraBatteryInfoHelper = null;
	private P2PDev m_curCamera = null;

	public LiveViewHelper(Context context, P2PDev camera) {
		mContext = context;
		m_curCamera = camera;
		mEx_IOCTRL_ArmSetting = new Ex_IOCTRL_ArmSetting(m_curCamera);
	}

	public void getArmSettingStatus() {
		Log.d(TAG, "getArmSettingStatus: mEx_IOCTRL_ArmSetting = " + mEx_IOCTRL_ArmSetting.hashCode());

		mEx_IOCTRL_ArmSetting.getArmSettingStatus();
	}
	

	public void setArmSettingStatus(byte[] data) {
		Log.d(TAG, "setArmSettingStatus: mEx_IOCTRL_ArmSetting = " + mEx_IOCTRL_ArmSetting.hashCode());
		mEx_IOCTRL_ArmSetting.setData(data);
	}
	
	public int setArmSetting(boolean isArm, String password) {
		Log.d(TAG, "setArmSetting: enable = " + isArm);
		return mEx_IOCTRL_ArmSetting.setArmSetting(isArm, password);
	}
	
	public boolean isPasswordAuthorized() {
		return mEx_IOCTRL_ArmSetting.isAuthorized();
	}

	/**
	 * Checks run in order and the first match wins. A "720p" maximum video mode hides the function
	 * whatever the package. Otherwise two specific package names force it on or off, and any other
	 * package falls back to the camera's isSupportSecurityDisable flag. A null video mode skips
	 * the first check. The camera passed in is checked, not the one given to the constructor.
	 */
	public boolean isShowArmFunction(P2PDev curCamera) {// 根據 APK DefaultChanel，判斷是否一定支援 ArmFunction
		Log.d(TAG, "isShowArmFunction: " +
				"getMaxVideoMode = " + curCamera.getParam().getMaxVideoMode() +
				"\n getPackageName() = " + mContext.getPackageName());

		if(curCamera.getParam().getMaxVideoMode() != null &&
				curCamera.getParam().getMaxVideoMode().equals("720p")) {
			return false;
		} else if(mContext.getPackageName().equals("com.abus.app2camplus.gcm")) {
			return true;
		} else if(mContext.getPackageName().equals("com.smartwares.smartwaresview.gcm")) {
			return false;
		} else {
			Log.d(TAG, "**isShowArmFunction: isSupportSecurityDisable = " + curCamera.getParam().isSupportSecurityDisable());

			return curCamera.getParam().isSupportSecurityDisable();
		}
	}

	public void getRemoteCameraBatteryInfo(int mPPPP_status) {
		// Each call builds a new helper and replaces the field, so finish() reaches only the most
		// recently created one.
		mCameraBatteryInfoHelper = new CameraBatteryInfoHelper(mContext, m_curCamera) {
			@Override
			public void updateBatteryLevel(int PPPP_status, boolean isCharging, int batteryLevel) {
				Log.d(LiveViewHelper.this.TAG, "updateBatteryLevel: isCharging = " + isCharging + " BatteryCapacity = " + batteryLevel);

				// If the Context does not implement the listener, battery updates are dropped
				// without notice.
				if(LiveViewHelper.this.mContext instanceof OnLiveViewHelperListener) {
					((OnLiveViewHelperListener) LiveViewHelper.this.mContext).updateCameraBattery(PPPP_status, isCharging, batteryLevel);
				}
			}
		};
		
		mCameraBatteryInfoHelper.getRemoteCameraBatteryInfo(mPPPP_status);
	}

	public String getAdminPassword() {
		Log.d(TAG, "getAdminPassword: ");

		return AutoLoginPreferenceHelper.getAdminPassword(mContext, m_curCamera.getDev_id1());
	}
	
	public void finish() {
		if(mCameraBatteryInfoHelper != null) {
			mCameraBatteryInfoHelper.finishHelper();
		}
	}

    public boolean getFlagAutoLoginStatus() {
		Log.d(TAG, "getFlagAutoLogin: ");

        return AutoLoginPreferenceHelper.getFlagAutoLoginStatus(mContext, m_curCamera.getDev_id1());
    }

	/**
	 * The flag and password are stored together under this camera's ID, so getAdminPassword and
	 * getFlagAutoLoginStatus later read them back for the same device.
	 */
	public void setAdminPassword(boolean flagAutoLogin, String adminPW) {
		AutoLoginPreferenceHelper.setAutoLogin(mContext, m_curCamera.getDev_id1(), flagAutoLogin, adminPW);
	}

	public void initAutoLoginParameters() {
		Log.d(TAG, "initAutoLoginParameters: ");

		AutoLoginPreferenceHelper.cancelAutoLogin(mContext, m_curCamera.getDev_id1());
	}

	public interface OnLiveViewHelperListener {
		void updateCameraBattery(int PPPP_status, boolean isCharging, int batteryLevel);
	}
}
