/*
 * Builds fixed-size byte requests for a device's advanced settings and sends them over the P2PDev
 * channel. It also relays answers from a cloud-storage helper and a hub-camera helper to the
 * caller. The constructor wires three collaborators: an arm-setting object, a CloudStorageHelper
 * that calls back into this class, and an anonymous HubCameraHelper whose callbacks cache the
 * sub-camera list before forwarding it to abstract methods. Cloud status arrives as two separate
 * responses, parameters and deadline, which are kept in fields so each callback reports the latest
 * of both. setReserveEventArray has to run before the cloud parameter methods, because both
 * translate reserve-event values through that array.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.util.Log;
import android.widget.SeekBar;

import com.lorsatec.sdk.cloud.CloudStorageHelper;
import com.lorsatec.sdk.database.AutoLoginPreferenceHelper;
import com.lorsatec.sdk.general.DataTransformation;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetVideoBrightnessResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMultiDeviceGetNewFwInfo;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING;
import com.lorsatec.sdk.p2p.device.extend.Ex_schedule;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.HubCameraHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract because subclasses must handle the two hub-camera callbacks. It receives cloud
 * responses through getCloudParmRESP, getCloudLimitRESP and setCloudParmRESP, and reports cloud
 * status to the listener taken from the constructor's Context.
 */
public abstract class SettingAdvancedHelper implements CloudStorageHelper.OnCloudStorageHelperListener {
   private P2PDev m_curCamera;
   /**
    * Stays null when the Context does not implement the listener interface. The cloud callbacks
    * then still update the cached fields but report nothing.
    */
   private OnSettingAdvancedHelperListener mCallBack = null;
   private Ex_IOCTRL_ArmSetting mEx_IOCTRL_ArmSetting = null;
   private CloudStorageHelper mCloudStorageHelper = null;
   private HubCameraHelper mHubCameraHelper = null;
   /**
    * Category and expiration date from the last cloud responses. Each is null until its own
    * response arrives, so the first status report can carry null for whichever one has not come
    * yet.
    */
   private String mCloudCategory = null;
   private String mCloudStorageExpirationDate = null;
   /**
    * Lookup table that maps a device's reserve-event value to a UI index and back. It is null
    * until setReserveEventArray is called.
    */
   private String[] mReserveEventArray = null;
   private int mReserveEventIndex = 0;
   private boolean mOverwriteEnable = false;
   /**
    * Last list delivered by the hub helper. It is null until the first getSubCameraDataResponse.
    */
   private List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> mSubCameras = null;

   private Ex_IOCTRLDeviceInfoResp mDevInfo = null;

   public SettingAdvancedHelper(P2PDev pdev, Context context) {
      this.m_curCamera = pdev;
      this.mEx_IOCTRL_ArmSetting = new Ex_IOCTRL_ArmSetting(this.m_curCamera);
      this.mCloudStorageHelper = new CloudStorageHelper(this.m_curCamera, this);
      // The listener is attached only when the given Context implements
      // OnSettingAdvancedHelperListener.
      if(context instanceof SettingAdvancedHelper.OnSettingAdvancedHelperListener) {
         this.mCallBack = (SettingAdvancedHelper.OnSettingAdvancedHelperListener)context;
      }

      this.setCallbackHubCameraHelper();
   }

   private void setCallbackHubCameraHelper() {
      this.mHubCameraHelper = new HubCameraHelper(this.m_curCamera) {
         // Parameter responses for sub-cameras are received here and ignored.
         public void getSubCameraParametersResponse(Ex_IOCTRLRemoteCameraParameters protocol) {
         }

         public void getSubCameraDataResponse(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> list) {
            // The list is cached before forwarding, so getSubCamera and getSubCameras already see
            // it inside onHubCameraGetSubCamera.
            SettingAdvancedHelper.this.mSubCameras = list;
            SettingAdvancedHelper.this.onHubCameraGetSubCamera(list);
         }

         public void getSubCameraNewFirmwareInfo(Ex_IOCTRLMultiDeviceGetNewFwInfo protocol) {
            SettingAdvancedHelper.this.onHubCameraGetSubCameraNewFwInfo(protocol);
         }
      };
   }

   public abstract void onHubCameraGetSubCameraNewFwInfo(Ex_IOCTRLMultiDeviceGetNewFwInfo fwInfo);

   public abstract void onHubCameraGetSubCamera(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subCameras);

   public void Send_Firmware_Finish(int fw_size, String fw_md5) {
      // Layout is 40 zeroed bytes: bytes 0 to 3 hold the size little-endian, bytes 4 onward hold
      // the digest characters, and byte 36 is set to 2.
      byte[] fw_info = new byte[40];
      Arrays.fill(fw_info, (byte)0);
      // Example: fw_size 0x00012345 gives fw_info[0]=0x45, [1]=0x23, [2]=0x01, [3]=0x00.
      fw_info[3] = (byte)((-16777216 & fw_size) >>> 24);
      fw_info[2] = (byte)((16711680 & fw_size) >>> 16);
      fw_info[1] = (byte)((('\uff00' & fw_size) >>> 8));
      fw_info[0] = (byte)(255 & fw_size);
      char[] c_fw_md5 = new char[fw_md5.length()];

      // Each char is narrowed to its low 8 bits, so ASCII hex digits copy unchanged. A
      // 32-character digest fills bytes 4 to 35, just before byte 36.
      for(int idx = 0; idx < fw_md5.length(); ++idx) {
         c_fw_md5[idx] = fw_md5.charAt(idx);
         fw_info[idx + 4] = (byte)c_fw_md5[idx];
      }

      fw_info[36] = 2;
      this.m_curCamera.sendIOCtrl_outer(85, fw_info, fw_info.length);
   }

   /**
    * Splits the image into 1024-byte chunks. Each chunk goes out as a 1028-byte message with a
    * 4-byte little-endian length header. Example: a 2500-byte image gives count 2 and rest 452, so
    * two full messages are sent, then one whose header is 0xC4,0x01,0,0 and which carries 452 data
    * bytes padded with zeros.
    */
   public void Send_Firmware_Image(byte[] fw_img) {
      int maxSize = 1024;
      int count = fw_img.length / maxSize;
      int rest = fw_img.length % maxSize;
      int offsetSize = 0;

      int i;
      for(i = 0; i < count; ++i) {
         byte[] updateFirmeware = new byte[maxSize + 4];
         Arrays.fill(updateFirmeware, (byte)0);
         updateFirmeware[3] = 0;
         updateFirmeware[2] = 0;
         // The header for a full chunk is the constant 1024 in little-endian: byte 1 = 4, and 4 ×
         // 256 = 1024.
         updateFirmeware[1] = 4;
         updateFirmeware[0] = 0;

         for(int j = 0; j < 1024; ++j) {
            updateFirmeware[j + 4] = fw_img[j + offsetSize];
         }

         // Advances the read position so the next chunk, and then the remainder, start where this
         // chunk ended.
         offsetSize += 1024;
         this.m_curCamera.sendIOCtrl_outer(87, updateFirmeware, updateFirmeware.length);
      }

      // The final message is always sent and always 1028 bytes long. When the length is an exact
      // multiple of 1024, or the image is empty, rest is 0 and this message carries a zero header
      // and no data.
      i = maxSize + 4;
      byte[] lastFirmware = new byte[i];
      Arrays.fill(lastFirmware, (byte)0);
      lastFirmware[3] = (byte)((-16777216 & rest) >>> 24);
      lastFirmware[2] = (byte)((16711680 & rest) >>> 16);
      lastFirmware[1] = (byte)(('\uff00' & rest) >>> 8);
      lastFirmware[0] = (byte)(255 & rest);

      for(int j = 0; j < rest; ++j) {
         lastFirmware[j + 4] = fw_img[j + offsetSize];
      }

      this.m_curCamera.sendIOCtrl_outer(87, lastFirmware, lastFirmware.length);
      System.gc();
   }

   public void cancelAutoLogin(Context context, String uid) {
      AutoLoginPreferenceHelper.cancelAutoLogin(context, uid);
   }

   public void changeSirenSetting(int sirenStartPosition, int sirenEndPosition) {
      this.mEx_IOCTRL_ArmSetting.setSirenSetting(sirenStartPosition, sirenEndPosition);
   }

   public void fetchRVDPSwitchStatus() {
      if(this.m_curCamera != null) {
         byte[] protocol = new byte[8];
         Arrays.fill(protocol, (byte)0);
         this.m_curCamera.sendIOCtrl_outer(156, protocol, protocol.length);
      }

   }

   public void fetchTimeZone() {
      if(this.m_curCamera != null) {
         byte[] protocol = new byte[8];
         Arrays.fill(protocol, (byte)0);
         this.m_curCamera.sendIOCtrl_outer(56, protocol, protocol.length);
      }

   }

   /**
    * Sends two requests: one with an all-zero 8-byte buffer, then one whose first byte is 1.
    * Nothing is sent when no device is set.
    */
   public void fetchVideoSetting() {
      if(this.m_curCamera != null) {
         int i = 8;
         byte[] protocol = new byte[i];
         Arrays.fill(protocol, (byte)0);
         this.m_curCamera.sendIOCtrl_outer(25, protocol, protocol.length);
         byte[] protocol1 = new byte[i];
         Arrays.fill(protocol1, (byte)0);
         protocol1[0] = 1;
         this.m_curCamera.sendIOCtrl_outer(128, protocol1, protocol1.length);
      }

   }

   /**
    * Releases only the hub helper; the cloud helper and the arm-setting object are left as they
    * are.
    */
   public void finishHelper() {
      if(this.mHubCameraHelper != null) {
         this.mHubCameraHelper.finishHelper();
      }

   }

   public void getArmSettingStatus() {
      this.mEx_IOCTRL_ArmSetting.getArmSettingStatus();
   }

   /**
    * Both requests are sent together. Their answers come back separately through getCloudParmRESP
    * and getCloudLimitRESP, and each answer triggers a full status report.
    */
   public void getCloudBindingSetting() {
      this.mCloudStorageHelper.sendIOCtrl_fetchCloudParameter();
      this.mCloudStorageHelper.sendIOCtrl_fetchCloudDeadline();
   }

   /**
    * Reports together with the cached parameters. If those have not arrived yet, the category is
    * null, the index is 0 and overwrite is false.
    */
   public void getCloudLimitRESP(String s) {
      this.mCloudStorageExpirationDate = s;
      if(this.mCallBack != null) {
         this.mCallBack.getCloudStorageStatus(this.mCloudCategory, this.mCloudStorageExpirationDate, this.mReserveEventIndex, this.mOverwriteEnable);
      }
   }

   /**
    * Set-parameter acknowledgements produce no callback.
    */
   public void setCloudParmRESP() {
   }

   public void getCloudParmRESP(String cloudCategory, int reserveEventIndex, boolean overwriteEnable) {
      this.mCloudCategory = cloudCategory;
      this.mOverwriteEnable = overwriteEnable;
      // Converts the raw reserve-event value from the device into a position in
      // mReserveEventArray, relying on the array set through setReserveEventArray.
      this.mReserveEventIndex = DataTransformation.getIndexFromResource(this.mReserveEventArray, reserveEventIndex);
      if(this.mCallBack != null) {
         this.mCallBack.getCloudStorageStatus(this.mCloudCategory, this.mCloudStorageExpirationDate, this.mReserveEventIndex, this.mOverwriteEnable);
      }
   }

   public void getDetectModeLevel() {
      byte[] protocol = new byte[2];
      Arrays.fill(protocol, (byte)0);
      if(this.m_curCamera != null) {
         this.m_curCamera.sendIOCtrl_outer(77, protocol, protocol.length);
      }

   }

   public Ex_IOCTRLDeviceInfoResp getDevInfo() {
      return this.mDevInfo;
   }

   /**
    * Sends two requests, one with a 128-byte zero buffer and one with a 4-byte zero buffer, in
    * that order. Nothing is sent when no device is set.
    */
   public void getDeviceInfoFromRemoteSite() {
      int i;
      byte[] protocol;
      if(this.m_curCamera != null) {
         i = 128;
         protocol = new byte[i];
         Arrays.fill(protocol, (byte)0);
         this.m_curCamera.sendIOCtrl_outer(83, protocol, protocol.length);
         i = 4;
         protocol = new byte[i];
         Arrays.fill(protocol, (byte)0);
         this.m_curCamera.sendIOCtrl_outer(5, protocol, protocol.length);
      }

   }

   public boolean getFlagAutoLoginStatus(Context context, String uid) {
      return AutoLoginPreferenceHelper.getFlagAutoLoginStatus(context, uid);
   }

   public void getHubCameraList() {
      this.mHubCameraHelper.getHubCameraList();
   }

   /**
    * Reads bytes 16 to 31 of the response as characters, so the array must hold at least 32 bytes.
    * A negative byte sign-extends into a high char value.
    */
   public String getIPCAMName(byte[] RecvContent) {
      String tmp = "";
      String m_username = tmp;

      char c;
      for(int i = 16; i < 32; ++i) {
         c = (char)RecvContent[i];
         tmp = tmp + c;
      }

      // Drops every zero character, not only trailing padding. Example: bytes 'C','a','m',0,0 and
      // so on yield "Cam".
      for(int j = 0; j < tmp.length(); ++j) {
         c = tmp.charAt(j);
         if(c != 0) {
            m_username = m_username + c;
         }
      }

      return m_username;
   }

   public int getRemoteCameraCount() {
      return this.mHubCameraHelper.getRemoteCameraCount();
   }

   public int getSirenDuringPosition() {
      return this.mEx_IOCTRL_ArmSetting.getSirenDuringPosition();
   }

   public int getSirenVolumePosition() {
      return this.mEx_IOCTRL_ArmSetting.getSirenVolumePosition();
   }

   /**
    * Linear search of the cached list that returns the first entry with a matching channel.
    * Returns null when no list has arrived or nothing matches.
    */
   public Ex_IOCTRLRemoteCameraList.MultiDeviceInfo getSubCamera(int channel) {
      if(this.mSubCameras != null) {
         for(Ex_IOCTRLRemoteCameraList.MultiDeviceInfo deviceInfo : this.mSubCameras) {
            if(deviceInfo.getChannel() == channel) {
               return deviceInfo;
            }
         }
      }

      return null;
   }

   public int getSubCameraChannelByIndex(int index) {
      return this.mHubCameraHelper.getSubCameraDeviceInfoByIndex(index).getChannel();
   }

   public String getSubCameraNameByIndex(int index) {
      return this.mHubCameraHelper.getSubCameraDeviceInfoByIndex(index).getDeviceName();
   }

   public void getSubCameraNewFwInfo(int channel) {
      this.mHubCameraHelper.getSubCameraNewFwInfo(channel);
   }

   public List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> getSubCameras() {
      return this.mSubCameras;
   }

   public boolean isArmEnabled() {
      return this.mEx_IOCTRL_ArmSetting.isArmEnable();
   }

   /**
    * Returns true for one particular app package or for a device name with the listed prefix;
    * otherwise it returns the caller's flag unchanged.
    */
   public boolean isSupportCloud(String packageName, String channelName, String dev_name, boolean isSupportCloud) {
      return packageName.equals("com.smartwares.smartwaresview.gcm")?true: (dev_name.startsWith("CGME")?true: isSupportCloud);
   }

   /**
    * The device parameters are consulted only when bDefault is true; a false default is returned
    * as false without asking the device.
    */
   public boolean isSupportEmailSnapshotAttachment(boolean bDefault) {
      return !bDefault?bDefault:this.m_curCamera.mParam.isSupportEmailSnapshotAttachment();
   }

   /**
    * True when the uid begins with one of the six listed prefixes. The match is case-sensitive.
    */
   public boolean isSupportPasswordJudgment(String uid) {
      return uid.startsWith("CGSN") || uid.startsWith("DGSN") || uid.startsWith("CGLE") || uid.startsWith("DGLE") || uid.startsWith("CGLA") || uid.startsWith("DGLA");
   }

   /**
    * The reboot command is shared by three methods, and bytes 0 and 1 select the variant: (1,0)
    * here, (0,1) for the firmware-upgrade reboot, and (0,2) with a channel for a sub-camera.
    */
   public void rebootSystem() {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      protocol[0] = 1;
      protocol[1] = 0;
      this.m_curCamera.sendIOCtrl_outer(79, protocol, protocol.length);
   }

   public void rebootSystemFwUpgrade() {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      protocol[0] = 0;
      protocol[1] = 1;
      this.m_curCamera.sendIOCtrl_outer(79, protocol, protocol.length);
   }

   public void rebootSystemFwUpgradeSubCamera(int channel) {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      protocol[0] = 0;
      protocol[1] = 2;
      // Only the low 8 bits of the channel are sent.
      protocol[2] = (byte)channel;
      this.m_curCamera.sendIOCtrl_outer(79, protocol, protocol.length);
   }

   public void setAdminPassword(String strUserName, String strPassword) {
      if(this.m_curCamera != null) {
         int i = 64;
         byte[] protocol = new byte[i];
         Arrays.fill(protocol, (byte)0);
         // Username occupies bytes 0-31 and password bytes 32-63, encoded with the platform
         // default charset; each is cut to its 32 bytes, as the admin login sends it.
         byte[] bytestrUsername = strUserName.getBytes();
         System.arraycopy(bytestrUsername, 0, protocol, 0, Math.min(bytestrUsername.length, 32));
         byte[] bytestrPassword = strPassword.getBytes();
         System.arraycopy(bytestrPassword, 0, protocol, 32, Math.min(bytestrPassword.length, 32));
         this.m_curCamera.sendIOCtrl_outer(49, protocol, protocol.length);
      }

   }

   /**
    * Hands the raw response to the arm-setting object, which the siren and arm getters then read
    * from.
    */
   public void setArmSettingData(byte[] RecvContent) {
      this.mEx_IOCTRL_ArmSetting.setData(RecvContent);
   }

   public void setCloudBindingSetting(int reserveEventIndex, boolean overwriteEnable) {
      // Maps the UI index back to the stored value string, parses it as an integer and narrows it
      // to a byte. A non-numeric entry makes Integer.valueOf throw NumberFormatException.
      String reserveEvent = DataTransformation.getResourceDataFromIndex(this.mReserveEventArray, reserveEventIndex, 0, 0);
      this.mCloudStorageHelper.sendIOCtrl_setCloudParameter((byte)Integer.valueOf(reserveEvent).intValue(), (byte)(overwriteEnable?1:0));
   }

   public void setDetectModeLevel(SeekBar sensitivity, SeekBar alarmInterval) {
      byte[] protocol = new byte[2];
      Arrays.fill(protocol, (byte)0);
      // Inverts the slider value before sending. Example: a sensitivity progress of 30 is sent as
      // 70. The alarm interval is inverted the same way in byte 1.
      int val = 100 - sensitivity.getProgress();
      protocol[0] = (byte)((char)val);
      val = 100 - alarmInterval.getProgress();
      protocol[1] = (byte)((char)val);
      if(this.m_curCamera != null) {
         this.m_curCamera.sendIOCtrl_outer(75, protocol, protocol.length);
      }

   }

   /**
    * Holds whatever the caller stores; no method in this class fills it otherwise.
    */
   public void setDevInfo(Ex_IOCTRLDeviceInfoResp mDevInfo) {
      this.mDevInfo = mDevInfo;
   }

   /**
    * Uses the same 64-byte username and password layout as setAdminPassword. Returns the new
    * password only when the send reports a positive result; otherwise, or when no device is set,
    * it returns strDevicePassword unchanged.
    */
   public String setDevicePassword(String strUserName, String strPassword, String strDevicePassword) {
      String v_strDevicePassword = strDevicePassword;
      if(this.m_curCamera != null) {
         int RET_PASSWORD_RESP = 21;
         int i = 64;
         byte[] protocol = new byte[i];
         Arrays.fill(protocol, (byte)0);
         byte[] bytestrUsername = strUserName.getBytes();
         System.arraycopy(bytestrUsername, 0, protocol, 0, bytestrUsername.length);
         byte[] bytestrPassword = strPassword.getBytes();
         System.arraycopy(bytestrPassword, 0, protocol, 32, bytestrPassword.length);
         if(this.m_curCamera.sendIOCtrl_outer(RET_PASSWORD_RESP, protocol, protocol.length) > 0) {
            v_strDevicePassword = strPassword;
         }
      }

      return v_strDevicePassword;
   }

   public void setOutdoorbellEnable(boolean enable) {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      // Byte 1 carries the on/off flag; all other bytes stay zero.
      if(enable) {
         protocol[1] = 1;
      } else {
         protocol[1] = 0;
      }

      this.m_curCamera.sendIOCtrl_outer(159, protocol, protocol.length);
   }

   /**
    * Must be called before the cloud parameter callbacks or setCloudBindingSetting, which both
    * index into this array.
    */
   public void setReserveEventArray(String[] reserveEventArray) {
      this.mReserveEventArray = reserveEventArray;
   }

   public void updateEnvironmentMode(int mode) {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      // The same command code is used by updateVideoFlip. Byte 1 selects the setting (4 here, 2
      // for flip), and the value sits at byte 4 here but at byte 3 there.
      protocol[1] = 4;
      protocol[4] = (byte)mode;
      this.m_curCamera.sendIOCtrl_outer(23, protocol, protocol.length);
   }

   /**
    * A null audioAlarm throws when unboxed.
    */
   public void updateMotionDetection(Boolean audioAlarm, int mdLevel) {
      if(audioAlarm.booleanValue()) {
         byte[] MDLevel = new byte[2];
         Arrays.fill(MDLevel, (byte)0);
         // In this branch mdLevel packs two settings: the thousands part and the remainder, each
         // inverted from 100 and sent with the same command as setDetectModeLevel. Example: 30070
         // gives a remainder of 70, sent as 30, and a thousands part of 30, sent as 70.
         MDLevel[0] = (byte)((char)(100 - (mdLevel % 1000)));
         MDLevel[1] = (byte)((char)(100 - (mdLevel / 1000)));
         this.m_curCamera.sendIOCtrl_outer(75, MDLevel, MDLevel.length);
      } else {
         int i = 8;
         byte[] protocol = new byte[i];
         Arrays.fill(protocol, (byte)0);
         // In this branch the whole value is written as a little-endian int into bytes 4 to 7 of
         // an 8-byte buffer.
         byte[] recordingMode = Packet.intToByteArray_Little(mdLevel);
         System.arraycopy(recordingMode, 0, protocol, 4, 4);
         this.m_curCamera.sendIOCtrl_outer(31, protocol, protocol.length);
      }

   }

   /**
    * Returns -1 when no lighting object is passed. Otherwise it modifies the caller's object in
    * place, setting auto mode 0 and both schedules, and returns the lighting send's result.
    */
   public int updateTimeSchedule(Ex_schedule onTime, Ex_schedule offTime, Ex_IOCTRL_LIGHTING chrl_lighting) {
      if(chrl_lighting == null) {
         return -1;
      } else {
         Ex_IOCTRL_LIGHTING ioctrl_lighting = chrl_lighting;
         ioctrl_lighting.setAutoMode(0);
         ioctrl_lighting.setScheduleOn(onTime);
         ioctrl_lighting.setScheduleOff(offTime);
         return this.m_curCamera.sendIOCtrl_LightingControl(ioctrl_lighting.getBytes());
      }
   }

   public void updateTimeZone(String timeZone, boolean isDaylightSaving) {
      byte[] byteLangTime = timeZone.getBytes();
      byte[] protocol = new byte[16];
      // The zone name is copied from offset 0, and byte 14 is the daylight-saving flag, so a name
      // of up to 14 bytes stays clear of that flag.
      System.arraycopy(byteLangTime, 0, protocol, 0, byteLangTime.length);
      if(isDaylightSaving) {
         protocol[14] = 1;
      } else {
         protocol[14] = 0;
      }

      this.m_curCamera.sendIOCtrl_outer(54, protocol, protocol.length);
   }

   public void updateVideoBright(int value) {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      protocol[0] = 1;
      Ex_IOCTRLGetVideoBrightnessResp _Ex_IOCTRLGetVideoBrightnessResp = new Ex_IOCTRLGetVideoBrightnessResp();
      // The UI value is mapped through the brightness table, then written little-endian into bytes
      // 1 to 4 after the leading 1 in byte 0.
      value = _Ex_IOCTRLGetVideoBrightnessResp.getBrightnessArrayValue(value);
      byte[] videoFlip = Packet.intToByteArray_Little(value);
      System.arraycopy(videoFlip, 0, protocol, 1, 4);
      this.m_curCamera.sendIOCtrl_outer(130, protocol, protocol.length);
   }

   public void updateVideoFlip(int value) {
      int i = 8;
      byte[] protocol = new byte[i];
      Arrays.fill(protocol, (byte)0);
      protocol[1] = 2;
      // Only the low 8 bits of the flip value are sent, and that byte is logged verbosely before
      // sending.
      protocol[3] = (byte)value;
      String TAG = "spinVideoFlip";
      Log.v(TAG, Byte.toString(protocol[3]));
      this.m_curCamera.sendIOCtrl_outer(23, protocol, protocol.length);
   }

   /**
    * Implemented by the Context passed to the constructor. It is called after each cloud parameter
    * or deadline response, carrying the latest cached values of all four fields.
    */
   public interface OnSettingAdvancedHelperListener {
      void getCloudStorageStatus(String cloudCategory, String expirationDate, int reserveEventIndex, boolean overwriteEnable);
   }
}
