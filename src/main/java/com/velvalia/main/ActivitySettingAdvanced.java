/*
 * Builds the advanced settings page for one device and keeps its controls in step with the camera.
 * onCreate finds the device, creates a SettingAdvancedHelper, registers for IOCtrl replies, and
 * has initSettings build each control and send the fetches its model supports. Replies are posted
 * to the main thread and handled by onIOCtrlReply, which stores the camera's values in fields that
 * start at -1. The spinner listeners compare against those fields, so a selection made by code is
 * not sent back to the camera. The device info reply starts the firmware download through
 * OTAManager. Package-private methods cover the firmware upgrade, which ends in
 * finishWithCountdown.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.SettingAdvancedHelper;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetVideoBrightnessResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMultiDeviceGetNewFwInfo;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING;
import com.lorsatec.sdk.p2p.device.extend.Ex_schedule;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.model.ModelInterface;
import com.lorsatec.sdk.p2p.device.ovseries.OTAManager;
import com.luda.farmcam.R;
import com.velvalia.schedule.ActivitySchedule;
import com.velvalia.sensor.FragmentActivitySensorSetup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * Advanced settings of a camera that is not OvSerial ("P2PDev_index" in ActivityMain.deviceList),
 * through SettingAdvancedHelper: video (environment, flip, brightness), motion detection, time
 * zone, e-mail snapshot, outdoor bell, reboot, firmware upgrade, admin and device passwords, the
 * cameras of a hub, schedules, the lighting schedule and sensors, each offered only when the
 * camera's model supports it. Each setting shows the camera's value once it answers; a change the
 * user makes is sent and the camera's answer shown. After a reboot or a firmware upgrade it returns
 * result 10 with the reconnect "countdown"; when the session drops, result 11 (ActivitySetting then
 * closes too).
 */
public class ActivitySettingAdvanced extends Activity implements IRecvIOCtrlListener,
        SettingAdvancedHelper.OnSettingAdvancedHelperListener {
    /**
     * These request codes tell apart the child screens' results in onActivityResult.
     */
    private static final int REQUEST_ADMIN_PASSWORD = 1;
    private static final int REQUEST_DEVICE_PASSWORD = 2;
    private static final int REQUEST_LIGHTING_SCHEDULE = 3;
    private static final int REQUEST_SUB_CAMERA = 4;
    /** ActivityModifyPassword's passwordType of the admin password. */
    private static final int PASSWORD_TYPE_ADMIN = 1001;
    /**
     * This is ActivityModifyPassword's passwordType for the device (security) password.
     */
    private static final int PASSWORD_TYPE_DEVICE = 1002;
    /**
     * These are the lengths of the upload dialog and of the upgrade reboot countdown, in seconds.
     */
    private static final int UPLOAD_SECONDS = 60;
    private static final int UPGRADE_REBOOT_SECONDS = 120;
    /** What ActivityMain still waits before it reconnects the upgraded camera. */
    private static final int RECONNECT_SECONDS = 10;

    /**
     * This field is package-visible because the static checkInHomeUpgrade reads the device's ID
     * through it.
     */
    P2PDev device = null;
    /** The camera's firmware version from its device info; null until that arrives. */
    String deviceFwVersion = null;
    MessageDialog dialogBuilder = null;

    /**
     * Replies and hub callbacks are posted here so that views change only on the main thread.
     * onDestroy drops anything still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int devIndex = -1;
    private SettingAdvancedHelper settingHelper;
    private TextView fwVersionText;
    private OTAManager otaManager = null;
    private String deviceModel = null;
    /** The newer firmware the server offers, once its image is downloaded. */
    private String newFwVersion = null;
    /**
     * Filled by readMbootpImageSize from the downloaded image. It stays null when there is no
     * newer version or the read fails.
     */
    private byte[] firmwareImage = null;
    /**
     * This is non-null only while an upload is in progress, and reply 88 acts only then.
     */
    private FirmwareUploadDialog uploadDialog = null;
    /** Set once the upgrade's reboot is sent: the session's end is then expected, not "offline". */
    private volatile boolean upgradeRebooting = false;
    /**
     * Created only for models with lighting, so reply 211 is ignored on other cameras.
     */
    private Ex_IOCTRL_LIGHTING lighting = null;
    /**
     * Holds the last known on/off times, filled by reply 211 and replaced by
     * ActivityLightingSchedule's result. It becomes the extras the next time that screen opens.
     */
    private Bundle lightingSchedule = new Bundle();
    /**
     * Holds the new device password until the camera's reply 22 says whether it was accepted.
     */
    private String pendingViewPwd = null;
    /**
     * This is true from the request until the list is shown, so lists the user did not ask for
     * here are ignored.
     */
    private boolean subCamerasAsked = false;

    // The camera's values as it last told them, -1 before; a spinner sends only a different choice.
    private int environmentMode = -1;
    private int videoFlip = -1;
    private int brightnessPosition = -1;
    private int timeZonePosition = -1;
    private Spinner environmentSpinner;
    private Spinner flipSpinner;
    private Spinner brightnessSpinner;
    private Spinner timeZoneSpinner;
    private String[] timeZones;
    private SeekBar sensitivityBar;
    private SeekBar intervalBar;
    private CheckBox dstCheck;
    private CheckBox emailSnapshotCheck;
    private CheckBox outdoorBellCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bad index finishes before the device is set. The device then stays null, and onDestroy
        // uses that to skip unregistering.
        devIndex = getIntent().getIntExtra("P2PDev_index", -1);
        if (devIndex < 0 || devIndex >= ActivityMain.deviceList.size()) {
            finish();
            return;
        }
        device = ActivityMain.deviceList.get(devIndex);
        setContentView(R.layout.screens_setting_advanced);
        ((TextView) findViewById(R.id.advancedTitle)).setText(device.getCam_name());
        fwVersionText = (TextView) findViewById(R.id.advancedFwVersion);
        findViewById(R.id.advancedBack).setOnClickListener(v -> finish());

        // The helper's hub-list callback is posted to the handler so that the dialog is built on
        // the main thread.
        settingHelper = new SettingAdvancedHelper(device, this) {
            @Override
            public void onHubCameraGetSubCamera(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subCameras) {
                handler.post(() -> showSubCameras(subCameras));
            }

            @Override
            public void onHubCameraGetSubCameraNewFwInfo(Ex_IOCTRLMultiDeviceGetNewFwInfo fwInfo) {
            }
        };
        // Registering before initSettings sends its fetches means no early reply is missed.
        device.regRecvIOCtrlListener(this);

        ModelInterface model = device.getParam();
        initSettings(model);
        showRow(R.id.advancedFirmware, model.isSupportFirmwareUpgrade(), new OldDeviceClickListener(this));
        showRow(R.id.advancedAdminPassword, model.isSupportModifyAdminPassword(),
                v -> modifyPassword(PASSWORD_TYPE_ADMIN, REQUEST_ADMIN_PASSWORD));
        showRow(R.id.advancedDevicePassword, model.isSupportModifyDeviceSecurityCode(),
                v -> modifyPassword(PASSWORD_TYPE_DEVICE, REQUEST_DEVICE_PASSWORD));
        showRow(R.id.advancedSubCameras, model.isCameraHub(), v -> askSubCameras());
        showRow(R.id.advancedSchedule, model.isSupportSchedule(), v -> openWithIndex(ActivitySchedule.class));
        // Cameras with a light: the switchable one, or the one with always-on and auto modes.
        boolean lightingSupported = model.isSupportLightSwitch()
                || (model.isSupportLightOnAlways() && model.isSupportLightOnAuto());
        showRow(R.id.advancedLightingSchedule, lightingSupported, v -> openLightingSchedule());
        showRow(R.id.advancedSensorSetup, model.isSupportSensorSetup(),
                v -> openWithIndex(FragmentActivitySensorSetup.class));
        // Reboot is offered on every model.
        showRow(R.id.advancedReboot, true, v -> confirmReboot());

        // The lighting fetch is answered by reply 211, which fills lightingSchedule.
        if (lightingSupported) {
            lighting = new Ex_IOCTRL_LIGHTING(device);
            device.sendIOCtrl_fetchLightingSetting();
        }
        // The answer is reply 6. It shows the firmware version and starts the firmware check.
        settingHelper.getDeviceInfoFromRemoteSite();
    }

    /** Shows the settings the model has and asks the camera for their values. */
    private void initSettings(ModelInterface model) {
        findViewById(R.id.advancedVideo).setVisibility(model.isSupportVideoSetting() ? View.VISIBLE : View.GONE);
        // Each spinner holds only as many entries as the model supports. Its supplier reads the
        // field that is still -1 until the camera answers.
        environmentSpinner = spinner(R.id.advancedEnvironment, R.array.environment_mode,
                model.getSupportVideoEnvironmentModes(), () -> environmentMode, settingHelper::updateEnvironmentMode);
        flipSpinner = spinner(R.id.advancedFlip, R.array.video_flip, model.getSupportVideoFlipModes(),
                () -> videoFlip, settingHelper::updateVideoFlip);
        findViewById(R.id.advancedBrightnessRow).setVisibility(model.isSupportVideoBrightnessModes() ? View.VISIBLE : View.GONE);
        brightnessSpinner = spinner(R.id.advancedBrightness, R.array.sc_video_brightness,
                model.getSupportVideoBrightnessModes(), () -> brightnessPosition, settingHelper::updateVideoBright);
        // One fetch serves both video rows. Its reply 24 or 26 fills flip and environment, and
        // reply 129 or 131 fills brightness.
        if (model.isSupportVideoSetting() || model.isSupportVideoBrightnessModes()) {
            settingHelper.fetchVideoSetting();
        }

        findViewById(R.id.advancedMotion).setVisibility(model.isSupportMotionDetectionLevel() ? View.VISIBLE : View.GONE);
        sensitivityBar = (SeekBar) findViewById(R.id.advancedSensitivity);
        intervalBar = (SeekBar) findViewById(R.id.advancedAlarmInterval);
        // Nothing is sent while a bar is dragged; only releasing it sends.
        SeekBar.OnSeekBarChangeListener motionListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Both bars go to the helper together, so releasing either one sends both values.
                settingHelper.setDetectModeLevel(sensitivityBar, intervalBar);
            }
        };
        sensitivityBar.setOnSeekBarChangeListener(motionListener);
        intervalBar.setOnSeekBarChangeListener(motionListener);
        if (model.isSupportMotionDetectionLevel()) {
            settingHelper.getDetectModeLevel();
        }

        findViewById(R.id.advancedTimeZoneRow).setVisibility(model.isSupportTimeZone() ? View.VISIBLE : View.GONE);
        timeZones = getResources().getStringArray(R.array.time_zone);
        dstCheck = (CheckBox) findViewById(R.id.advancedDst);
        // The count is the whole array, so every time zone is offered. A choice sends the zone's
        // text together with the current DST box.
        timeZoneSpinner = spinner(R.id.advancedTimeZone, R.array.time_zone, timeZones.length, () -> timeZonePosition,
                position -> settingHelper.updateTimeZone(timeZones[position], dstCheck.isChecked()));
        dstCheck.setOnClickListener(v -> {
            // The DST box sends only once the camera's zone is known and found in the list. It
            // pairs the box with the zone the spinner shows.
            if (timeZonePosition >= 0) {
                settingHelper.updateTimeZone(timeZones[timeZoneSpinner.getSelectedItemPosition()], dstCheck.isChecked());
            }
        });
        if (model.isSupportTimeZone()) {
            settingHelper.fetchTimeZone();
        }

        boolean snapshot = settingHelper.isSupportEmailSnapshotAttachment(true);
        emailSnapshotCheck = (CheckBox) findViewById(R.id.advancedEmailSnapshot);
        emailSnapshotCheck.setVisibility(snapshot ? View.VISIBLE : View.GONE);
        // The box stays disabled until reply 18 shows the camera's value, so a click cannot send a
        // state the camera never reported.
        emailSnapshotCheck.setEnabled(false);
        // The current e-mail alert and event-notify flags are sent again, so only the snapshot
        // flag changes.
        emailSnapshotCheck.setOnClickListener(v -> device.sendIOCtrl_on_off(false, (byte) (device.isEmailAlert() ? 1 : 0),
                (byte) (device.isEventNotify() ? 1 : 0), emailSnapshotCheck.isChecked()));
        if (snapshot) {
            device.sendIOCtrl_on_off(true, (byte) 0, (byte) 0, false);
        }

        outdoorBellCheck = (CheckBox) findViewById(R.id.advancedOutdoorBell);
        outdoorBellCheck.setVisibility(model.isSupportOutdoorBellEnable() ? View.VISIBLE : View.GONE);
        // The bell box is disabled until reply 157 or 160 gives the camera's state.
        outdoorBellCheck.setEnabled(false);
        outdoorBellCheck.setOnClickListener(v -> settingHelper.setOutdoorbellEnable(outdoorBellCheck.isChecked()));
        if (model.isSupportOutdoorBellEnable()) {
            settingHelper.fetchRVDPSwitchStatus();
        }
    }

    /** A spinner of the first count entries; a choice other than the camera's value goes to change. */
    private Spinner spinner(int id, int entries, int count, IntSupplier current, IntConsumer change) {
        Spinner spinner = (Spinner) findViewById(id);
        String[] items = getResources().getStringArray(entries);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                Arrays.copyOf(items, Math.min(count, items.length)));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // With current still -1, or the position equal to the camera's value, nothing is
                // sent. This covers the selection made when the adapter is set, and the one made
                // by select after a reply.
                if (current.getAsInt() >= 0 && position != current.getAsInt()) {
                    change.accept(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private static void select(Spinner spinner, int position) {
        // Out-of-range positions are ignored. That includes -1 for a time zone not in the list, or
        // a mode beyond the entries the model supports.
        if (position >= 0 && position < spinner.getCount()) {
            spinner.setSelection(position, false);
        }
    }

    private void confirmReboot() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.advanced_reboot_confirm));
        dialog.setNegativeButton(getString(R.string.btn_cancel), null);
        // The page returns result 10 right after the reboot is sent, without waiting for an
        // answer.
        dialog.setPositiveButton(getString(R.string.btn_ok), v -> {
            settingHelper.rebootSystem();
            finishWithCountdown();
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dropping pending posts keeps replies already queued from touching a closed page.
        handler.removeCallbacksAndMessages(null);
        // The device and the helper exist only when onCreate got past its index check.
        if (device != null) {
            device.unregRecvIOCtrlListener(this);
            settingHelper.finishHelper();
        }
        if (otaManager != null) {
            otaManager.destroy();
        }
        super.onDestroy();
    }

    private void showRow(int id, boolean supported, View.OnClickListener listener) {
        View row = findViewById(id);
        row.setVisibility(supported ? View.VISIBLE : View.GONE);
        // The listener is set even on hidden rows, but a row that is GONE cannot be clicked.
        row.setOnClickListener(listener);
    }

    private void openWithIndex(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // Each target screen reads its own extra key: "m_curIndex" here, "deviceId" for passwords,
        // "P2PDev_index" for sub-cameras.
        intent.putExtra("m_curIndex", devIndex);
        startActivity(intent);
    }

    private void modifyPassword(int passwordType, int requestCode) {
        Intent intent = new Intent(this, ActivityModifyPassword.class);
        intent.putExtra("deviceId", devIndex);
        intent.putExtra("passwordType", passwordType);
        startActivityForResult(intent, requestCode);
    }

    private void openLightingSchedule() {
        Intent intent = new Intent(this, ActivityLightingSchedule.class);
        // The lighting screen starts from the last known times, or with no extras before reply 211
        // arrives.
        intent.putExtras(lightingSchedule);
        startActivityForResult(intent, REQUEST_LIGHTING_SCHEDULE);
    }

    /** The hub's list is shown when it answers; a camera's page asking for the list shows nothing here. */
    private void askSubCameras() {
        subCamerasAsked = true;
        settingHelper.getHubCameraList();
    }

    private void showSubCameras(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subCameras) {
        // A list arriving after the page started closing, or a null or empty list, shows nothing.
        // Such a list also leaves the flag set.
        if (!subCamerasAsked || isFinishing() || subCameras == null || subCameras.isEmpty()) {
            return;
        }
        // The flag is reset before showing, so a later list that nobody asked for does not open a
        // second dialog.
        subCamerasAsked = false;
        String[] names = new String[subCameras.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = subCameras.get(i).getDeviceName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.advanced_sub_cameras)
                .setItems(names, (dialog, which) -> {
                    Intent intent = new Intent(this, ActivitySettingAdvanced_SubCamera.class);
                    intent.putExtra("SubChannel", subCameras.get(which).getChannel());
                    intent.putExtra("P2PDev_index", devIndex);
                    startActivityForResult(intent, REQUEST_SUB_CAMERA);
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen, or one that returned no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_ADMIN_PASSWORD) {
            settingHelper.setAdminPassword(data.getStringExtra("oldPwd"), data.getStringExtra("newPwd"));
        } else if (requestCode == REQUEST_DEVICE_PASSWORD) {
            String newPwd = data.getStringExtra("newPwd");
            // The helper hands back the new password only when the request went out.
            String sent = settingHelper.setDevicePassword(data.getStringExtra("oldPwd"), newPwd, device.getView_pwd());
            // A null pendingViewPwd makes reply 22 report a wrong password instead of storing
            // anything.
            pendingViewPwd = newPwd.equals(sent) ? newPwd : null;
        } else if (requestCode == REQUEST_SUB_CAMERA && data.getBooleanExtra("getCurrentHubCameraList", false)) {
            askSubCameras(); // renamed or removed: the list again
        } else if (requestCode == REQUEST_LIGHTING_SCHEDULE) {
            // Missing times default to 0, that is 00:00.
            lightingSchedule = data.getExtras();
            settingHelper.updateTimeSchedule(new Ex_schedule(data.getIntExtra("onHour", 0), data.getIntExtra("onMin", 0)),
                    new Ex_schedule(data.getIntExtra("offHour", 0), data.getIntExtra("offMin", 0)), lighting);
        }
    }

    @Override
    public void onRecvIOCtrlData(int code, Object obj, byte[] data) {
        // Code 5006 is taken as the session ending. Outside an upgrade the page closes with result
        // 11.
        if (code == 5006) {
            if (upgradeRebooting) {
                return; // the countdown finishes the page
            }
            handler.post(() -> {
                ToastUtil.show(this, getString(R.string.toast_sys_offline));
                setResult(11);
                finish();
            });
        } else if (data != null) {
            // Replies without data are ignored. Others are handled on the main thread.
            handler.post(() -> onIOCtrlReply(code, data));
        }
    }

    private void onIOCtrlReply(int code, byte[] data) {
        switch (code) {
            case 18: // e-mail alarm, with the snapshot flag
                emailSnapshotCheck.setChecked(device.isEmailWithJPEG());
                emailSnapshotCheck.setEnabled(true);
                break;
            case 24: // video setting: [3] flip, [4] environment
            case 26:
                // These are signed byte values. A negative value leaves the spinner unchanged
                // through select's range check.
                videoFlip = data[3];
                environmentMode = data[4];
                select(flipSpinner, videoFlip);
                select(environmentSpinner, environmentMode);
                break;
            case 55: // time zone: [0..13] zone, [14] daylight saving
            case 57:
                // Bytes 0 to 13 are read as text and trimmed, then looked up by exact match. If
                // the zone is not found the position is -1, and then neither the spinner nor the
                // DST box sends.
                timeZonePosition = Arrays.asList(timeZones).indexOf(Packet.byteArrayToString(data, 0, 14).trim());
                select(timeZoneSpinner, timeZonePosition);
                dstCheck.setChecked(data[14] == 1);
                break;
            case 76: // motion detection: 100 less sensitivity and alarm interval
            case 78:
                // The stored values are inverted and read unsigned: a byte of 30 gives progress
                // 70.
                sensitivityBar.setProgress(100 - (data[0] & 0xFF));
                intervalBar.setProgress(100 - (data[1] & 0xFF));
                break;
            case 84: // the camera's own name
                ((TextView) findViewById(R.id.advancedCameraName)).setText(
                        getString(R.string.advanced_camera_name, settingHelper.getIPCAMName(data)));
                break;
            case 129: // brightness: [1..4] the value of a brightness position
            case 131: {
                // The little-endian value at byte 1 is matched against each position's brightness
                // value. The last match wins, and with no match the position stays -1, so no
                // change is sent.
                int value = Packet.byteArrayToInt_Little(data, 1);
                Ex_IOCTRLGetVideoBrightnessResp brightness = new Ex_IOCTRLGetVideoBrightnessResp();
                brightnessPosition = -1;
                for (int i = 0; i < brightnessSpinner.getCount(); i++) {
                    if (brightness.getBrightnessArrayValue(i) == value) {
                        brightnessPosition = i;
                    }
                }
                select(brightnessSpinner, brightnessPosition);
                break;
            }
            case 157: // switch status: [1] outdoor bell
            case 160:
                outdoorBellCheck.setChecked(data[1] == 1);
                outdoorBellCheck.setEnabled(true);
                break;
            case 6: { // device info
                Ex_IOCTRLDeviceInfoResp info = new Ex_IOCTRLDeviceInfoResp();
                info.setData(data, 0);
                settingHelper.setDevInfo(info);
                deviceFwVersion = info.getFWVersion();
                deviceModel = info.getModel();
                fwVersionText.setText(getString(R.string.advanced_fw_version, deviceFwVersion));
                // The firmware check starts at most once per page, on the first device info from
                // an upgrade-capable model.
                if (otaManager == null && device.getParam().isSupportFirmwareUpgrade()) {
                    prepareFirmware();
                }
                break;
            }
            case 22: // device password
                // A password is stored only when the camera reports status 0 and this page sent
                // the request. It goes into the device object and, encoded, into TabCameras.
                if (data[0] == 0 && pendingViewPwd != null) {
                    device.setView_pwd(pendingViewPwd);
                    ContentValues values = new ContentValues();
                    values.put("view_pwd", DatabaseHelper.encodeString(pendingViewPwd));
                    try {
                        DatabaseHelper.update(this, "TabCameras", values, (int) device.get_id());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastUtil.show(this, getString(R.string.toast_change_success));
                } else {
                    ToastUtil.show(this, getString(R.string.toast_wrong_security_passwd));
                }
                // Cleared in both cases, so a second reply 22 cannot store the password again.
                pendingViewPwd = null;
                break;
            case 50: // admin password
                ToastUtil.show(this, getString(data[0] == 0 ? R.string.toast_change_success : R.string.toast_wrong_admin_passwd));
                break;
            case 88: // the camera got the whole firmware image (0) or not
                // Reply 88 matters only while the upload dialog is open; otherwise it is ignored.
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                    uploadDialog = null;
                    if (data[0] == 0) {
                        // The flag is set before the reboot, so the session ending that follows
                        // does not close the page with result 11.
                        upgradeRebooting = true;
                        settingHelper.rebootSystemFwUpgrade();
                        // After the 120-second wait the page returns result 10 with the reconnect
                        // countdown.
                        CountdownDialog reboot = new CountdownDialog(this, UPGRADE_REBOOT_SECONDS, R.string.startUpgradeFW) {
                            @Override
                            public void onCountdownEnd() {
                                finishWithCountdown();
                            }
                        };
                        reboot.setCancelable(false);
                        reboot.show();
                    } else {
                        ToastUtil.show(this, getString(R.string.tips_firmware_update_fail));
                    }
                }
                break;
            case 211: // lighting: [3..6] on and off times
                if (lighting != null) {
                    lighting.setData(data);
                    // Bytes 3 to 6 become the extras that ActivityLightingSchedule opens with.
                    lightingSchedule.putInt("onHour", data[3]);
                    lightingSchedule.putInt("onMin", data[4]);
                    lightingSchedule.putInt("offHour", data[5]);
                    lightingSchedule.putInt("offMin", data[6]);
                }
                break;
        }
    }

    /**
     * Asks the firmware server for a newer image of this camera and downloads it if there is one;
     * OTAManager keeps it in the app's files as "ota/model_version.bin".
     */
    private void prepareFirmware() {
        // One manager serves the whole page and is destroyed in onDestroy.
        otaManager = new OTAManager(this, device);
        otaManager.checkServer((result, desc) -> {
            // Any check result other than 1 leaves newFwVersion null, so the page later reports
            // the firmware as up to date.
            if (result != 1) {
                return;
            }
            otaManager.startDownload(new OTAManager.OnOTAListener() {
                @Override
                public void onProgressUpdate(int progress) {
                }

                @Override
                public void onResult(int downloadResult) {
                    if (downloadResult == 0) {
                        // The version text is kept only after the download succeeds, so an offer
                        // always has an image on disk.
                        newFwVersion = desc;
                    }
                }
            });
        });
    }

    CharSequence getFirmwareUpgradeMessage() {
        // With no image downloaded, or with a version equal to the camera's, the firmware is
        // reported as current. Camera "1.2" and server "1.3" give the upgrade message with both
        // versions.
        if (newFwVersion == null || newFwVersion.equals(deviceFwVersion)) {
            return getString(R.string.tips_fw_is_new_already);
        }
        return getString(R.string.advanced_fw_upgrade, deviceFwVersion, newFwVersion);
    }

    /** True when the camera answered the LAN search, i.e. the phone is on the camera's network. */
    static boolean checkInHomeUpgrade(ActivitySettingAdvanced activity, LinkedList<SearchLAN_Result> list) {
        String did = activity.device.getDev_id1();
        for (SearchLAN_Result result : list) {
            // IDs are compared ignoring case, and an empty search list gives false.
            if (result.getDevId().equalsIgnoreCase(did)) {
                return true;
            }
        }
        return false;
    }

    /** Model 3 cameras fetch their new firmware themselves once told to upgrade. */
    void upgradeModel3Device() {
        // The flag is set before the reboot so the session ending is expected rather than treated
        // as offline.
        upgradeRebooting = true;
        settingHelper.rebootSystemFwUpgrade();
        FirmwareCountdownDialog countdown = new FirmwareCountdownDialog(this, UPGRADE_REBOOT_SECONDS, R.string.startUpgradeFW);
        countdown.setCancelable(false);
        // Dismissing the dialog, for any reason, returns result 10 with the reconnect countdown.
        countdown.setOnDismissListener(dialog -> finishWithCountdown());
        countdown.show();
    }

    void readMbootpImageSize() {
        // Cleared first so that a missing image or a failed read leaves null, which
        // startFirmwareUpgrade reports.
        firmwareImage = null;
        if (newFwVersion == null) {
            return;
        }
        // The path is files/ota/<model>_<version>.bin, built from reply 6's model and the
        // downloaded version.
        File image = new File(new File(getFilesDir(), "ota"), deviceModel + "_" + newFwVersion + ".bin");
        try {
            firmwareImage = Files.readAllBytes(image.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the image's size and MD5, then the image; the camera's reply 88 to the last packet
     * leads to the upgrade reboot and the wait for the camera to come back.
     */
    void startFirmwareUpgrade() {
        if (firmwareImage == null) {
            ToastUtil.show(this, getString(R.string.tips_fw_has_no_data));
            return;
        }
        // The thread works on this reference, so a later readMbootpImageSize does not change the
        // image being sent.
        final byte[] image = firmwareImage;
        uploadDialog = new FirmwareUploadDialog(this, UPLOAD_SECONDS, R.string.UploadFW);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
        // The size, the MD5 and the whole image are sent on a separate thread, not on the main
        // thread. The camera's answer comes back as reply 88.
        new Thread(() -> {
            settingHelper.Send_Firmware_Finish(image.length, OTAManager.md5(image));
            settingHelper.Send_Firmware_Image(image);
        }).start();
    }

    private void finishWithCountdown() {
        Intent result = new Intent();
        // RECONNECT_SECONDS is the wait the result asks ActivityMain for before reconnecting.
        // Result 10 is the code that carries it.
        result.putExtra("countdown", RECONNECT_SECONDS);
        setResult(10, result);
        finish();
    }

    @Override
    public void getCloudStorageStatus(String cloudCategory, String expirationDate, int reserveEventIndex,
                                      boolean overwriteEnable) {
    }
}
