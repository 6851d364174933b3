/*
 * Serves the main device-list screen. It caches one arm-setting object per camera, decides whether
 * to show arm control, registers the push token, reads and updates camera rows in the local
 * database, and mails a saved crash trace. getEx_IOCTRL_ArmSetting supplies the object that the
 * status, data and enable methods then take as their argument. Each database method opens its own
 * DatabaseHelper. The listener callbacks it implements are empty, so events delivered to this
 * object change nothing.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;
import com.lorsatec.sdk.push.PushServerRegistration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MainHelper implements IRecvIOCtrlListener, IAVListener {
	private String TAG = MainHelper.class.getSimpleName();
	private Context mContext = null;
	private PushServerRegistration mPushServerRegistration;
	/**
	 * Maps each device to its arm-setting object, so state stored through setArmSettingStatus
	 * survives between lookups. Matching uses the device's equals and hashCode.
	 */
	private Map<P2PDev, Ex_IOCTRL_ArmSetting> mArmMap = new HashMap<>();
	/**
	 * Holds whichever object getEx_IOCTRL_ArmSetting returned last. The other arm methods use
	 * their same-named parameter, which shadows this field.
	 */
	private Ex_IOCTRL_ArmSetting mEx_IOCTRL_ArmSetting = null;
	
	public MainHelper(Context context) {
		mContext = context;
		mPushServerRegistration = new PushServerRegistration(mContext);
	}
	
	public void getArmSettingStatus(Ex_IOCTRL_ArmSetting mEx_IOCTRL_ArmSetting) {
		Log.d(TAG, "getArmSettingStatus: mEx_IOCTRL_ArmSetting = " + mEx_IOCTRL_ArmSetting.hashCode());

		mEx_IOCTRL_ArmSetting.getArmSettingStatus();
	}
	
	public Ex_IOCTRL_ArmSetting getEx_IOCTRL_ArmSetting(P2PDev mDevice) {
		// The first request for a device creates and stores a new object. Later requests with the
		// same key return that same instance.
		if(mArmMap.containsKey(mDevice)) {
			mEx_IOCTRL_ArmSetting = mArmMap.get(mDevice);
		} else {
			mEx_IOCTRL_ArmSetting = new Ex_IOCTRL_ArmSetting(mDevice);
			mArmMap.put(mDevice, mEx_IOCTRL_ArmSetting);
		}
		
		Log.d(TAG, "getEx_IOCTRL_ArmSetting:" +
				"\n  mDevice = " + mDevice.hashCode() +
				"\n  mEx_IOCTRL_ArmSetting = " + mEx_IOCTRL_ArmSetting.hashCode());
		
		return mEx_IOCTRL_ArmSetting;
	}

	public void setArmSettingStatus(Ex_IOCTRL_ArmSetting mEx_IOCTRL_ArmSetting, byte[] data) {
		Log.d(TAG, "setArmSettingStatus: mEx_IOCTRL_ArmSetting = " + mEx_IOCTRL_ArmSetting.hashCode());
		mEx_IOCTRL_ArmSetting.setData(data);
	}
	
	public boolean isArmEnable(Ex_IOCTRL_ArmSetting mEx_IOCTRL_ArmSetting) {
		Log.d(TAG, "getArmStatus: mEx_IOCTRL_ArmSetting = " + mEx_IOCTRL_ArmSetting.hashCode());

		return mEx_IOCTRL_ArmSetting.isArmEnable();
	}

	public boolean isShowArmFunction(P2PDev curCamera) {// 根據 APK DefaultChanel，判斷是否一定支援 ArmFunction
		Log.d(TAG, "isShowArmFunction: " +
				"getMaxVideoMode = " + curCamera.getParam().getMaxVideoMode() +
				"\n getPackageName() = " + mContext.getPackageName());
		
		// Same order as in the live-view helper: 720p first, then the two package names, then the
		// camera flag. Putting the literal first means a null video mode simply fails this check.
		if("720p".equals(curCamera.getParam().getMaxVideoMode())) {
			return false;
		} else if(mContext.getPackageName().equals("com.abus.app2camplus.gcm")) {
			return true;
		} else if(mContext.getPackageName().equals("com.smartwares.smartwaresview.gcm")) {
			return false;// 不支援 ArmFunction
		} else {
			Log.d(TAG, "**isShowArmFunction: isSupportSecurityDisable = " + curCamera.getParam().isSupportSecurityDisable());
			
			return curCamera.getParam().isSupportSecurityDisable();
		}
	}

	public void regGCM(String regId) {
		mPushServerRegistration.registerGCM(regId);
	}

	public String getUniqueIdType() {
		return mPushServerRegistration.getUniqueIdType();
	}

	public P2PDev getLastDeviceFromDatabase(String DID) {// 根據 DID, 尋找 Database camera list,並回傳 Camera 資料
		Log.d(TAG, "getLastDeviceFromDatabase: mDID = " + DID);

		DatabaseHelper db = new DatabaseHelper(mContext);
		Cursor cursor = null;
		// A fresh device is returned even when no row matches or the query throws, so callers get
		// a device with default fields rather than null.
		P2PDev mCamera = new P2PDev();
		
		try {
			cursor = db.loadSpecificDivice(DID);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(cursor != null) {
			if(cursor.moveToFirst()) {// 只讀特定 mDID 的 Camera
				Log.d(TAG, "***getLastDeviceFromDatabase: " +
						"set_id = " + cursor.getLong(0) +
						"\n  setCam_name = " + cursor.getString(1));

				// Columns are read by position: 0 row ID, 1 name, 5 encoded viewing password, 7
				// model. The DID comes from the argument, not from the row.
				mCamera.set_id(cursor.getLong(0));
				mCamera.setCam_name(cursor.getString(1));
				mCamera.setDev_id1(DID);
				mCamera.assembleUID();
				mCamera.setView_pwd(DatabaseHelper.decodeString(cursor.getString(5)));
				mCamera.setModelOfDevInfo(cursor.getString(7));
			}
			
			cursor.close();
		}
		
		db.close();

		return mCamera;
	}
	
	public int getFourQuadIndex(String mDID) {
		DatabaseHelper db = new DatabaseHelper(mContext);
		int mIndex = db.queryFourQuadViewIndex(mDID);
		db.close();
		
		Log.d(TAG, "getFourQuadIndex: " +
				"mDID = " + mDID +
				"\n  mIndex = " + mIndex);
		
		return mIndex;
	}
	
	public void saveFourQuadIndexStatus(String DID, int mIndex, int DataBaseId) {
		Log.d(TAG, "saveFourQuadIndexStatus: " +
				"mDID = " + DID +
				" mIndex = " + mIndex +
				" DataBaseId = " + DataBaseId);
		
		ContentValues cameraData = new ContentValues();
		// The DID is stored encoded, and the row is chosen by DataBaseId. A failed update is only
		// printed, so callers cannot tell it happened.
		cameraData.put("dev_id1", DatabaseHelper.encodeString(DID));
		cameraData.put("four_quad_view_index", Integer.valueOf(mIndex));
		try {
			DatabaseHelper.update(mContext, "TabCameras", cameraData, DataBaseId);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reportBug(Context mContext) {
		// Nothing happens unless a stack.trace file exists at the root of external storage.
		String fullPath = Environment.getExternalStorageDirectory().getPath() + "/stack.trace";// 找到有stack.trace產生才跳出
		File fdelete = new File(fullPath);
		if(!fdelete.exists()) {
			 return;
		}
		
		String error = "";

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fdelete)));
			String value;
			
			// Reads the whole trace line by line. An IOException stops the reading, and the text
			// gathered so far is still sent.
			while((value = reader.readLine()) != null) {
				error = error + value + "\n";
			}
		} catch(IOException e) {
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
				}
			}
		}
		
		String[] TO = {"bugreport@mail.example"};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String emailText = "Mail this to bugreport@mail.example: \n" + error +    "\n";
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error report");
		// This MIME type asks the chooser for email apps, with recipient, subject and trace text
		// already filled in.
		emailIntent.setType("message/rfc822");

		mContext.startActivity(Intent.createChooser(emailIntent, "Title:"));
		// Both the external file and any same-named file in app-private storage are deleted right
		// after the chooser opens, so each trace is offered once.
		fdelete.delete();
		mContext.deleteFile("stack.trace");
	}
	
	public String getSDKversionName() {
        return "1.0.64";
	}

	@Override
	public void onRecvIOCtrlData(int nType, Object obj, byte[] data) {
	}

	@Override
	public void updateAVInfo(int nType, Object obj, int param1, int param2) {
		
	}

	@Override
	public void updateAVInfo2(int nType, Object obj, int param1, int param2){
	}

	@Override
	public void updateVFrame(Bitmap bitmap, Object obj) {
		
	}
}
