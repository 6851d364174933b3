/*
 * Supports a multi-camera live view. It remembers the selected sub-camera index across sessions,
 * saves a camera's last frame as a JPEG, and requests battery information. Indices are kept in the
 * app's SharedPreferences file named after the package, under a key the caller chooses. Battery
 * readings go to the Context if it implements this class's OnLiveViewHelperListener, and
 * finishHelper ends the latest battery helper.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.CameraBatteryInformation.CameraBatteryInfoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class LiveViewQuadHelper {
	private String TAG = LiveViewQuadHelper.class.getSimpleName();
	private CameraBatteryInfoHelper mCameraBatteryInfoHelper;
	private Context mContext = null;
	public static String MY_SUBCAMERA_INDEX = "MY_SUBCAMERA_INDEX";
	private volatile int nFrmCount = 0;

	public LiveViewQuadHelper(Context context) {
		mContext = context;
	}
	
	public int getPreviousSubcameraIndex(String mPreferenceName) {
		// Restore preferences
		SharedPreferences preference = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	    // A key that was never written returns 0, so index 0 is the default selection.
	    int mIndex = preference.getInt(mPreferenceName, 0);
	    
	    Log.d(TAG, "getPreviousSubcameraIndex: mIndex = " + mIndex);
	    return preference.getInt(mPreferenceName, 0);
	}
	
	public void setSubcameraIndex(String mPreperenceName, int index) {
		Log.d(TAG, "setSharedPreferences: mPreperenceName = " + mPreperenceName + "  index = " + index);
		
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    // apply() writes to disk in the background, but the in-memory preferences change at once,
	    // so an immediate read already sees the new index.
	    editor.putInt(mPreperenceName, index).apply();
	}

	public boolean saveImage(Bitmap bitmap, String mDev_id) {
		Log.d(TAG, "saveImage: ");

        // Frames go to a fixed folder on external storage, one file per device ID, so each save
        // overwrites that device's previous frame.
        File destDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyCamera/HubCamera");
        if(!destDir.exists()) {// 若是該路徑沒有檔案就先建立, 在新增圖片
            try{  
            	// If the folder still cannot be created, opening the stream below throws and the
            	// method returns false.
            	destDir.mkdirs();
            } catch(SecurityException ex) {
                return false;
            }
        }
        String fileName = destDir.getAbsoluteFile().toString() + "/LastFrame_" + mDev_id + ".jpg";
        Log.d(TAG, "**saveImage: fileName = " + fileName);
        if(fileName != null && fileName.length() > 0) {
            FileOutputStream fout = null;
			try {
                fout = new FileOutputStream(fileName);  
                // Quality 80 is on the 0–100 JPEG scale. Any exception while writing closes the
                // stream and leads to false.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                fout.flush();
                fout.close();
                return true;
			} catch(Exception ex) {
                if(fout != null) {
                    try {
                        fout.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
                }
			}
		}
		
		return false;
	}

	public void getRemoteCameraBatteryInfo(P2PDev mServer, int mPPPP_status) {
		// Each call replaces the previous helper in the field, so finishHelper reaches only the
		// newest one.
		mCameraBatteryInfoHelper = new CameraBatteryInfoHelper(mContext, mServer) {
			@Override
			public void updateBatteryLevel(int PPPP_status, boolean isCharging, int batteryLevel) {
				Log.d(LiveViewQuadHelper.this.TAG, "updateBatteryLevel: isCharaging = " + isCharging + " BatteryCapacity = " + batteryLevel);

				if(LiveViewQuadHelper.this.mContext instanceof OnLiveViewHelperListener) {
					((OnLiveViewHelperListener) LiveViewQuadHelper.this.mContext).updateCameraBattery(PPPP_status, isCharging, batteryLevel);
				}
			}
		};
		
		mCameraBatteryInfoHelper.getRemoteCameraBatteryInfo(mPPPP_status);
	}
	
	public void finishHelper() {
		if(mCameraBatteryInfoHelper != null) {
			mCameraBatteryInfoHelper.finishHelper();
		}
	}

	public interface OnLiveViewHelperListener {
		void updateCameraBattery(int PPPP_status, boolean isCharging, int batteryLevel);
	}
}
