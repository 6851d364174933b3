/*
 * Runs the advanced settings screen for one camera, taken from ActivityMain.deviceList at the
 * index passed in the intent. refreshDeviceInfo asks the device for its info behind a wait dialog
 * with a 15-second timeout. Replies come in through onRecvIOCtrlData and are queued to
 * messageHandler on the main thread, which fills the views and, when supported, chains an
 * extended-settings request before finishPendingCommand closes the wait. Single-value changes go
 * out at once through sendByteCommand and its siblings, which drop a new command while
 * commandPending is set or deviceReady is clear. The sensor, PIR, doorbell, wake-button and system
 * dialogs send their whole settings block directly. Wi-Fi credentials and record mode are held
 * until the user leaves; backListener then sends them and, if settingsChanged is set, sends
 * command 79 and waits before finishing.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.media.audio.AudioEffectHelper;

import com.lorsatec.sdk.activity.helper.SettingAdvancedHelper;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMultiDeviceGetNewFwInfo;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvDoorBellSetting;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorCamDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorCamExtendSettingResp;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.ovseries.OTAManager;
import com.sensorcam.wizard.AdvGuideStorageActivity;
import com.sensorcam.wizard.CloudSettingWeb;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the device IOCtrl and AV listener interfaces, so device replies arrive in
 * onRecvIOCtrlData and updateAVInfo, and the helper listener so SettingAdvancedHelper can call
 * back. The helper's two hub-camera callbacks are left empty in onCreate, and the cloud-storage,
 * second AV and frame callbacks at the end of the class are empty as well.
 */
public class ActivityScSettingAdvanced extends Activity implements IRecvIOCtrlListener, IAVListener,
        SettingAdvancedHelper.OnSettingAdvancedHelperListener {

    // === UI Elements ===
    private Switch moduleFileDoneSwitch;
    /**
     * Reflects a setting that AudioEffectHelper keeps on the phone, not on the device.
     * updateLayoutVisibility loads it and audioAecListener writes it back, with no command sent.
     */
    private Switch audioAecSwitch;
    private Switch sdcardOverwriteSwitch;
    private Switch statusLedSwitch;
    private Switch nightModeSwitch;
    private Switch pirEnableSwitch;
    private Switch notifyEnableSwitch;
    /**
     * Gets its click listener in updateLayoutVisibility, and only when the device reports wake-up
     * support. bindButtonListeners does not bind it.
     */
    private Switch remoteAccessSwitch;

    /**
     * Spinners of the main layout. Each sends its own command when a touch led to a new pick. A
     * device-info reply moves them with setSelection, which only records the new position because
     * the touch flag is not set by that path.
     */
    private Spinner brightnessSpinner;
    private Spinner powerSaveSpinner;
    private Spinner ringSpinner;
    private Spinner framerateSpinner;
    private Spinner recCycleSpinner;
    private Spinner resolutionSpinner;
    /**
     * SSID from the first device-info reply, and null until that reply arrives. backListener
     * compares the shown SSID against it, so a null here means no Wi-Fi values are sent on exit.
     */
    private String originalSsid;
    private Spinner recordModeSpinner;
    private String originalPassword;
    private Spinner bitRateSpinner;
    /**
     * Password the user last confirmed in the Wi-Fi dialog. It starts as originalPassword from the
     * first info reply and reaches the device only when backListener runs sendWifiCredentials.
     */
    private String wifiPassword;
    /**
     * Doorbell volume in the main layout. Its position goes out as is, together with the ringtone
     * track, through sendDoorBellSetting. Device info sets it straight from getDoorBellVolume.
     */
    private Spinner volumeSpinner;
    /**
     * The sensitivity spinner of the PIR dialog or the volume spinner of the doorbell dialog,
     * whichever dialog was built last; volumeSpinner stays the main layout's.
     */
    private Spinner dialogSpinner;
    /**
     * Bound inside the system dialog by initSystemViews. Its position equals
     * systemSetting.timeFormat in both directions.
     */
    private Spinner timeFormatSpinner;
    /**
     * Position 1 maps to device value 2 and any other position to 1, through environmentModeCode.
     * sensorFrequencyIndex maps back: 2 gives position 1 and any other value gives 0.
     */
    private Spinner environmentModeSpinner;
    private Spinner ringtoneSpinner;
    /**
     * Lock 1, lock 2 and doorbell relay spinners share one adapter. A change to any one of them
     * sends all three durations together through sendRelayTriggerSetting.
     */
    private Spinner lock1Spinner;
    private Spinner lock2Spinner;
    private Spinner doorbellSpinner;
    /**
     * The door chime track spinner. Its last position is taken from device replies, not from its
     * own listener, so a busy reply can put it back.
     */
    private Spinner doorChimeSpinner;

    private TextView deviceTypeView;
    private TextView deviceModelView;
    /**
     * Shows the SSID that backListener will compare on exit. The Wi-Fi dialog writes the user's
     * choice here, and only the first device-info reply writes the device value.
     */
    private TextView wifiSsidView;
    private Button backButton;
    private TextView deviceVersionView;
    /**
     * Obtained from the application context in startWifiScan; scanRunnable reads scan results from
     * it.
     */
    private WifiManager wifiManager;
    private Button modifyPasswordButton;
    private TextView storageTotalView;
    /**
     * A new receiver is registered for each scan, and scanRunnable unregisters it when the scan
     * ends.
     */
    private WifiScanReceiver wifiScanRcvr;
    private Button adminPasswordButton;
    private TextView storageFreeView;
    /**
     * Holds the MessageDialog built last, for either password or Wi-Fi. The device-password OK
     * handler dismisses it after handing the change to the helper.
     */
    private MessageDialog settingDialog;
    private Button cloudSettingButton;
    private TextView rssiView;
    private Button wifiSetupButton;
    private TextView hwVersionView;
    private Button timeSetupButton;
    private TextView batteryLevelView;
    /**
     * Day and night sensor values from extended-settings reply 235. They are null until that
     * reply, and bindCameraViews reads them to seed the sensor dialog.
     */
    private Ex_IOCTRLSensorCamExtendSettingResp.CameraSetting dayCameraSetting;
    private Button sensorSettingButton;
    private TextView moduleStatusView;
    private Ex_IOCTRLSensorCamExtendSettingResp.CameraSetting nightCameraSetting;
    private Button pirSettingButton;
    private TextView firmwareUpdateTipsView;
    /**
     * System block from reply 235. The system dialog's save edits this object in place, serializes
     * it and sends it as command 236.
     */
    private Ex_IOCTRLSensorCamExtendSettingResp.SystemSetting systemSetting;
    private Button doorbellSettingButton;
    /**
     * Day and night contrast, brightness and saturation fields. bindCameraViews looks them up
     * again each time the sensor dialog is built.
     */
    private EditText contrastEdit;
    /**
     * PIR block from reply 235. bindPirViews and setupSensitivitySpinner read it, so the PIR
     * dialog needs that reply to have arrived.
     */
    private Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting pirSetting;
    private Button wakeButtonSettingButton;
    private EditText brightnessEdit;
    /**
     * Doorbell block from reply 235. It seeds bindDoorbellViews and setupDoorbellVolumeSpinner.
     */
    private Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting doorbellSetting;
    private Button systemSettingButton;
    private EditText saturationEdit;
    /**
     * Wake-button block from reply 235. bindWakeButtonViews seeds the wake-button dialog from it.
     */
    private Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting wakeButtonSetting;
    private Button firmwareUpdateButton;
    private EditText contrastNightEdit;
    /**
     * Shared by the PIR, doorbell and wake-button dialogs. It points into whichever of them was
     * built last, and that dialog's save handler reads it.
     */
    private Switch triggerEnableSwitch;
    private EditText brightnessNightEdit;
    private Switch captureEnableSwitch;
    private EditText saturationNightEdit;
    private Switch lcdEnableSwitch;
    /**
     * Shared by the three trigger dialogs, as is resetTimeEdit. The save handlers check these
     * fields through fieldNumber before they parse them.
     */
    private EditText delayCaptureEdit;
    private Switch pushEnableSwitch;
    private EditText resetTimeEdit;
    private Switch pirPushSwitch;
    /**
     * Exists only in the doorbell dialog. Its value must be between 1 and 25 before the doorbell
     * block is sent.
     */
    private EditText ringToneTrackEdit;
    private Switch doorbellPushSwitch;
    /**
     * Fields of the Wi-Fi dialog, bound by bindWifiViews. Picking from the scan list writes the
     * SSID into networkEdit and clears passwordEdit.
     */
    private EditText networkEdit;
    private Switch fileDonePushSwitch;
    private EditText passwordEdit;
    private Switch lowBatteryPushSwitch;
    /**
     * Push switches of the system dialog, together with lowBatteryPushSwitch and sdLowPushSwitch.
     * pushEnableSwitch is also reused by the trigger dialogs.
     */
    private Switch sdErrorPushSwitch;
    /**
     * Shared by firmware download and upgrade. Each start dismisses the previous dialog and builds
     * a fresh one.
     */
    private ProgressDialog progressDialog;
    private Switch sdLowPushSwitch;
    private Switch moduleEnableSwitch;
    private Switch pirModuleSwitch;
    private Switch doorbellModuleSwitch;
    /**
     * A single slot for the current wait or notice dialog. Each new wait replaces the reference,
     * and completion or timeout dismisses whatever it points to.
     */
    private LoadingDialog waitDialog = null;

    // === State Variables ===
    private int devIndex = -1;
    /**
     * Last known position of each spinner, -1 before the first selection callback. A listener
     * sends only when the picked position differs from this value, so choosing the item already
     * shown sends nothing.
     */
    private int lastResolutionPos = -1;
    private int lastFramerateIndex = -1;
    private int lastRecCyclePos = -1;
    private int lastBrightnessPos = -1;
    private int lastPowerSavePos = -1;
    private int lastRingPos = -1;
    private int lastRecordModePos = -1;
    private int lastEnvironmentPos = -1;
    private int lastRingtonePos = -1;
    private int lastVolumePos = -1;
    private int lastRelay1Pos = -1;
    private int lastRelay2Pos = -1;
    private int lastRelay3Pos = -1;
    /**
     * Set from device-info and door-chime replies rather than in the spinner listener. A busy
     * reply can then restore it.
     */
    private int lastDoorChimePos = -1;
    /**
     * Free storage in MB from the last device-info reply, 0 before it. The upgrade path needs at
     * least 10.
     */
    private long freeStorageMb = 0L;
    /**
     * Password value returned by settingHelper.setDevicePassword. Reply 22 copies it into the
     * device object, the database and the cloud record when the device accepts.
     */
    private String devicePassword = "";
    /**
     * Null when the intent carried no index. Most sends check for null and skip the device call
     * while still running their wait and refresh steps.
     */
    private P2PDev device = null;
    /**
     * Set while a command or the first load is unconfirmed. sendByteCommand and its siblings drop
     * new requests while it is set, and finishPendingCommand or the door-chime busy path clears
     * it.
     */
    private boolean commandPending = false;
    /**
     * False from the start of a refresh or send until the matching reply. finishPendingCommand
     * does nothing while it is false.
     */
    private boolean deviceReady = false;
    /**
     * True while a wait dialog belongs to an unfinished operation. The 15-second timers only
     * finish the activity when it is still true.
     */
    private boolean waiting = false;
    /**
     * Marks changes that make backListener send command 79 on exit. It is set by resolution, frame
     * rate, record cycle, power save, brightness, environment and sensor changes, and by changed
     * Wi-Fi or record mode.
     */
    private boolean settingsChanged = false;
    /**
     * Lets only the first device-info reply load SSID and password. Later refreshes then cannot
     * overwrite what the user typed in the Wi-Fi dialog.
     */
    private boolean firstInfo = true;
    /**
     * Makes the first completion, the initial load, close the wait without showing the save
     * notice. Every later completion shows it.
     */
    private boolean skipFirstSave = true;
    /**
     * Set when the record-mode spinner is touched. From then on device info no longer moves that
     * spinner, and backListener compares its position on exit.
     */
    private boolean recordModeTouched = false;
    /**
     * Shared by all spinners in the main layout. A touch-up sets it, and the next selection
     * callback on any of these spinners consumes it, which separates user picks from programmatic
     * setSelection calls.
     */
    private boolean spinnerTouched = false;
    /**
     * Set by the record-cycle reminder's cancel button. The restore selection it triggers is then
     * not treated as a new pick.
     */
    private boolean skipSelection = false;
    /**
     * The 15-second guard of the current wait. It is cancelled and cleared on completion, and
     * cleared when it fires.
     */
    private CountDownTimer timeoutTimer = null;
    private SettingAdvancedHelper settingHelper = null;
    /**
     * SSIDs from the last scan. The list dialog's adapter shows this list directly, and
     * startWifiScan clears it before each scan.
     */
    private ArrayList<String> wifiSsidList = new ArrayList<>();
    /**
     * Created in initFirmwareUpdate only when the device supports firmware update. The firmware
     * listener and dialogs use it without a null check.
     */
    private OTAManager otaManager = null;

    /**
     * Time sync does not go through the commandPending gate. It calls syncDateTime when a device
     * is present and then always runs a full refresh with its wait dialog.
     */
    private View.OnClickListener syncTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (device != null) {
                device.syncDateTime();
            }
            refreshDeviceInfo();
        }
    };

    private View.OnClickListener wifiModifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showModifyWifiDialog();
        }
    };

    // Only characters listed in rule_wifi_password are accepted.
    private InputFilter wifiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Under the InputFilter contract, returning an empty string drops the whole inserted
            // text and null keeps it unchanged. One character missing from the rule string
            // therefore rejects an entire paste, not just that character.
            char[] password = getText(com.luda.farmcam.R.string.rule_wifi_password).toString().toCharArray();
            for (int i = start; i < end; i++) {
                if (!new String(password).contains(String.valueOf(source.charAt(i)))) {
                    return "";
                }
            }
            return null;
        }
    };

    private View.OnClickListener cloudSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The controller is fetched for the configured cloud domain before the device check.
            // When device is null the click does nothing more.
            JswOmgWebController controller = JswOmgWebController.getWebController(ActivityScSettingAdvanced.this,
                    getString(com.luda.farmcam.R.string.config_cloud_server_domain));
            boolean logined = controller.isLogined();
            if (device == null) {
                return;
            }
            // Copies the camera's id, name and viewing password into the controller, so the next
            // screen works on this camera.
            controller.setDid(device.getDev_id1());
            controller.setName(device.getCam_name());
            controller.setPassword(device.getView_pwd());
            // A logged-in user goes to the storage guide. Otherwise the web login page opens, with
            // the URL from getAdvSettingLoginUrl and a label for leaving it.
            if (logined) {
                Intent intent = new Intent();
                intent.setClass(ActivityScSettingAdvanced.this, AdvGuideStorageActivity.class);
                intent.putExtras(new Bundle());
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(ActivityScSettingAdvanced.this, CloudSettingWeb.class);
                Bundle bundle = new Bundle();
                bundle.putString("loadUrl", controller.getAdvSettingLoginUrl());
                bundle.putString("exitString", getString(com.luda.farmcam.R.string.exit_cloud_setting_login));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener sensorSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSensorDialog();
        }
    };

    private View.OnClickListener pirSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPirDialog();
        }
    };

    private View.OnClickListener doorbellSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDoorbellDialog();
        }
    };

    private View.OnClickListener wakeButtonSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showWakeButtonDialog();
        }
    };

    private View.OnClickListener systemSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSystemDialog();
        }
    };

    private View.OnClickListener firmwareUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button text chooses the mode. While it shows the check label, a click asks the
            // server. Once checkLocal or a finished download has changed it to the update label, a
            // click installs.
            if (((Button) v).getText().equals(getString(com.luda.farmcam.R.string.sc_check))) {
                waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 180000,
                        Integer.valueOf(com.luda.farmcam.R.string.tips_checking_for_updtaes));
                waitDialog.setCancelable(false);
                // Marks the check as in progress while its dialog shows. The check callback clears
                // the flag and dismisses the dialog before it looks at the result.
                waiting = true;
                waitDialog.show();
                otaManager.checkServer(new OTAManager.OnCheckListener() {
                    @Override
                    public void onCheckResult(int result, String desc) {
                        waiting = false;
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        // Result 1 opens the download offer and shows no notice. Results 2 and -4
                        // both show the latest-installed notice, and any other result keeps the
                        // failure text; for example result 0 shows the failure notice.
                        int message = com.luda.farmcam.R.string.tips_check_for_updtaes_fail;
                        if (result != -4) {
                            if (result == 1) {
                                showFirmwareDownloadDialog();
                                return;
                            }
                            if (result == 2) {
                                message = com.luda.farmcam.R.string.tips_latest_update_have_been_installed;
                            }
                        } else {
                            message = com.luda.farmcam.R.string.tips_latest_update_have_been_installed;
                        }
                        waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 2, Integer.valueOf(message), false);
                        waitDialog.setCancelable(false);
                        waitDialog.show();
                    }
                });
            } else {
                // The upgrade needs at least 10 MB free, as last reported in freeStorageMb. Before
                // the first device-info reply the value is 0, so an early click also shows the
                // no-SD-card dialog, as does a report of 8 MB.
                if (freeStorageMb < 10L) {
                    showNoSdCardDialog();
                    return;
                }
                // Dismisses any earlier progress dialog so that only one is on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(ActivityScSettingAdvanced.this, android.R.style.Theme_Holo_Light_Dialog);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A null number format hides the current/maximum count and leaves the percentage;
                // the dialog cannot be cancelled while the upgrade runs.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.setMessage(getResources().getString(com.luda.farmcam.R.string.sc_firmware_updating));
                progressDialog.show();
                TextView msgView = (TextView) progressDialog.findViewById(android.R.id.message);
                if (msgView != null) {
                    msgView.setGravity(Gravity.CENTER);
                }
                // Keeps the screen on for the length of the upgrade.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                otaManager.startUpgrade(new OTAManager.OnOTAListener() {
                    @Override
                    public void onProgressUpdate(int progress) {
                        if (progressDialog != null) {
                            progressDialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onResult(int result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Result 0 shows a success toast and finishes the screen. That goes
                        // through the finish override, so the admin-password unlock is sent and
                        // otaManager is destroyed; any other result only shows a toast.
                        if (result == 0) {
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.tips_update_firmware_success).toString());
                            finish();
                        } else {
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.tips_firmware_update_fail).toString());
                        }
                    }
                });
            }
        }
    };

    /**
     * Used by the numeric fields of the trigger and sensor dialogs, so the soft keyboard closes
     * when focus leaves one of them.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        }
    };

    /**
     * Sends command 69 with 1 or 0 through the sendByteCommand gate, then refreshes. If the gate
     * is closed nothing is sent, and the switch keeps its new state on screen.
     */
    private View.OnClickListener notifyEnableListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendByteCommand(69, notifyEnableSwitch.isChecked() ? (byte) 1 : (byte) 0, true);
        }
    };

    /**
     * Sends command 31 with 1 or 0 from the switch state, then refreshes. Like the other switch
     * listeners, it goes through the same gate.
     */
    private View.OnClickListener pirEnableListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendByteCommand(31, pirEnableSwitch.isChecked() ? (byte) 1 : (byte) 0, true);
        }
    };

    /**
     * Sends command 186 with 1 or 0, then refreshes; device info sets this switch back from
     * isWhiteLightEnabled.
     */
    private View.OnClickListener nightModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendByteCommand(186, nightModeSwitch.isChecked() ? (byte) 1 : (byte) 0, true);
        }
    };

    /**
     * Sends command 220 with 1 or 0; device info sets this switch from isBlueAndRedLightEnabled.
     */
    private View.OnClickListener statusLedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendByteCommand(220, statusLedSwitch.isChecked() ? (byte) 1 : (byte) 0, true);
        }
    };

    /**
     * Sends command 64 with 1 or 0; device info reads the switch back as getSdcardOverwrite
     * greater than 0.
     */
    private View.OnClickListener sdcardOverwriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendByteCommand(64, sdcardOverwriteSwitch.isChecked() ? (byte) 1 : (byte) 0, true);
        }
    };

    /**
     * Stores the AEC choice on the phone through AudioEffectHelper. No device command or refresh
     * follows.
     */
    private View.OnClickListener audioAecListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioEffectHelper.setEnabled(ActivityScSettingAdvanced.this, audioAecSwitch.isChecked());
        }
    };

    /**
     * Sends command 258 with 1 or 0; device info sets the switch from getWifiWakeUpSwitch.
     */
    private View.OnClickListener remoteAccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendByteCommand(258, remoteAccessSwitch.isChecked() ? (byte) 1 : (byte) 0, true);
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs on a new thread because the exit sequence sleeps for more than five seconds
            // when settings changed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The SSID to compare is the one on screen, which the Wi-Fi dialog may have
                    // changed. The password is the last one confirmed there.
                    String ssid = wifiSsidView.getText().toString();
                    String password = wifiPassword;
                    // Before the first device-info reply there are no Wi-Fi values to compare.
                    boolean wifiChanged = originalSsid != null
                            && (!ssid.equals(originalSsid) || !password.equals(originalPassword));
                    // A changed record-mode position counts only after the spinner was touched.
                    // For example, with a last position of 1 and a selection of 2 the exit
                    // reboots, while a selection back at 1 does not.
                    if (wifiChanged
                            || recordModeTouched && lastRecordModePos != recordModeSpinner.getSelectedItemPosition()) {
                        settingsChanged = true;
                    }
                    if (settingsChanged) {
                        // The wait dialog is built and shown through runOnUiThread because this
                        // code runs off the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 60,
                                        Integer.valueOf(com.luda.farmcam.R.string.tips_waiting),
                                        Integer.valueOf(com.luda.farmcam.R.string.sc_system_rebooting));
                                waitDialog.setCancelable(false);
                                waiting = true;
                                waitDialog.show();
                            }
                        });
                    }
                    // SSID and password go out together whenever either one differs from the first
                    // device-info values.
                    if (wifiChanged) {
                        sendWifiCredentials(ssid, password);
                    }
                    // The record mode goes out as 4 minus the position, so position 1 sends 3.
                    // refresh is false because the screen is closing, and sendByteCommand still
                    // drops it if an earlier command is pending.
                    if (recordModeTouched && lastRecordModePos != recordModeSpinner.getSelectedItemPosition()) {
                        sendByteCommand(164, (byte) (4 - recordModeSpinner.getSelectedItemPosition()), false);
                        settingsChanged = true;
                    }
                    if (settingsChanged) {
                        try {
                            // A 200 ms pause separates the last setting from the command that
                            // follows.
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reboot the device so the changed settings are applied.
                        if (device != null) {
                            device.sendIOCtrl_outer(79, null, 0);
                        }
                        // Waits 50 × 100 ms, about five seconds, after command 79 before the wait
                        // dialog closes and the screen finishes.
                        for (int i = 0; i < 50; i++) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached with or without changes, so leaving always ends in finish and its
                    // admin-password unlock.
                    waiting = false;
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    finish();
                }
            }).start();
        }
    };

    private View.OnClickListener modifyDevicePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a fresh password dialog on each click, with the password-rule section hidden.
            View rootView = View.inflate(ActivityScSettingAdvanced.this, com.luda.farmcam.R.layout.modify_dev_passwd, null);
            rootView.findViewById(com.luda.farmcam.R.id.linoutPasswordJudgmentCondition).setVisibility(View.GONE);
            settingDialog = new MessageDialog(ActivityScSettingAdvanced.this);
            MessageDialog dialog = settingDialog;
            dialog.setTitle(getResources().getString(com.luda.farmcam.R.string.dialog_ModifyDevPasswd));
            dialog.setView(rootView);
            final EditText oldPasswordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.edtOldPassword);
            oldPasswordEdit.setTextColor(Color.BLACK);
            final EditText newPasswordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.edtNewPassword);
            newPasswordEdit.setTextColor(Color.BLACK);
            final EditText confirmPasswordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.edtConfirmPassword);
            confirmPasswordEdit.setTextColor(Color.BLACK);
            settingDialog.setPositiveButton(getResources().getString(com.luda.farmcam.R.string.btn_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String oldPassword = oldPasswordEdit.getText().toString();
                    String newPassword = newPasswordEdit.getText().toString();
                    String confirmPassword = confirmPasswordEdit.getText().toString();
                    // All three fields must be filled and the new password must equal the
                    // confirmation. Otherwise a toast explains the problem and the dialog stays
                    // open.
                    if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty()) {
                        if (!newPassword.equals(confirmPassword)) {
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.tips_new_passwords_do_not_match).toString());
                            return;
                        }
                        // The helper gets the old password, the new password and the stored
                        // password, and its return value becomes devicePassword. Reply 22 later
                        // decides whether that value is saved.
                        devicePassword = settingHelper.setDevicePassword(oldPassword, newPassword, devicePassword);
                        if (settingDialog != null && settingDialog.isShowing()) {
                            settingDialog.dismiss();
                        }
                        return;
                    }
                    ToastUtil.show(ActivityScSettingAdvanced.this,
                            getText(com.luda.farmcam.R.string.tips_all_columns_need_to_be_filled).toString());
                }
            });
            settingDialog.setNegativeButton(getResources().getString(com.luda.farmcam.R.string.btn_cancel), null);
            settingDialog.show();
        }
    };

    private View.OnClickListener modifyAdminPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the admin-password dialog with the same three fields and the rule section
            // hidden.
            View rootView = View.inflate(ActivityScSettingAdvanced.this, com.luda.farmcam.R.layout.modify_admin_passwd,
                    null);
            rootView.findViewById(com.luda.farmcam.R.id.linoutPasswordJudgmentCondition).setVisibility(View.GONE);
            settingDialog = new MessageDialog(ActivityScSettingAdvanced.this);
            MessageDialog dialog = settingDialog;
            dialog.setTitle(getResources().getString(com.luda.farmcam.R.string.dialog_ModifyAdminPasswd));
            dialog.setView(rootView);
            final EditText oldPasswordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.edtOldPassword);
            oldPasswordEdit.setTextColor(Color.BLACK);
            final EditText newPasswordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.edtNewPassword);
            newPasswordEdit.setTextColor(Color.BLACK);
            final EditText confirmPasswordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.edtConfirmPassword);
            confirmPasswordEdit.setTextColor(Color.BLACK);
            settingDialog.setPositiveButton(getResources().getString(com.luda.farmcam.R.string.btn_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String oldPassword = oldPasswordEdit.getText().toString();
                    String newPassword = newPasswordEdit.getText().toString();
                    String confirmPassword = confirmPasswordEdit.getText().toString();
                    if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty()) {
                        if (!newPassword.equals(confirmPassword)) {
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.tips_new_passwords_do_not_match).toString());
                            return;
                        }
                        // Success or failure arrives later as reply 50. This handler leaves the
                        // dialog open after sending.
                        settingHelper.setAdminPassword(oldPassword, newPassword);
                        return;
                    }
                    ToastUtil.show(ActivityScSettingAdvanced.this,
                            getText(com.luda.farmcam.R.string.tips_all_columns_need_to_be_filled).toString());
                }
            });
            settingDialog.setNegativeButton(getResources().getString(com.luda.farmcam.R.string.btn_cancel), null);
            settingDialog.show();
        }
    };

    /**
     * Handles IOCtrl responses from the device; the payload arrives in the "data" bundle entry.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The payload is the "data" entry that onRecvIOCtrlData adds. Messages from
            // updateAVInfo or with null data have none, so the cases that need a buffer skip them.
            Bundle bundle = msg.getData();
            byte[] buffer = null;
            if (bundle != null) {
                buffer = bundle.getByteArray("data");
            }

            switch (msg.what) {
                // Device-info reply: parsed from offset 0. It fills the version and storage labels
                // and moves each spinner or switch whose shown value differs from the device
                // value.
                case 6: // device info
                    if (buffer != null) {
                        Ex_IOCTRLSensorCamDeviceInfoResp deviceInfo = new Ex_IOCTRLSensorCamDeviceInfoResp();
                        deviceInfo.setData(buffer, 0);
                        deviceTypeView.setText(deviceInfo.getDeviceType());
                        // The firmware and MCU versions are shown inside CAM(...) and MCU(...);
                        // the storage figures are shown in MB as reported.
                        deviceModelView.setText("CAM(" + deviceInfo.getFWVersion() + ")");
                        deviceVersionView.setText("MCU(" + deviceInfo.getMcuVersion() + ")");
                        storageTotalView.setText(deviceInfo.getTotal() + " MB");
                        // Kept for the upgrade check, which needs at least 10 MB free.
                        freeStorageMb = deviceInfo.getFree();
                        storageFreeView.setText(freeStorageMb + " MB");
                        // Wi-Fi values are taken from the first reply only. Later refreshes keep
                        // the SSID and password the user chose in the Wi-Fi dialog.
                        if (firstInfo) {
                            firstInfo = false;
                            wifiSsidView.setText(deviceInfo.getSsid());
                            originalSsid = deviceInfo.getSsid();
                            originalPassword = deviceInfo.getPassword();
                            wifiPassword = originalPassword;
                        }
                        // Each control is changed only if it differs from the device value.
                        // Brightness 130 maps to position 130 / 42 = 3, and the listener then
                        // records that position without sending, since no touch preceded it.
                        if (brightnessIndex(deviceInfo.getBrightness()) != brightnessSpinner.getSelectedItemPosition()) {
                            brightnessSpinner.setSelection(brightnessIndex(deviceInfo.getBrightness()));
                        }
                        if (savingTimeIndex(deviceInfo.getSavingTime()) != powerSaveSpinner.getSelectedItemPosition()) {
                            powerSaveSpinner.setSelection(savingTimeIndex(deviceInfo.getSavingTime()));
                        }
                        if (ringIndex(deviceInfo.getRing()) != ringSpinner.getSelectedItemPosition()) {
                            ringSpinner.setSelection(ringIndex(deviceInfo.getRing()));
                        }
                        if (framerateIndex(deviceInfo.getFramerate()) != framerateSpinner.getSelectedItemPosition()) {
                            framerateSpinner.setSelection(framerateIndex(deviceInfo.getFramerate()));
                        }
                        if (recCycleIndex(deviceInfo.getRecCycle()) != recCycleSpinner.getSelectedItemPosition()) {
                            recCycleSpinner.setSelection(recCycleIndex(deviceInfo.getRecCycle()));
                        }
                        if (bitRateIndex(deviceInfo.getBitRate()) != bitRateSpinner.getSelectedItemPosition()) {
                            bitRateSpinner.setSelection(bitRateIndex(deviceInfo.getBitRate()));
                        }
                        if (sensorFrequencyIndex(deviceInfo.getSensorFrequency())
                                != environmentModeSpinner.getSelectedItemPosition()) {
                            environmentModeSpinner.setSelection(sensorFrequencyIndex(deviceInfo.getSensorFrequency()));
                        }
                        // Resolution positions equal the device values directly. The resolution
                        // listener sends the position as is, too.
                        if (deviceInfo.getResolution() != resolutionSpinner.getSelectedItemPosition()) {
                            resolutionSpinner.setSelection(deviceInfo.getResolution());
                        }
                        // The doorbell track is 1-based and the spinner 0-based, so track 3 shows
                        // as position 2.
                        if (deviceInfo.getDoorBellTrack() != ringtoneSpinner.getSelectedItemPosition() + 1) {
                            ringtoneSpinner.setSelection(deviceInfo.getDoorBellTrack() - 1);
                        }
                        if (deviceInfo.getDoorBellVolume() != volumeSpinner.getSelectedItemPosition()) {
                            volumeSpinner.setSelection(deviceInfo.getDoorBellVolume());
                        }
                        // Relay durations 3 and 5 map to positions 1 and 2, and anything else to
                        // 0, for all three relays.
                        if (relayTriggerIndex(deviceInfo.getRelayTrigger(0)) != lock1Spinner.getSelectedItemPosition()) {
                            lock1Spinner.setSelection(relayTriggerIndex(deviceInfo.getRelayTrigger(0)));
                        }
                        if (relayTriggerIndex(deviceInfo.getRelayTrigger(1)) != lock2Spinner.getSelectedItemPosition()) {
                            lock2Spinner.setSelection(relayTriggerIndex(deviceInfo.getRelayTrigger(1)));
                        }
                        if (relayTriggerIndex(deviceInfo.getRelayTrigger(2)) != doorbellSpinner.getSelectedItemPosition()) {
                            doorbellSpinner.setSelection(relayTriggerIndex(deviceInfo.getRelayTrigger(2)));
                        }
                        // The last door-chime position follows the device here, so a busy reply in
                        // case 257 can restore the track the device really has.
                        lastDoorChimePos = deviceInfo.getRF433DCTracks();
                        if (deviceInfo.getRF433DCTracks() != doorChimeSpinner.getSelectedItemPosition()) {
                            doorChimeSpinner.setSelection(deviceInfo.getRF433DCTracks());
                        }
                        if (deviceInfo.isNotifyEnable() != notifyEnableSwitch.isChecked()) {
                            notifyEnableSwitch.setChecked(deviceInfo.isNotifyEnable());
                        }
                        // Any overwrite value above 0 counts as enabled.
                        if ((deviceInfo.getSdcardOverwrite() > 0) != sdcardOverwriteSwitch.isChecked()) {
                            sdcardOverwriteSwitch.setChecked(deviceInfo.getSdcardOverwrite() > 0);
                        }
                        if (deviceInfo.isMotionDetect() != pirEnableSwitch.isChecked()) {
                            pirEnableSwitch.setChecked(deviceInfo.isMotionDetect());
                        }
                        if (deviceInfo.isWhiteLightEnabled() != nightModeSwitch.isChecked()) {
                            nightModeSwitch.setChecked(deviceInfo.isWhiteLightEnabled());
                        }
                        if (deviceInfo.isBlueAndRedLightEnabled() != statusLedSwitch.isChecked()) {
                            statusLedSwitch.setChecked(deviceInfo.isBlueAndRedLightEnabled());
                        }
                        if (deviceInfo.getWifiWakeUpSwitch() != remoteAccessSwitch.isChecked()) {
                            remoteAccessSwitch.setChecked(deviceInfo.getWifiWakeUpSwitch());
                        }
                        // While the user has touched the record mode, the device value is ignored,
                        // so the pending choice survives refreshes until exit.
                        // The record mode goes out as 4 minus the position and comes back the same way.
                        if (!recordModeTouched) {
                            if (4 - deviceInfo.getRecordMode() != recordModeSpinner.getSelectedItemPosition()) {
                                recordModeSpinner.setSelection(4 - deviceInfo.getRecordMode());
                            }
                            lastRecordModePos = 4 - deviceInfo.getRecordMode();
                        }
                        // With extended settings supported, completion waits for reply 235, which
                        // also supplies the blocks the dialogs need. Otherwise the screen is ready
                        // as soon as this reply is in.
                        if (device.isGetExtendSettingSupported()) {
                            device.getExtendSetting();
                        } else {
                            deviceReady = true;
                            finishPendingCommand();
                        }
                    }
                    break;

                case 22: // device password result
                    if (buffer != null) {
                        // A first byte of 0 means the device accepted the new password. Only then
                        // is devicePassword copied to the device object, the TabCameras row with
                        // the device's _id and, when logged in, the cloud record.
                        if (buffer[0] == 0 && device != null) {
                            device.setView_pwd(devicePassword);
                            ContentValues cv = new ContentValues();
                            // The password is stored encoded through DatabaseHelper.encodeString.
                            cv.put("view_pwd", DatabaseHelper.encodeString(devicePassword));
                            try {
                                DatabaseHelper.update(ActivityScSettingAdvanced.this, "TabCameras", cv, (int) device.get_id());
                                // A database or cloud exception is only printed, and the save
                                // notice below still shows.
                                JswOmgWebController controller = JswOmgWebController.getWebController(
                                        ActivityScSettingAdvanced.this,
                                        getString(com.luda.farmcam.R.string.config_cloud_server_domain));
                                if (controller.isLogined()) {
                                    controller.setDid(device.getDev_id1());
                                    controller.setName(device.getCam_name());
                                    controller.setPassword(device.getView_pwd());
                                    controller.editDid();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 1,
                                    Integer.valueOf(com.luda.farmcam.R.string.tips_save7), false);
                            waitDialog.setCancelable(false);
                            waitDialog.show();
                        } else {
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.tips_fail_set_password).toString());
                        }
                    }
                    break;

                case 50: // admin password result
                    if (buffer != null) {
                        // A non-zero first byte means the admin password was refused; 0 shows the
                        // save notice.
                        if (buffer[0] != 0) {
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.tips_fail_set_admin_password).toString());
                        } else {
                            waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 1,
                                    Integer.valueOf(com.luda.farmcam.R.string.tips_save7), false);
                            waitDialog.setCancelable(false);
                            waitDialog.show();
                        }
                    }
                    break;

                case 72: // alarm notification state
                    if (buffer != null) {
                        // The first byte mirrors the notification state: 0 turns the switch off
                        // and any other value on. finishPendingCommand does nothing unless
                        // deviceReady is set, so during a refresh the wait still ends with the
                        // info reply.
                        if (buffer[0] == 0) {
                            notifyEnableSwitch.setChecked(false);
                        } else {
                            notifyEnableSwitch.setChecked(true);
                        }
                        finishPendingCommand();
                    }
                    break;

                case 231: // doorbell setting
                    if (buffer != null) {
                        // The doorbell reply carries the track, and completion is delayed by 80 ms
                        // per track number. Track 5 waits 400 ms and track 25 waits 2000 ms.
                        int track = Ex_IOCTRLOvDoorBellSetting.setByte(buffer).track;
                        scheduleCompletionCheck(track * 80);
                    }
                    break;

                case 235: // extended settings
                    if (buffer != null) {
                        // Extended-settings reply: fills the RSSI, hardware, battery and module
                        // labels. It keeps the six setting blocks that the sensor, PIR, doorbell,
                        // wake-button and system dialogs edit.
                        Ex_IOCTRLSensorCamExtendSettingResp resp = new Ex_IOCTRLSensorCamExtendSettingResp();
                        resp.setData(buffer, 0);
                        rssiView.setText("" + resp.getWifiSetting().rssi);
                        hwVersionView.setText("" + resp.getSystemSetting().getHardwardVersion());
                        batteryLevelView.setText("" + resp.getSystemSetting().batteryLevel);
                        // moduleStatusText returns null for any status other than 0 or 1.
                        moduleStatusView.setText(moduleStatusText(resp.getModuleSetting().status));
                        dayCameraSetting = resp.getDayCameraSetting();
                        nightCameraSetting = resp.getNightCameraSetting();
                        pirSetting = resp.getPirSetting();
                        doorbellSetting = resp.getDoorbellSetting();
                        wakeButtonSetting = resp.getWakeButtonSetting();
                        systemSetting = resp.getSystemSetting();
                        // Marks the screen ready and ends the wait, the last step of a refresh on
                        // devices with extended settings.
                        deviceReady = true;
                        finishPendingCommand();
                    }
                    break;

                case 255:
                    if (buffer != null) {
                        // Completion is queued with no delay, so it runs after this message has
                        // been handled.
                        scheduleCompletionCheck(0);
                    }
                    break;

                case 257: // door chime track
                    if (buffer != null) {
                        // The first byte is read unsigned, so 0xFF compares as 255 rather than -1.
                        int rf433Ring = buffer[0] & 0xFF;
                        // 0xFF means the door chime is busy and the track was not changed.
                        if (rf433Ring == 0xFF) {
                            // The busy path puts the spinner back and clears the wait, gate and
                            // timer itself, instead of posting completion, so no save notice
                            // appears.
                            doorChimeSpinner.setSelection(lastDoorChimePos);
                            ToastUtil.show(ActivityScSettingAdvanced.this,
                                    getText(com.luda.farmcam.R.string.toast_door_chime_busy).toString());
                            deviceReady = true;
                            waiting = false;
                            if (waitDialog != null) {
                                waitDialog.dismiss();
                            }
                            commandPending = false;
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }
                            return;
                        }
                        // An accepted track becomes the new last position before completion is
                        // queued.
                        lastDoorChimePos = rf433Ring;
                        scheduleCompletionCheck(0);
                    }
                    break;

                case 65281: // posted by scheduleCompletionCheck
                    // Readiness is restored before finishPendingCommand, which does nothing while
                    // deviceReady is false.
                    deviceReady = true;
                    finishPendingCommand();
                    break;

                default:
                    break;
            }
        }
    };

    // Collects the 2.4 GHz networks that are not camera access points and shows them in a list.
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs once per scan, from either the broadcast or the 7-second fallback: the receiver
            // removes a queued fallback, and once the fallback has run the receiver is
            // unregistered.
            unregisterReceiver(wifiScanRcvr);
            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            for (int index = 0; index < wifiScanList.size(); index++) {
                int frequency = wifiScanList.get(index).frequency;
                // Frequencies are in MHz, so 2437 is kept and 5180 is dropped. Camera access
                // points are excluded by P2PDev.isCameraAp, and an SSID seen from two access
                // points is added twice.
                if (frequency >= 2400 && frequency <= 2500 && !P2PDev.isCameraAp(wifiScanList.get(index).SSID)) {
                    wifiSsidList.add(wifiScanList.get(index).SSID);
                    Log.d("JswSetting", "SSID=" + wifiScanList.get(index).SSID);
                }
            }
            // Closes the scanning dialog and opens the list of collected SSIDs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    showWifiListDialog();
                }
            });
        }
    };

    @Override
    public void finish() {
        // Every exit path (back, timeout, successful upgrade) passes here, so the admin-password
        // unlock is sent and the OTA manager is destroyed before the activity closes.
        releaseAdminPasswordLock();
        if (otaManager != null) {
            otaManager.destroy();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through backListener, so pending Wi-Fi and record-mode changes are
        // sent on this path too.
        backButton.callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.luda.farmcam.R.layout.sc_setting_advanced);
        // A missing extra gives -1 and leaves device null. The screen still builds, with the
        // device-dependent rows hidden by updateLayoutVisibility.
        devIndex = getIntent().getIntExtra("P2PDev_index", -1);
        if (devIndex >= 0) {
            device = ActivityMain.deviceList.get(devIndex);
            device.regRecvIOCtrlListener(this);
        }
        // Closes the command gate until the first load completes. Touches that happen while the
        // initial data arrives therefore send nothing.
        commandPending = true;
        // The helper gets the device and this activity as its listener; its hub-camera callbacks
        // are overridden with empty bodies.
        settingHelper = new SettingAdvancedHelper(device, this) {
            @Override
            public void onHubCameraGetSubCamera(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subDeviceList) {
            }

            @Override
            public void onHubCameraGetSubCameraNewFwInfo(Ex_IOCTRLMultiDeviceGetNewFwInfo ioCmd) {
            }
        };
        // Views must be found before listeners are bound and spinners get adapters. Adapters must
        // exist before refreshDeviceInfo, so the reply can set selections.
        findViews();
        bindButtonListeners();
        updateLayoutVisibility();
        refreshDeviceInfo();
        // Clears any change flag raised during setup, so leaving without edits does not reboot the
        // device.
        settingsChanged = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing can throw once the window is gone, and that exception is swallowed.
        if (waitDialog != null) {
            try {
                waitDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and handled like the on-screen back button. Other keys go
        // to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops device callbacks while the screen is not in front; onResume registers both
        // listeners again.
        if (device != null) {
            device.unregRecvIOCtrlListener(this);
            device.unregAVListener(this);
        }
    }

    @Override
    public void onRecvIOCtrlData(int type, Object ioData, byte[] data) {
        // The handler was created with the activity on the main thread. Posting to it moves the
        // reply off the device's callback thread, and msg.what selects the case in handleMessage.
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = ioData;
        // Without data no bundle is attached, and cases that need a buffer ignore the message.
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (device != null) {
            device.regRecvIOCtrlListener(this);
            device.regAVListener(this);
        }
    }

    @Override
    public void updateAVInfo(int type, Object data, int arg1, int arg2) {
        // AV events use the same handler but carry no data bundle. A type matching a handled case
        // that needs a buffer therefore does nothing there.
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = data;
        messageHandler.sendMessage(msg);
    }

    private void showSystemDialog() {
        View rootView = LayoutInflater.from(this).inflate(com.luda.farmcam.R.layout.dialog_sc_system_setting, null);

        // The positive button is built with a null listener and given its real one after show.
        // getButton returns null before show, and the builder's own listener would close the
        // dialog even when the input is rejected.
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setView(rootView)
                .setPositiveButton(com.luda.farmcam.R.string.btn_save, null)
                .setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Fills the time-format spinner and the four push switches from systemSetting, which must
        // already hold reply 235.
        initSystemViews(rootView);

        int btnColor = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPos != null) {
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the dialog values into the stored systemSetting object, sends it
                    // serialized as command 236, and refreshes so the wait closes on the next
                    // reply.
                    if (device != null) {
                        systemSetting.timeFormat = timeFormatSpinner.getSelectedItemPosition();
                        systemSetting.alarm.enable = pushEnableSwitch.isChecked();
                        systemSetting.alarm.lowBattery = lowBatteryPushSwitch.isChecked();
                        systemSetting.alarm.sdError = sdErrorPushSwitch.isChecked();
                        systemSetting.alarm.sdLow = sdLowPushSwitch.isChecked();
                        byte[] data = Ex_IOCTRLSensorCamExtendSettingResp.parseSystemSetting(systemSetting);
                        device.sendIOCtrl_outer(236, data, data.length);
                    }
                    refreshDeviceInfo();
                    dialog.dismiss();
                }
            });

            btnPos.setTextColor(btnColor);
            btnPos.invalidate();
        }

        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNeg != null) {
            btnNeg.setTextColor(btnColor);
            btnNeg.invalidate();
        }
    }

    private void showFirmwareUpdateDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Offers to install a downloaded image. OK clicks firmwareUpdateButton, whose text now
        // shows the update label, so the upgrade path runs, free-storage check included.
        String updateText = getResources().getString(com.luda.farmcam.R.string.sc_update_firmware);
        SpannableString ss = new SpannableString(updateText);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, updateText.length(), 0);
        ssb.append(ss);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setMessage(ss)
                .setPositiveButton(com.luda.farmcam.R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                firmwareUpdateButton.callOnClick();
            }
        }).setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        // Cannot be dismissed by back or an outside touch, so one of the two buttons must be
        // chosen.
        dialog.setCancelable(false);
        dialog.show();
        int color = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
            positiveButton.invalidate();
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(color);
            negativeButton.invalidate();
        }
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setGravity(Gravity.CENTER);
        }
    }

    private void showWakeButtonDialog() {
        View rootView = LayoutInflater.from(this).inflate(com.luda.farmcam.R.layout.dialog_sc_wake_button_setting, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setView(rootView)
                .setPositiveButton(com.luda.farmcam.R.string.btn_save, null)
                .setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Seeds the shared trigger fields from wakeButtonSetting.
        bindWakeButtonViews(rootView);

        int btnColor = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPos != null) {
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fieldNumber turns empty or non-numeric text into Integer.MAX_VALUE, so such
                    // input gets the out-of-range toast; for example "abc" or "31" rejects the
                    // save.
                    int delayTime = fieldNumber(delayCaptureEdit);
                    if (delayTime > 30) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_delay_capture_time_not_in_range).toString());
                        return;
                    }
                    int resetTime = fieldNumber(resetTimeEdit);
                    if (resetTime > 120) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_reset_time_not_in_range).toString());
                        return;
                    }

                    if (device != null) {
                        // A new TriggerSetting is filled from the dialog and sent as command 232.
                        // The parseInt calls below follow the fieldNumber checks, so they get
                        // numeric text.
                        Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting triggerSetting =
                                new Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting();
                        triggerSetting.enable = triggerEnableSwitch.isChecked();
                        triggerSetting.enableCapture = captureEnableSwitch.isChecked();
                        triggerSetting.delayCaptureTime = Integer.parseInt(delayCaptureEdit.getText().toString());
                        triggerSetting.resetTime = Integer.parseInt(resetTimeEdit.getText().toString());
                        triggerSetting.lcd = lcdEnableSwitch.isChecked();
                        triggerSetting.getPushAlarm().enable = pushEnableSwitch.isChecked();
                        triggerSetting.getPushAlarm().fileDone = fileDonePushSwitch.isChecked();
                        triggerSetting.getModuleAlarm().enable = moduleEnableSwitch.isChecked();
                        triggerSetting.getModuleAlarm().fileDone = moduleFileDoneSwitch.isChecked();
                        byte[] data = Ex_IOCTRLSensorCamExtendSettingResp.parseTriggerSetting(triggerSetting);
                        device.sendIOCtrl_outer(232, data, data.length);
                    }
                    // The refresh shows a wait that closes on the next device reply, and the
                    // dialog is dismissed.
                    refreshDeviceInfo();
                    dialog.dismiss();
                }
            });

            btnPos.setTextColor(btnColor);
            btnPos.invalidate();
        }

        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNeg != null) {
            btnNeg.setTextColor(btnColor);
            btnNeg.invalidate();
        }
    }

    private void releaseAdminPasswordLock() {
        // Sends the admin-password unlock on a new thread, so finish does not wait for the device
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    device.snedAuthenticateAdminPasswordUnlock();
                }
            }
        }).start();
    }

    private void showNoWifiDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // A notice shown when the Wi-Fi dialog is confirmed with an empty network name.
        String updateText = getResources().getString(com.luda.farmcam.R.string.sc_null_wifi);
        SpannableString ss = new SpannableString(updateText);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, updateText.length(), 0);
        ssb.append(ss);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setMessage(ss)
                .setPositiveButton(com.luda.farmcam.R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        int color = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
            positiveButton.invalidate();
        }
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        msgView.setGravity(Gravity.CENTER);
    }

    private void showPirDialog() {
        View rootView = LayoutInflater.from(this).inflate(com.luda.farmcam.R.layout.dialog_sc_pir_setting, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setView(rootView)
                .setPositiveButton(com.luda.farmcam.R.string.btn_save, null)
                .setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Seeds the shared trigger fields and the sensitivity spinner from pirSetting.
        bindPirViews(rootView);

        int btnColor = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPos != null) {
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int delayTime = fieldNumber(delayCaptureEdit);
                    if (delayTime > 30) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_delay_capture_time_not_in_range).toString());
                        return;
                    }
                    int resetTime = fieldNumber(resetTimeEdit);
                    if (resetTime > 120) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_reset_time_not_in_range).toString());
                        return;
                    }

                    if (device != null) {
                        Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting triggerSetting =
                                new Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting();
                        triggerSetting.enable = triggerEnableSwitch.isChecked();
                        triggerSetting.enableCapture = captureEnableSwitch.isChecked();
                        // Sensitivity is sent 1-based: position 2 sends 3. Otherwise the block
                        // matches the wake-button save, plus the PIR push and module switches, and
                        // goes out as command 228.
                        triggerSetting.sensitivity = dialogSpinner.getSelectedItemPosition() + 1;
                        triggerSetting.delayCaptureTime = Integer.parseInt(delayCaptureEdit.getText().toString());
                        triggerSetting.resetTime = Integer.parseInt(resetTimeEdit.getText().toString());
                        triggerSetting.lcd = lcdEnableSwitch.isChecked();
                        triggerSetting.getPushAlarm().enable = pushEnableSwitch.isChecked();
                        triggerSetting.getPushAlarm().pir = pirPushSwitch.isChecked();
                        triggerSetting.getPushAlarm().fileDone = fileDonePushSwitch.isChecked();
                        triggerSetting.getModuleAlarm().enable = moduleEnableSwitch.isChecked();
                        triggerSetting.getModuleAlarm().pir = pirModuleSwitch.isChecked();
                        triggerSetting.getModuleAlarm().fileDone = moduleFileDoneSwitch.isChecked();
                        byte[] data = Ex_IOCTRLSensorCamExtendSettingResp.parseTriggerSetting(triggerSetting);
                        device.sendIOCtrl_outer(228, data, data.length);
                    }
                    refreshDeviceInfo();
                    dialog.dismiss();
                }
            });

            btnPos.setTextColor(btnColor);
            btnPos.invalidate();
        }

        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNeg != null) {
            btnNeg.setTextColor(btnColor);
            btnNeg.invalidate();
        }
    }

    private void showNoSdCardDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Shown when the upgrade is started with less than 10 MB free.
        String updateText = getResources().getString(com.luda.farmcam.R.string.no_sd_card_for_firmware_update);
        SpannableString ss = new SpannableString(updateText);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, updateText.length(), 0);
        ssb.append(ss);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setMessage(ss)
                .setPositiveButton(com.luda.farmcam.R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        int color = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
            positiveButton.invalidate();
        }
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setGravity(Gravity.CENTER);
        }
    }

    private void showWifiListDialog() {
        // Wraps the list in a themed LinearLayout and gives it a white background with black
        // dividers.
        LinearLayout linearLayout = new LinearLayout(new ContextThemeWrapper(this, com.luda.farmcam.R.style.CustomListView));
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView lv = new ListView(this);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lv.setBackgroundColor(Color.WHITE);
        lv.setDivider(new ColorDrawable(getResources().getColor(com.luda.farmcam.R.color.black)));
        lv.setDividerHeight(2);
        lv.setFadingEdgeLength(1);
        // The adapter shows wifiSsidList itself, and each row's text is set to black on the white
        // list.
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wifiSsidList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                return view;
            }
        });
        linearLayout.addView(lv);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.ListDialogCustom)).setView(linearLayout)
                .setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Log.d("JswSetting", "Listsize=" + wifiSsidList.size());

        // Picking a different SSID fills the network field and clears the password. Picking the
        // SSID already there keeps the typed password.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String ssid = wifiSsidList.get(position);
                if (!ssid.equals(networkEdit.getText().toString())) {
                    networkEdit.setText(ssid);
                    passwordEdit.setText("");
                }
                dialog.cancel();
            }
        });
    }

    private void showSensorDialog() {
        View rootView = LayoutInflater.from(this).inflate(com.luda.farmcam.R.layout.dialog_sc_sensor_setting, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setView(rootView)
                .setPositiveButton(com.luda.farmcam.R.string.btn_save, null)
                .setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Seeds the six fields from dayCameraSetting and nightCameraSetting, which must hold reply
        // 235.
        bindCameraViews(rootView);

        int btnColor = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPos != null) {
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Day and night values are checked as pairs: contrast and saturation above 8,
                    // or brightness above 255, reject the save. Empty or non-numeric text counts
                    // as too large.
                    if (fieldNumber(contrastEdit) > 8
                            || fieldNumber(contrastNightEdit) > 8) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_contrast_not_in_range).toString());
                        return;
                    }
                    if (fieldNumber(brightnessEdit) > 255
                            || fieldNumber(brightnessNightEdit) > 255) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_brightness_not_in_range).toString());
                        return;
                    }
                    if (fieldNumber(saturationEdit) > 8
                            || fieldNumber(saturationNightEdit) > 8) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_saturation_not_in_range).toString());
                        return;
                    }

                    if (device != null) {
                        // New day and night CameraSetting objects go out as command 226.
                        // settingsChanged is set, so leaving the screen later sends command 79.
                        Ex_IOCTRLSensorCamExtendSettingResp.CameraSetting daySetting =
                                new Ex_IOCTRLSensorCamExtendSettingResp.CameraSetting();
                        daySetting.contrast = Integer.parseInt(contrastEdit.getText().toString());
                        daySetting.brightness = Integer.parseInt(brightnessEdit.getText().toString());
                        daySetting.saturation = Integer.parseInt(saturationEdit.getText().toString());
                        Ex_IOCTRLSensorCamExtendSettingResp.CameraSetting nightSetting =
                                new Ex_IOCTRLSensorCamExtendSettingResp.CameraSetting();
                        nightSetting.contrast = Integer.parseInt(contrastNightEdit.getText().toString());
                        nightSetting.brightness = Integer.parseInt(brightnessNightEdit.getText().toString());
                        nightSetting.saturation = Integer.parseInt(saturationNightEdit.getText().toString());
                        byte[] data = Ex_IOCTRLSensorCamExtendSettingResp.parseCameraSetting(daySetting, nightSetting);
                        device.sendIOCtrl_outer(226, data, data.length);
                        settingsChanged = true;
                    }
                    refreshDeviceInfo();
                    dialog.dismiss();
                }
            });

            btnPos.setTextColor(btnColor);
            btnPos.invalidate();
        }

        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNeg != null) {
            btnNeg.setTextColor(btnColor);
            btnNeg.invalidate();
        }
    }

    /**
     * Posts the internal completion message after the given delay in milliseconds.
     */
    private void scheduleCompletionCheck(int delay) {
        Message checkMsg = messageHandler.obtainMessage();
        checkMsg.what = 65281;
        // A delay of 0 still queues the message behind the one being handled.
        messageHandler.sendMessageDelayed(checkMsg, delay);
    }

    private void setupPowerSaveSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_powersaving_time, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerSaveSpinner.setAdapter(adapter);
        // Shares the touch-flag pattern used by the other main-layout spinners: a pick is sent
        // only if a touch came first and the position changed.
        powerSaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only selections made by the user's touch are sent to the device.
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastPowerSavePos != position) {
                        // Position 0 to 3 sends 30, 60, 90 or 120 through powerSaveCode.
                        // savingTimeIndex maps those back to the same positions.
                        sendByteCommand(184, powerSaveCode(powerSaveSpinner.getSelectedItemPosition()), true);
                        settingsChanged = true;
                    }
                }
                // Updated on every callback, including programmatic ones, so the next comparison
                // uses what is actually shown.
                lastPowerSavePos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        powerSaveSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                // Returning false leaves the touch to the spinner, so its dropdown still opens.
                return false;
            }
        });
        // Starts at position 0 until the device-info reply moves it.
        powerSaveSpinner.setSelection(0);
        powerSaveSpinner.setEnabled(true);
    }

    private int brightnessIndex(int brightness) {
        // Integer steps of 42, clamped to 0..6. For example, 130 gives 3 and 255 gives 6 (255 / 42
        // = 6). brightnessCode maps back: position 3 sends 129, and 129 / 42 = 3.
        int index = brightness / 42;
        if (index < 0) {
            index = 0;
        }
        return index >= 6 ? 6 : index;
    }

    private void setupRecCycleSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, com.luda.farmcam.R.array.sc_reccycle,
                com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recCycleSpinner.setAdapter(adapter);
        recCycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Set after the user cancels the reminder dialog and the old position is restored.
                if (skipSelection) {
                    // Hands the flag on, so the pick made in the dropdown that the cancel path
                    // reopens is treated as a user pick.
                    skipSelection = false;
                    spinnerTouched = true;
                    return;
                }
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastRecCyclePos != position) {
                        // Positions 3 and 4 send 30 and 60 through recCycleCode and need
                        // confirmation first. The early return leaves lastRecCyclePos at the old
                        // value, so cancel can restore it.
                        if (position >= 3) {
                            showRecCycleRemindDialog(getText(com.luda.farmcam.R.string.dialog_rec_cycle_remind).toString());
                            return;
                        }
                        // Positions 0 to 2 send 5, 10 or 15 without asking, and recCycleIndex
                        // reads them back to the same positions.
                        sendByteCommand(166, recCycleCode(recCycleSpinner.getSelectedItemPosition()), true);
                        settingsChanged = true;
                    }
                }
                lastRecCyclePos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        recCycleSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        recCycleSpinner.setSelection(0);
        recCycleSpinner.setEnabled(true);
    }

    private void setupRecordModeSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_record_mode, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recordModeSpinner.setAdapter(adapter);
        // No listener work: the choice is read by backListener on exit.
        recordModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The record mode is only sent when leaving the screen.
        recordModeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    recordModeTouched = true;
                }
                return false;
            }
        });
        // Device info replaces this start position until the user touches the spinner.
        recordModeSpinner.setSelection(0);
        recordModeSpinner.setEnabled(true);
    }

    private void setupRelaySpinners() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.relay_trigger_duration, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // All three relay spinners share this adapter and so list the same durations.
        lock1Spinner.setAdapter(adapter);
        lock1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastRelay1Pos != position) {
                        // Sends the durations of all three relays, not only the one changed.
                        // Positions 1, 0 and 2 send 3, 1 and 5.
                        sendRelayTriggerSetting(relayDurationCode(lock1Spinner.getSelectedItemPosition()),
                                relayDurationCode(lock2Spinner.getSelectedItemPosition()),
                                relayDurationCode(doorbellSpinner.getSelectedItemPosition()));
                    }
                }
                // Each relay spinner keeps its own last position, though the touch flag is shared.
                lastRelay1Pos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        lock1Spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        lock1Spinner.setSelection(0);
        lock1Spinner.setEnabled(true);

        lock2Spinner.setAdapter(adapter);
        lock2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastRelay2Pos != position) {
                        sendRelayTriggerSetting(relayDurationCode(lock1Spinner.getSelectedItemPosition()),
                                relayDurationCode(lock2Spinner.getSelectedItemPosition()),
                                relayDurationCode(doorbellSpinner.getSelectedItemPosition()));
                    }
                }
                lastRelay2Pos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        lock2Spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        lock2Spinner.setSelection(0);
        lock2Spinner.setEnabled(true);

        doorbellSpinner.setAdapter(adapter);
        doorbellSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastRelay3Pos != position) {
                        sendRelayTriggerSetting(relayDurationCode(lock1Spinner.getSelectedItemPosition()),
                                relayDurationCode(lock2Spinner.getSelectedItemPosition()),
                                relayDurationCode(doorbellSpinner.getSelectedItemPosition()));
                    }
                }
                lastRelay3Pos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        doorbellSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        doorbellSpinner.setSelection(0);
        doorbellSpinner.setEnabled(true);
    }

    private void setupResolutionSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_resolution, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(adapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastResolutionPos != position) {
                        // The resolution position is sent unchanged as the command byte, and
                        // device info sets the spinner from the raw value.
                        sendByteCommand(148, (byte) resolutionSpinner.getSelectedItemPosition(), true);
                        settingsChanged = true;
                    }
                }
                lastResolutionPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        resolutionSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        resolutionSpinner.setSelection(0);
        resolutionSpinner.setEnabled(true);
    }

    private void setupRingSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, com.luda.farmcam.R.array.sc_ring,
                com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ringSpinner.setAdapter(adapter);
        ringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastRingPos != position) {
                        // Sends 1, 2 or 3 through ringtoneCode. This spinner does not set
                        // settingsChanged, so a ring change alone does not reboot on exit.
                        sendByteCommand(190, ringtoneCode(ringSpinner.getSelectedItemPosition()), true);
                    }
                }
                lastRingPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ringSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        ringSpinner.setSelection(0);
        ringSpinner.setEnabled(true);
    }

    private void setupRingtoneSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, com.luda.farmcam.R.array.sc_ringtone,
                com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ringtoneSpinner.setAdapter(adapter);
        ringtoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastRingtonePos != position) {
                        // Sends the ringtone track 1-based (position 0 sends track 1) together
                        // with the current volume position. Completion comes with reply 231.
                        sendDoorBellSetting(ringtoneSpinner.getSelectedItemPosition() + 1,
                                volumeSpinner.getSelectedItemPosition());
                    }
                }
                lastRingtonePos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ringtoneSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        ringtoneSpinner.setSelection(0);
        ringtoneSpinner.setEnabled(true);
    }

    private void setupSensitivitySpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_sensitivity, com.luda.farmcam.R.layout.sc_simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialogSpinner.setAdapter(adapter);
        dialogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Maps the stored 1-based sensitivity to a position, so 3 shows as position 2. pirSetting
        // must hold reply 235 here.
        dialogSpinner.setSelection(pirSetting.sensitivity - 1);
        dialogSpinner.setEnabled(true);
    }

    private void setupTimeFormatSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_time_format, com.luda.farmcam.R.layout.sc_simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeFormatSpinner.setAdapter(adapter);
        timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The time format value is used directly as the position.
        timeFormatSpinner.setSelection(systemSetting.timeFormat);
        timeFormatSpinner.setEnabled(true);
    }

    private void setupDoorbellVolumeSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, com.luda.farmcam.R.array.sc_volume,
                com.luda.farmcam.R.layout.sc_simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialogSpinner.setAdapter(adapter);
        dialogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The stored volume is used directly as the position, and the doorbell save sends the
        // position back unchanged.
        dialogSpinner.setSelection(doorbellSetting.volume);
        dialogSpinner.setEnabled(true);
    }

    private void startWifiScan() {
        // Shows a non-cancelable scanning dialog; scanRunnable dismisses it when the list is
        // ready.
        waitDialog = new LoadingDialog(this, 180000, Integer.valueOf(com.luda.farmcam.R.string.tips_scanning), null);
        waitDialog.setCancelable(false);
        waiting = true;
        waitDialog.show();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiScanRcvr = new WifiScanReceiver();
        // The receiver is registered before startScan, so a fast result broadcast is not missed.
        registerReceiver(wifiScanRcvr, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Clears the previous results, so the list holds only this scan.
        wifiSsidList.clear();
        wifiManager.startScan();
        // Fall back to the current results if no scan broadcast arrives in time.
        messageHandler.postDelayed(scanRunnable, 7000L);
    }

    private void bindButtonListeners() {
        // Binds the fixed buttons and switches. The remote-access switch is bound in
        // updateLayoutVisibility instead.
        backButton.setOnClickListener(backListener);
        modifyPasswordButton.setOnClickListener(modifyDevicePasswordListener);
        adminPasswordButton.setOnClickListener(modifyAdminPasswordListener);
        cloudSettingButton.setOnClickListener(cloudSettingListener);
        wifiSetupButton.setOnClickListener(wifiModifyListener);
        timeSetupButton.setOnClickListener(syncTimeListener);
        sensorSettingButton.setOnClickListener(sensorSettingListener);
        pirSettingButton.setOnClickListener(pirSettingListener);
        doorbellSettingButton.setOnClickListener(doorbellSettingListener);
        wakeButtonSettingButton.setOnClickListener(wakeButtonSettingListener);
        systemSettingButton.setOnClickListener(systemSettingListener);
        firmwareUpdateButton.setOnClickListener(firmwareUpdateListener);
        notifyEnableSwitch.setOnClickListener(notifyEnableListener);
        pirEnableSwitch.setOnClickListener(pirEnableListener);
        nightModeSwitch.setOnClickListener(nightModeListener);
        statusLedSwitch.setOnClickListener(statusLedListener);
        sdcardOverwriteSwitch.setOnClickListener(sdcardOverwriteListener);
        audioAecSwitch.setOnClickListener(audioAecListener);
    }

    private void showDoorbellDialog() {
        View rootView = LayoutInflater.from(this).inflate(com.luda.farmcam.R.layout.dialog_sc_doorbell_setting, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setView(rootView)
                .setPositiveButton(com.luda.farmcam.R.string.btn_save, null)
                .setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Seeds the shared trigger fields, the track field and the volume spinner from
        // doorbellSetting.
        bindDoorbellViews(rootView);

        int btnColor = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPos != null) {
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int delayTime = fieldNumber(delayCaptureEdit);
                    if (delayTime > 30) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_delay_capture_time_not_in_range).toString());
                        return;
                    }
                    int resetTime = fieldNumber(resetTimeEdit);
                    if (resetTime > 120) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.tips_reset_time_not_in_range).toString());
                        return;
                    }
                    // The ringtone track must be between 1 and 25: 0 and 26 both show the track
                    // notice and keep the dialog open.
                    if (fieldNumber(ringToneTrackEdit) <= 25
                            && fieldNumber(ringToneTrackEdit) >= 1) {
                        if (device != null) {
                            Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting triggerSetting =
                                    new Ex_IOCTRLSensorCamExtendSettingResp.TriggerSetting();
                            triggerSetting.enable = triggerEnableSwitch.isChecked();
                            triggerSetting.enableCapture = captureEnableSwitch.isChecked();
                            // The volume goes out as the spinner position itself, and the block is
                            // sent as command 230.
                            triggerSetting.volume = dialogSpinner.getSelectedItemPosition();
                            triggerSetting.delayCaptureTime = Integer.parseInt(delayCaptureEdit.getText().toString());
                            triggerSetting.resetTime = Integer.parseInt(resetTimeEdit.getText().toString());
                            triggerSetting.lcd = lcdEnableSwitch.isChecked();
                            triggerSetting.track = Integer.parseInt(ringToneTrackEdit.getText().toString());
                            triggerSetting.getPushAlarm().enable = pushEnableSwitch.isChecked();
                            triggerSetting.getPushAlarm().doorbell = doorbellPushSwitch.isChecked();
                            triggerSetting.getPushAlarm().fileDone = fileDonePushSwitch.isChecked();
                            triggerSetting.getModuleAlarm().enable = moduleEnableSwitch.isChecked();
                            triggerSetting.getModuleAlarm().doorbell = doorbellModuleSwitch.isChecked();
                            triggerSetting.getModuleAlarm().fileDone = moduleFileDoneSwitch.isChecked();
                            byte[] data = Ex_IOCTRLSensorCamExtendSettingResp.parseTriggerSetting(triggerSetting);
                            device.sendIOCtrl_outer(230, data, data.length);
                        }
                        refreshDeviceInfo();
                        dialog.dismiss();
                        return;
                    }
                    ToastUtil.show(ActivityScSettingAdvanced.this,
                            getText(com.luda.farmcam.R.string.tips_ring_tone_track_not_in_range).toString());
                }
            });

            btnPos.setTextColor(btnColor);
            btnPos.invalidate();
        }

        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNeg != null) {
            btnNeg.setTextColor(btnColor);
            btnNeg.invalidate();
        }
    }

    private void showFirmwareDownloadDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String updateText = getResources().getString(com.luda.farmcam.R.string.sc_download_image);
        SpannableString ss = new SpannableString(updateText);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, updateText.length(), 0);
        ssb.append(ss);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setMessage(ss)
                .setPositiveButton(com.luda.farmcam.R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaces any earlier progress dialog with one that offers a cancel button.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(ActivityScSettingAdvanced.this, android.R.style.Theme_Holo_Light_Dialog);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.setButton(getResources().getString(com.luda.farmcam.R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel asks the OTA manager to stop the download. Its listener still
                        // receives the result and closes the dialog.
                        otaManager.stopDownload();
                    }
                });
                progressDialog.setMessage(getResources().getString(com.luda.farmcam.R.string.tips_downloading_updtaes));
                progressDialog.show();

                TextView msgView = (TextView) progressDialog.findViewById(android.R.id.message);
                if (msgView != null) {
                    msgView.setGravity(Gravity.CENTER);
                }
                otaManager.startDownload(new OTAManager.OnOTAListener() {
                    @Override
                    public void onProgressUpdate(int progress) {
                        if (progressDialog != null) {
                            progressDialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onResult(int result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A finished download switches the button and tip to update mode and
                        // offers installation right away. Any other result shows the
                        // download-failure notice.
                        if (result == 0) {
                            firmwareUpdateButton.setText(getString(com.luda.farmcam.R.string.sc_update));
                            firmwareUpdateTipsView.setText(getString(com.luda.farmcam.R.string.tips_firmware_update));
                            showFirmwareUpdateDialog();
                            return;
                        }
                        waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 2,
                                Integer.valueOf(com.luda.farmcam.R.string.tips_download_updtaes_fail), false);
                        waitDialog.setCancelable(false);
                        waitDialog.show();
                    }
                });
            }
        }).setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        int color = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
            positiveButton.invalidate();
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(color);
            negativeButton.invalidate();
        }
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setGravity(Gravity.CENTER);
        }
    }

    private void showModifyWifiDialog() {
        // Builds a fresh Wi-Fi dialog each time; bindWifiViews fills it from the current SSID and
        // password after it is shown.
        View rootView = View.inflate(this, com.luda.farmcam.R.layout.modify_wifi, null);
        settingDialog = new MessageDialog(this);
        MessageDialog dialog = settingDialog;
        dialog.setTitle(getResources().getString(com.luda.farmcam.R.string.dialog_ModifyWiFi));
        dialog.setView(rootView);
        dialog.setNegativeButton(getText(com.luda.farmcam.R.string.btn_cancel), null);
        dialog.setPositiveButton(getText(com.luda.farmcam.R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty network name shows a notice, and nothing is stored.
                if (networkEdit.getText().toString().length() == 0) {
                    showNoWifiDialog();
                    return;
                }
                // Only the screen and wifiPassword change here. backListener sends the values when
                // the user leaves.
                wifiSsidView.setText(networkEdit.getText().toString());
                wifiPassword = passwordEdit.getText().toString();
            }
        }, true);
        dialog.show();
        bindWifiViews(rootView);
    }

    private void bindWakeButtonViews(View rootView) {
        final ScrollView scrollView = (ScrollView) rootView.findViewById(com.luda.farmcam.R.id.wakeButtonShowView);
        // The setting area is hidden while the trigger is off. INVISIBLE keeps its space in the
        // layout, and the enable switch toggles it live.
        scrollView.setVisibility(wakeButtonSetting.enable ? View.VISIBLE : View.INVISIBLE);

        triggerEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchEnable);
        triggerEnableSwitch.setChecked(wakeButtonSetting.enable);
        triggerEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scrollView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        captureEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchCaptureEnable);
        captureEnableSwitch.setChecked(wakeButtonSetting.enableCapture);

        delayCaptureEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editDelayCaptureTime);
        delayCaptureEdit.setOnFocusChangeListener(focusChangeListener);
        delayCaptureEdit.setText("" + wakeButtonSetting.delayCaptureTime);

        resetTimeEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editResetTime);
        resetTimeEdit.setOnFocusChangeListener(focusChangeListener);
        resetTimeEdit.setText("" + wakeButtonSetting.resetTime);

        lcdEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchLcdEnable);
        lcdEnableSwitch.setChecked(wakeButtonSetting.lcd);

        pushEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchPushEnable);
        pushEnableSwitch.setChecked(wakeButtonSetting.getPushAlarm().enable);

        fileDonePushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchFileDonePush);
        fileDonePushSwitch.setChecked(wakeButtonSetting.getPushAlarm().fileDone);

        moduleEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchModuleEnable);
        moduleEnableSwitch.setChecked(wakeButtonSetting.getModuleAlarm().enable);

        moduleFileDoneSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchFileDoneModule);
        moduleFileDoneSwitch.setChecked(wakeButtonSetting.getModuleAlarm().fileDone);
    }

    /**
     * The number in a settings field. An empty or non-numeric field reads as too large, so it gets
     * the field's not-in-range notice.
     */
    private int fieldNumber(EditText edit) {
        try {
            // Parses the whole field as an int; a value that does not fit in an int also reads as
            // too large.
            return Integer.parseInt(edit.getText().toString());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initFirmwareUpdate() {
        // Creates the OTA manager for this device. A local check returning 1 switches the button
        // to update mode before any server check.
        otaManager = new OTAManager(this, device);
        otaManager.checkLocal(new OTAManager.OnCheckListener() {
            @Override
            public void onCheckResult(int result, String desc) {
                if (result == 1) {
                    firmwareUpdateButton.setText(getString(com.luda.farmcam.R.string.sc_update));
                    firmwareUpdateTipsView.setText(getString(com.luda.farmcam.R.string.tips_firmware_update));
                }
            }
        });
    }

    private String moduleStatusText(int status) {
        // Status 1 reads as joined and 0 as not joined; any other value gives null.
        switch (status) {
            case 1:
                return getText(com.luda.farmcam.R.string.txtModuleStatusJoin).toString();
            case 0:
                return getText(com.luda.farmcam.R.string.txtModuleStatusNoJoin).toString();
        }

        return null;
    }

    private void setupDoorChimeSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.rf433_door_chime_ringtone, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        doorChimeSpinner.setAdapter(adapter);
        doorChimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sends only after a touch and only when the position differs from the last track
                // the device confirmed. The last position is not updated here, so the reply
                // decides it.
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastDoorChimePos != position) {
                        // The device reply to this send is case 257.
                        sendRf433DoorChimeTrack(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        doorChimeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        doorChimeSpinner.setSelection(0);
        doorChimeSpinner.setEnabled(true);
    }

    private void findViews() {
        // Looks up the main layout views. It must run before any listener binding or spinner
        // setup, since those use these fields.
        backButton = (Button) findViewById(com.luda.farmcam.R.id.btn_back);
        wifiSetupButton = (Button) findViewById(com.luda.farmcam.R.id.btnWiFiSetup);
        timeSetupButton = (Button) findViewById(com.luda.farmcam.R.id.btnTimeSetup);
        sensorSettingButton = (Button) findViewById(com.luda.farmcam.R.id.btnSensorSetting);
        pirSettingButton = (Button) findViewById(com.luda.farmcam.R.id.btnPirSetting);
        doorbellSettingButton = (Button) findViewById(com.luda.farmcam.R.id.btnDoorbellSetting);
        wakeButtonSettingButton = (Button) findViewById(com.luda.farmcam.R.id.btnWakeButtonSetting);
        systemSettingButton = (Button) findViewById(com.luda.farmcam.R.id.btnSystemSetting);
        firmwareUpdateButton = (Button) findViewById(com.luda.farmcam.R.id.btnFirmwareUpdate);
        modifyPasswordButton = (Button) findViewById(com.luda.farmcam.R.id.btnModifyPasswd);
        adminPasswordButton = (Button) findViewById(com.luda.farmcam.R.id.btnAdminPasswd);
        cloudSettingButton = (Button) findViewById(com.luda.farmcam.R.id.btnCloudSetting);
        notifyEnableSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switch_Notify_Enable);
        pirEnableSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switch_PIR_Enable);
        nightModeSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switchNightMode);
        statusLedSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switchStatusLed);
        sdcardOverwriteSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switch_sdcard_overwrite_Enable);
        audioAecSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switch_audio_aec);
        remoteAccessSwitch = (Switch) findViewById(com.luda.farmcam.R.id.switch_device_remote_access);
        wifiSsidView = (TextView) findViewById(com.luda.farmcam.R.id.txtWiFiSSID);
        deviceTypeView = (TextView) findViewById(com.luda.farmcam.R.id.txtDeviceType);
        deviceModelView = (TextView) findViewById(com.luda.farmcam.R.id.txtDeviceModel);
        deviceVersionView = (TextView) findViewById(com.luda.farmcam.R.id.txtDeviceVersion);
        storageTotalView = (TextView) findViewById(com.luda.farmcam.R.id.txtStorageTotalSize);
        storageFreeView = (TextView) findViewById(com.luda.farmcam.R.id.txtStorageFreeSize);
        rssiView = (TextView) findViewById(com.luda.farmcam.R.id.txtRssi);
        hwVersionView = (TextView) findViewById(com.luda.farmcam.R.id.txtHwVer);
        batteryLevelView = (TextView) findViewById(com.luda.farmcam.R.id.txtBatteryLevel);
        moduleStatusView = (TextView) findViewById(com.luda.farmcam.R.id.txtModuleStatus);
        firmwareUpdateTipsView = (TextView) findViewById(com.luda.farmcam.R.id.txtFirmwareUpdateTips);
        brightnessSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinBrightness);
        powerSaveSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinPower);
        ringSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinRing);
        framerateSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinFramerate);
        recCycleSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinRecCycle);
        resolutionSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinResolution);
        recordModeSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinRecordMode);
        bitRateSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinBitRate);
        environmentModeSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinEnvironmentMode);
        ringtoneSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinRingtone);
        volumeSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinVolume);
        lock1Spinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinLock1);
        lock2Spinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinLock2);
        doorbellSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinDoorbell);
        doorChimeSpinner = (Spinner) findViewById(com.luda.farmcam.R.id.spinDoorChimeRingtone);
    }

    private void initSystemViews(View rootView) {
        // Binds and seeds the system dialog views from systemSetting. pushEnableSwitch now points
        // into this dialog.
        timeFormatSpinner = (Spinner) rootView.findViewById(com.luda.farmcam.R.id.spinTimeFormat);
        setupTimeFormatSpinner();

        pushEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchPushEnable);
        pushEnableSwitch.setChecked(systemSetting.alarm.enable);

        lowBatteryPushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchLowBatteryPush);
        lowBatteryPushSwitch.setChecked(systemSetting.alarm.lowBattery);

        sdErrorPushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchSdErrorPush);
        sdErrorPushSwitch.setChecked(systemSetting.alarm.sdError);

        sdLowPushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchSdLowPush);
        sdLowPushSwitch.setChecked(systemSetting.alarm.sdLow);
    }

    private void updateLayoutVisibility() {
        // Marks the screen not ready and shows retrieving text until the device-info reply fills
        // the labels.
        deviceReady = false;
        showRetrievingInfo();

        // These five spinners are set up for every device; the rest depend on the capability
        // checks below.
        setupFramerateSpinner();
        setupRecCycleSpinner();
        setupResolutionSpinner();
        setupPowerSaveSpinner();
        setupEnvironmentSpinner();

        LinearLayout ring = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_ring);
        // Each capability check shows its row and sets up its spinner only when supported. A null
        // device hides every optional row.
        if (device != null && device.isRingSupported()) {
            ring.setVisibility(View.VISIBLE);
            setupRingSpinner();
        } else {
            ring.setVisibility(View.GONE);
        }

        LinearLayout recordmode = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_recordMode);
        if (device != null && device.isPhotoRecordSupported()) {
            recordmode.setVisibility(View.VISIBLE);
            setupRecordModeSpinner();
        } else {
            recordmode.setVisibility(View.GONE);
        }

        LinearLayout bitRateLayout = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_bitRate);
        // The bit-rate row is hidden for every device.
        bitRateLayout.setVisibility(View.GONE);

        LinearLayout linearLayoutPirEnable = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_PIR_Enable);
        if (device != null && device.isMotionDetectSupported()) {
            linearLayoutPirEnable.setVisibility(View.VISIBLE);
        } else {
            linearLayoutPirEnable.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutNightMode = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_night_mode);
        if (device != null && device.isNightModeSupported()) {
            linearLayoutNightMode.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNightMode.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutStatusLed = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_status_led);
        if (device != null && device.isStatusLedSupported()) {
            linearLayoutStatusLed.setVisibility(View.VISIBLE);
        } else {
            linearLayoutStatusLed.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutSensorSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_sensor_setting);
        if (device != null && device.isSensorSettingSupported()) {
            linearLayoutSensorSetting.setVisibility(View.VISIBLE);
        } else {
            linearLayoutSensorSetting.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutPirSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_pir_setting);
        if (device != null && device.isPirSettingSupported()) {
            linearLayoutPirSetting.setVisibility(View.VISIBLE);
        } else {
            linearLayoutPirSetting.setVisibility(View.GONE);
        }

        // Devices with doorbell settings show either the doorbell-setting button, for one device
        // variant, or the ringtone and volume spinners; devices without doorbell settings show
        // neither.
        if (device != null && device.isDoorbellSettingSupported()) {
            if (device != null && device.isYaleDdv()) {
                LinearLayout linearLayoutDoorbellSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_doorbell_setting);
                linearLayoutDoorbellSetting.setVisibility(View.VISIBLE);

                LinearLayout linearLayoutsound = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_sound);
                linearLayoutsound.setVisibility(View.GONE);
            } else {
                LinearLayout linearLayoutDoorbellSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_doorbell_setting);
                linearLayoutDoorbellSetting.setVisibility(View.GONE);

                LinearLayout linearLayoutsound = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_sound);
                linearLayoutsound.setVisibility(View.VISIBLE);
                setupRingtoneSpinner();
                setupSoundSpinners();
            }
        } else {
            LinearLayout linearLayoutDoorbellSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_doorbell_setting);
            linearLayoutDoorbellSetting.setVisibility(View.GONE);

            LinearLayout linearLayoutsound = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_sound);
            linearLayoutsound.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutWakeButtonSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_wake_button_setting);
        if (device != null && device.isWakeButtonSettingSupported()) {
            linearLayoutWakeButtonSetting.setVisibility(View.VISIBLE);
        } else {
            linearLayoutWakeButtonSetting.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutSystemSetting = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_system_setting);
        if (device != null && device.isSystemSettingSupported()) {
            linearLayoutSystemSetting.setVisibility(View.VISIBLE);
        } else {
            linearLayoutSystemSetting.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutFirmwareUpdate = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_firmware_update);
        if (device != null && device.isFirmwareUpdateSupported()) {
            linearLayoutFirmwareUpdate.setVisibility(View.VISIBLE);
            // The OTA manager exists only when this row is shown, and its local check may switch
            // the button to update mode.
            initFirmwareUpdate();
        } else {
            linearLayoutFirmwareUpdate.setVisibility(View.GONE);
        }

        LinearLayout linearLayout_brightness = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_brightness);
        if (device != null && device.isBrightnessSupported()) {
            linearLayout_brightness.setVisibility(View.VISIBLE);
            setupBrightnessSpinner();
        } else {
            linearLayout_brightness.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutAudioEffect = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_audio_effect);
        if (device != null && device.isBiDirectionalIntercomSupported()) {
            linearLayoutAudioEffect.setVisibility(View.VISIBLE);
            // The AEC switch shows the phone-side setting from AudioEffectHelper.
            audioAecSwitch.setChecked(AudioEffectHelper.isEnabled(this));
        } else {
            linearLayoutAudioEffect.setVisibility(View.GONE);
        }

        LinearLayout extendInfo = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_extendInfo);
        // Extended info also gets the brightness spinner, so that spinner may be set up by both
        // this branch and the brightness branch.
        if (device != null && device.isGetExtendSettingSupported()) {
            extendInfo.setVisibility(View.VISIBLE);
            setupBrightnessSpinner();
        } else {
            extendInfo.setVisibility(View.GONE);
        }

        LinearLayout relay_trigger = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_relay_trigger);
        if (device != null && device.isRelayTriggerSupported()) {
            relay_trigger.setVisibility(View.VISIBLE);
            setupRelaySpinners();
        } else {
            relay_trigger.setVisibility(View.GONE);
        }

        LinearLayout doorChime = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_door_chime);
        if (device != null && device.isRF433DoorChimeSupported()) {
            doorChime.setVisibility(View.VISIBLE);
            setupDoorChimeSpinner();
        } else {
            doorChime.setVisibility(View.GONE);
        }

        LinearLayout deviceRemoteAccess = (LinearLayout) findViewById(com.luda.farmcam.R.id.linearLayout_device_remote_access);
        if (device != null && device.isWakeUpSupported()) {
            deviceRemoteAccess.setVisibility(View.VISIBLE);
            // The remote-access switch is wired only when its row is shown.
            remoteAccessSwitch.setOnClickListener(remoteAccessListener);
        } else {
            deviceRemoteAccess.setVisibility(View.GONE);
        }
    }

    private void setupEnvironmentSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_environment_mode, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentModeSpinner.setAdapter(adapter);
        environmentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastEnvironmentPos != position) {
                        // Position 1 sends 2 and any other position sends 1. The spinner is read
                        // back from the sensor frequency value.
                        sendByteCommand(206, environmentModeCode(environmentModeSpinner.getSelectedItemPosition()), true);
                        settingsChanged = true;
                    }
                }
                lastEnvironmentPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        environmentModeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        environmentModeSpinner.setSelection(0);
        environmentModeSpinner.setEnabled(true);
    }

    private void setupFramerateSpinner() {
        // Positions 0, 1 and 2 map to 10, 15 and 30 fps. framerateIndex reads 12 as position 0, 20
        // as position 1 and 60 as position 2.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_framerate, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        framerateSpinner.setAdapter(adapter);
        framerateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastFramerateIndex != position) {
                        // Positions 0, 1 and 2 send 10, 15 and 30 fps through framerateCode.
                        sendByteCommand(150, framerateCode(framerateSpinner.getSelectedItemPosition()), true);
                        settingsChanged = true;
                    }
                }
                lastFramerateIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        framerateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        framerateSpinner.setSelection(0);
        framerateSpinner.setEnabled(true);
    }

    private void setupSoundSpinners() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, com.luda.farmcam.R.array.sc_volume,
                com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        volumeSpinner.setAdapter(adapter);
        volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastVolumePos != position) {
                        // A volume change sends the current ringtone track with it, 1-based, and
                        // waits for reply 231.
                        sendDoorBellSetting(ringtoneSpinner.getSelectedItemPosition() + 1,
                                volumeSpinner.getSelectedItemPosition());
                    }
                }
                lastVolumePos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        volumeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        volumeSpinner.setSelection(0);
        volumeSpinner.setEnabled(true);
    }

    private void refreshDeviceInfo() {
        // Clears readiness so finishPendingCommand waits for this round of replies.
        deviceReady = false;

        // Replaces the slot's reference with a new wait dialog for this refresh.
        waitDialog = new LoadingDialog(this, 180000, Integer.valueOf(com.luda.farmcam.R.string.tips_waiting));
        waitDialog.setCancelable(false);
        waiting = true;
        waitDialog.show();

        // Give up and leave the screen if the device does not answer within 15 seconds.
        timeoutTimer = new CountDownTimer(15000L, 1000L) {
            @Override
            public void onFinish() {
                // On expiry the screen is left only if this wait is still open and unfinished. A
                // completed wait leaves the timer harmless, and the timer clears its own reference
                // either way.
                if (waitDialog.isShowing() && waiting) {
                    ToastUtil.show(ActivityScSettingAdvanced.this,
                            getText(com.luda.farmcam.R.string.advance_setting_timeout).toString());
                    waitDialog.dismiss();
                    waiting = false;
                    finish();
                }
                timeoutTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        }.start();

        if (device != null) {
            // Requests device info; the reply arrives as case 6 in messageHandler. Without a
            // device, only the timeout can end this wait.
            device.requestDeviceInfo();
        }
    }

    private void finishPendingCommand() {
        if (deviceReady) {
            // Sleeps 300 ms on a new thread and then finishes on the main thread. The wait dialog
            // is therefore dismissed a little after the reply.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waiting = false;
                            waitDialog.dismiss();
                            // The first completion is the initial load and shows no notice. Each
                            // later one shows the save notice.
                            if (skipFirstSave) {
                                skipFirstSave = false;
                            } else {
                                waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 1,
                                        Integer.valueOf(com.luda.farmcam.R.string.tips_save7), false);
                                waitDialog.setCancelable(false);
                                waitDialog.show();
                            }
                            // Reopens the command gate and cancels the 15-second guard, so it
                            // cannot finish the screen after a success.
                            commandPending = false;
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }
                        }
                    });
                }
            }.start();
        }
    }

    private void setupBrightnessSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.luda.farmcam.R.array.sc_video_brightness, com.luda.farmcam.R.layout.simple_spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        brightnessSpinner.setAdapter(adapter);
        brightnessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerTouched) {
                    spinnerTouched = false;
                    if (lastBrightnessPos != position) {
                        // Sends position × 43, clamped to 255: position 3 sends 129 and position 6
                        // sends 255 instead of 258.
                        sendByteCommand(130, brightnessCode(brightnessSpinner.getSelectedItemPosition()), true);
                        settingsChanged = true;
                    }
                }
                lastBrightnessPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        brightnessSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spinnerTouched = true;
                }
                return false;
            }
        });
        brightnessSpinner.setSelection(0);
        brightnessSpinner.setEnabled(true);
    }

    private void bindWifiViews(View rootView) {
        networkEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editNetwork);
        // Prefills the network field from the shown SSID and the password field from wifiPassword.
        networkEdit.setText(wifiSsidView.getText().toString());
        // Shows the hint only while the field has no focus.
        networkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    networkEdit.setHint(com.luda.farmcam.R.string.sc_network_hint);
                } else {
                    networkEdit.setHint("");
                }
            }
        });

        passwordEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editPassword);
        passwordEdit.setText(wifiPassword);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    passwordEdit.setHint(com.luda.farmcam.R.string.sc_password_hint);
                } else {
                    passwordEdit.setHint("");
                }
            }
        });

        ((ImageButton) rootView.findViewById(com.luda.farmcam.R.id.btnSearchWifi))
                .setOnClickListener(new View.OnClickListener() {
            // Starts a scan whose results fill the list dialog.
            @Override
            public void onClick(View v) {
                startWifiScan();
            }
        });

        final ImageButton showButton = (ImageButton) rootView.findViewById(com.luda.farmcam.R.id.btnShowPassword);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between hidden and visible password input. The check compares the full
                // input type, so the hidden type must match exactly for the field to switch to
                // visible.
                if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showButton.setImageResource(com.luda.farmcam.R.drawable.icon_eye_show_field);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showButton.setImageResource(com.luda.farmcam.R.drawable.icon_eye_hide_field);
                }
                // Attaches the character filter when the visibility is toggled.
                passwordEdit.setFilters(new InputFilter[]{wifiFilter});
                // Moves the cursor to the end after the input type change.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    private void bindDoorbellViews(View rootView) {
        final ScrollView scrollView = (ScrollView) rootView.findViewById(com.luda.farmcam.R.id.doorbellShowView);
        // Hides the setting area while the doorbell trigger is off, keeping its space, and the
        // enable switch toggles it live.
        scrollView.setVisibility(doorbellSetting.enable ? View.VISIBLE : View.INVISIBLE);

        triggerEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchEnable);
        triggerEnableSwitch.setChecked(doorbellSetting.enable);
        triggerEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scrollView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        captureEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchCaptureEnable);
        captureEnableSwitch.setChecked(doorbellSetting.enableCapture);

        // dialogSpinner now points to this dialog's volume spinner. The PIR dialog's sensitivity
        // spinner reuses the same field.
        dialogSpinner = (Spinner) rootView.findViewById(com.luda.farmcam.R.id.spinVolume);
        setupDoorbellVolumeSpinner();

        delayCaptureEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editDelayCaptureTime);
        delayCaptureEdit.setOnFocusChangeListener(focusChangeListener);
        delayCaptureEdit.setText("" + doorbellSetting.delayCaptureTime);

        resetTimeEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editResetTime);
        resetTimeEdit.setOnFocusChangeListener(focusChangeListener);
        resetTimeEdit.setText("" + doorbellSetting.resetTime);

        lcdEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchLcdEnable);
        lcdEnableSwitch.setChecked(doorbellSetting.lcd);

        ringToneTrackEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editRingToneTrack);
        ringToneTrackEdit.setOnFocusChangeListener(focusChangeListener);
        ringToneTrackEdit.setText("" + doorbellSetting.track);

        pushEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchPushEnable);
        pushEnableSwitch.setChecked(doorbellSetting.getPushAlarm().enable);

        doorbellPushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchDoorbellPush);
        doorbellPushSwitch.setChecked(doorbellSetting.getPushAlarm().doorbell);

        fileDonePushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchFileDonePush);
        fileDonePushSwitch.setChecked(doorbellSetting.getPushAlarm().fileDone);

        moduleEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchModuleEnable);
        moduleEnableSwitch.setChecked(doorbellSetting.getModuleAlarm().enable);

        doorbellModuleSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchDoorbellModule);
        doorbellModuleSwitch.setChecked(doorbellSetting.getModuleAlarm().doorbell);

        moduleFileDoneSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchFileDoneModule);
        moduleFileDoneSwitch.setChecked(doorbellSetting.getModuleAlarm().fileDone);
    }

    private void showRetrievingInfo() {
        // Placeholder text until the device-info reply fills these three labels.
        deviceVersionView.setText(getText(com.luda.farmcam.R.string.tips_wifi_retrieving));
        storageTotalView.setText(getText(com.luda.farmcam.R.string.tips_wifi_retrieving));
        storageFreeView.setText(getText(com.luda.farmcam.R.string.tips_wifi_retrieving));
    }

    private void sendWifiCredentials(String ssid, String password) {
        if (device != null) {
            // Sends the SSID as command 176 and, after 100 ms, the password as command 178. The
            // bytes use the platform default charset, which is UTF-8 on Android.
            byte[] ssidBytes = ssid.getBytes();
            device.sendIOCtrl_outer(176, ssidBytes, ssidBytes.length);
            try {
                // This sleep is safe because the only caller, backListener, runs on its own
                // thread.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] passwordBytes = password.getBytes();
            device.sendIOCtrl_outer(178, passwordBytes, passwordBytes.length);
        }
    }

    private void bindCameraViews(View rootView) {
        // Seeds each field with the current day or night value as text, and hides the keyboard
        // when focus leaves a field.
        contrastEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editContrast);
        contrastEdit.setOnFocusChangeListener(focusChangeListener);
        contrastEdit.setText("" + dayCameraSetting.contrast);

        brightnessEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editBrightness);
        brightnessEdit.setOnFocusChangeListener(focusChangeListener);
        brightnessEdit.setText("" + dayCameraSetting.brightness);

        saturationEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editSaturation);
        saturationEdit.setOnFocusChangeListener(focusChangeListener);
        saturationEdit.setText("" + dayCameraSetting.saturation);

        contrastNightEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editContrastNight);
        contrastNightEdit.setOnFocusChangeListener(focusChangeListener);
        contrastNightEdit.setText("" + nightCameraSetting.contrast);

        brightnessNightEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editBrightnessNight);
        brightnessNightEdit.setOnFocusChangeListener(focusChangeListener);
        brightnessNightEdit.setText("" + nightCameraSetting.brightness);

        saturationNightEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editSaturationNight);
        saturationNightEdit.setOnFocusChangeListener(focusChangeListener);
        saturationNightEdit.setText("" + nightCameraSetting.saturation);
    }

    private void showRecCycleRemindDialog(String content) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString ss = new SpannableString(content);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, content.length(), 0);
        ssb.append(ss);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                com.luda.farmcam.R.style.AlertDialogCustom)).setMessage(ss)
                .setPositiveButton(com.luda.farmcam.R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm accepts the long cycle: it records the new position first and then sends
                // its code. Position 4 sends 60.
                lastRecCyclePos = recCycleSpinner.getSelectedItemPosition();
                sendByteCommand(166, recCycleCode(lastRecCyclePos), true);
                settingsChanged = true;
            }
        }).setNegativeButton(com.luda.farmcam.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel flags the restore, so onItemSelected does not treat it as a pick. It then
                // restores the old position and reopens the dropdown for another choice.
                skipSelection = true;
                recCycleSpinner.setSelection(lastRecCyclePos);
                recCycleSpinner.performClick();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        // Cannot be dismissed by back or an outside touch, so the spinner state is settled by one
        // of the two buttons.
        dialog.setCancelable(false);
        dialog.show();

        int color = getResources().getColor(com.luda.farmcam.R.color.light_blue);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
            positiveButton.invalidate();
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(color);
            negativeButton.invalidate();
        }
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        msgView.setGravity(Gravity.CENTER);
    }

    void sendByteCommand(int command, byte data, boolean refresh) {
        // Drops the request while an earlier one is unconfirmed or the screen is not ready. The
        // caller is not told, so the control shows the new value even though nothing was sent.
        if (!commandPending && deviceReady) {
            commandPending = true;
            Log.d("JswSetting", "Send Command=" + command + " data=" + data);
            if (device != null) {
                // Sends a one-byte payload. For example, turning the status LED on sends command
                // 220 with byte 1.
                byte[] buffer = {data};
                device.sendIOCtrl_outer(command, buffer, buffer.length);
            }
            // The refresh reply ends the wait and reopens the gate. Without a refresh the gate
            // stays closed, as on the exit path.
            if (refresh) {
                refreshDeviceInfo();
            }
        }
    }

    void sendDoorBellSetting(int track, int volume) {
        if (!commandPending && deviceReady) {
            commandPending = true;
            Log.d("JswSetting", "sendDooorBellSettingCommand");
            if (device != null) {
                // Sends the doorbell track and volume through the device method instead of a raw
                // command.
                device.setDoorBellSetting(track, volume);
            }
            // The wait, its 15-second guard and the closed gate stay until reply 231 queues
            // completion.
            deviceReady = false;
            waitDialog = new LoadingDialog(this, 180000, Integer.valueOf(com.luda.farmcam.R.string.tips_waiting));
            waitDialog.setCancelable(false);
            waiting = true;
            waitDialog.show();
            // If no reply comes within 15 seconds while this wait is still open, a timeout toast
            // is shown and the screen finishes.
            timeoutTimer = new CountDownTimer(15000L, 1000L) {
                @Override
                public void onFinish() {
                    if (waitDialog.isShowing() && waiting) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.advance_setting_timeout).toString());
                        waitDialog.dismiss();
                        waiting = false;
                        finish();
                    }
                    timeoutTimer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            }.start();
        }
    }

    void sendRelayTriggerSetting(int relay1, int relay2, int relay3) {
        if (!commandPending && deviceReady) {
            commandPending = true;
            Log.d("JswSetting", "sendDooorBellSettingCommand");
            if (device != null) {
                // Sends all three relay durations in one call. The same wait and 15-second guard
                // as for the doorbell follow, and completion must come through messageHandler.
                device.setRelayTriggerSetting(relay1, relay2, relay3);
            }
            deviceReady = false;
            waitDialog = new LoadingDialog(this, 180000, Integer.valueOf(com.luda.farmcam.R.string.tips_waiting));
            waitDialog.setCancelable(false);
            waiting = true;
            waitDialog.show();
            timeoutTimer = new CountDownTimer(15000L, 1000L) {
                @Override
                public void onFinish() {
                    if (waitDialog.isShowing() && waiting) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.advance_setting_timeout).toString());
                        waitDialog.dismiss();
                        waiting = false;
                        finish();
                    }
                    timeoutTimer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            }.start();
        }
    }

    private void bindPirViews(View rootView) {
        final ScrollView scrollView = (ScrollView) rootView.findViewById(com.luda.farmcam.R.id.pirShowView);
        // The PIR setting area is hidden while the trigger is off, and the enable switch toggles
        // it live.
        scrollView.setVisibility(pirSetting.enable ? View.VISIBLE : View.INVISIBLE);

        triggerEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchEnable);
        triggerEnableSwitch.setChecked(pirSetting.enable);
        triggerEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scrollView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        captureEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchCaptureEnable);
        captureEnableSwitch.setChecked(pirSetting.enableCapture);

        // The sensitivity spinner takes the shared dialogSpinner slot, so the PIR save reads it
        // from there.
        dialogSpinner = (Spinner) rootView.findViewById(com.luda.farmcam.R.id.spinSensitivity);
        setupSensitivitySpinner();

        delayCaptureEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editDelayCaptureTime);
        delayCaptureEdit.setOnFocusChangeListener(focusChangeListener);
        delayCaptureEdit.setText("" + pirSetting.delayCaptureTime);

        resetTimeEdit = (EditText) rootView.findViewById(com.luda.farmcam.R.id.editResetTime);
        resetTimeEdit.setOnFocusChangeListener(focusChangeListener);
        resetTimeEdit.setText("" + pirSetting.resetTime);

        lcdEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchLcdEnable);
        lcdEnableSwitch.setChecked(pirSetting.lcd);

        pushEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchPushEnable);
        pushEnableSwitch.setChecked(pirSetting.getPushAlarm().enable);

        pirPushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchPirPush);
        pirPushSwitch.setChecked(pirSetting.getPushAlarm().pir);

        fileDonePushSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchFileDonePush);
        fileDonePushSwitch.setChecked(pirSetting.getPushAlarm().fileDone);

        moduleEnableSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchModuleEnable);
        moduleEnableSwitch.setChecked(pirSetting.getModuleAlarm().enable);

        pirModuleSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchPirModule);
        pirModuleSwitch.setChecked(pirSetting.getModuleAlarm().pir);

        moduleFileDoneSwitch = (Switch) rootView.findViewById(com.luda.farmcam.R.id.switchFileDoneModule);
        moduleFileDoneSwitch.setChecked(pirSetting.getModuleAlarm().fileDone);
    }

    void sendRf433DoorChimeTrack(int track) {
        if (!commandPending && deviceReady) {
            commandPending = true;
            Log.d("JswSetting", "sendRF433DoorChimeTrackCommand");
            if (device != null) {
                // The door chime reply, case 257, either confirms the track or, with 0xFF, reports
                // the chime as busy.
                device.setRF433DoorChimeTrack(track);
            }
            deviceReady = false;
            waitDialog = new LoadingDialog(this, 180000, Integer.valueOf(com.luda.farmcam.R.string.tips_waiting));
            waitDialog.setCancelable(false);
            waiting = true;
            waitDialog.show();
            timeoutTimer = new CountDownTimer(15000L, 1000L) {
                @Override
                public void onFinish() {
                    if (waitDialog.isShowing() && waiting) {
                        ToastUtil.show(ActivityScSettingAdvanced.this,
                                getText(com.luda.farmcam.R.string.advance_setting_timeout).toString());
                        waitDialog.dismiss();
                        waiting = false;
                        finish();
                    }
                    timeoutTimer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            }.start();
        }
    }

    // Spinner position -> device value

    private byte brightnessCode(int position) {
        // Position times 43, clamped to 0..255: position 2 sends 86 and position 6 sends 255.
        int value = position * 43;
        if (value < 0) {
            value = 0;
        }
        return (byte) (value > 255 ? 255 : value);
    }

    private byte environmentModeCode(int position) {
        // Only position 1 selects value 2; every other position selects 1.
        if (position != 1) {
            return 1;
        }
        return 2;
    }

    private byte framerateCode(int position) {
        // Positions 0 and 1 send 10 and 15 fps; any other position sends 30, the frame rates
        // framerateIndex reads back.
        if (position == 0) {
            return 10;
        }
        if (1 == position) {
            return 15;
        }
        return 30;
    }

    private byte recCycleCode(int position) {
        // Positions 0 to 3 give 5, 10, 15 and 30; position 4 and above give 60. recCycleIndex maps
        // 20 to position 3 and 45 to position 4.
        if (position == 0) {
            return 5;
        }
        if (1 == position) {
            return 10;
        }
        if (2 == position) {
            return 15;
        }
        if (3 == position) {
            return 30;
        }
        return 60;
    }

    private byte relayDurationCode(int position) {
        // Position 1 gives 3, position 2 gives 5 and any other position gives 1; relayTriggerIndex
        // is the inverse.
        if (position != 1) {
            if (position != 2) {
                return 1;
            }
            return 5;
        }
        return 3;
    }

    private byte powerSaveCode(int position) {
        // Positions 0 to 2 give 30, 60 and 90, and anything higher gives 120. savingTimeIndex maps
        // 45 to position 1 and 200 to position 3.
        if (position == 0) {
            return 30;
        }
        if (1 == position) {
            return 60;
        }
        if (2 == position) {
            return 90;
        }
        return 120;
    }

    private byte ringtoneCode(int position) {
        // Position 1 gives 2, position 2 gives 3 and anything else gives 1; ringIndex is the
        // inverse.
        if (position != 1) {
            if (position != 2) {
                return 1;
            }
            return 3;
        }
        return 2;
    }

    // Device value -> spinner position

    private int bitRateIndex(int bitRate) {
        // Upper bounds 512, 1024, 1536, 2048 and 3072 give positions 0 to 4, and anything larger
        // gives 5. For example, 800 gives 1 and 4000 gives 5.
        if (bitRate <= 512) {
            return 0;
        }
        if (bitRate <= 1024) {
            return 1;
        }
        if (bitRate <= 1536) {
            return 2;
        }
        if (bitRate <= 2048) {
            return 3;
        }
        if (bitRate <= 3072) {
            return 4;
        }
        return 5;
    }

    private int sensorFrequencyIndex(int frequency) {
        // Only frequency 2 maps to position 1.
        if (frequency != 2) {
            return 0;
        }
        return 1;
    }

    private int framerateIndex(int framerate) {
        // Below 15 gives position 0, below 30 gives 1, and 30 or more gives 2. So 10, 15 and 30
        // read back as 0, 1 and 2.
        if (framerate < 15) {
            return 0;
        }
        if (framerate < 30) {
            return 1;
        }
        return 2;
    }

    private int recCycleIndex(int recCycle) {
        // Each value maps to the first cycle step it does not exceed. For example, 12 gives
        // position 2, and anything over 30 gives position 4.
        if (recCycle <= 5) {
            return 0;
        }
        if (recCycle <= 10) {
            return 1;
        }
        if (recCycle <= 15) {
            return 2;
        }
        if (recCycle <= 30) {
            return 3;
        }
        return 4;
    }

    private int relayTriggerIndex(int duration) {
        // Duration 3 gives position 1, 5 gives position 2, and any other duration gives position
        // 0.
        if (duration != 3) {
            if (duration != 5) {
                return 0;
            }
            return 2;
        }
        return 1;
    }

    private int savingTimeIndex(int savingTime) {
        // Each value maps to the first step of 30, 60 or 90 that it does not exceed; anything
        // above 90 gives position 3.
        if (savingTime <= 30) {
            return 0;
        }
        if (savingTime <= 60) {
            return 1;
        }
        if (savingTime <= 90) {
            return 2;
        }
        return 3;
    }

    private int ringIndex(int ring) {
        // Ring value 2 gives position 1, 3 gives position 2 and anything else gives position 0.
        if (ring != 2) {
            if (ring != 3) {
                return 0;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Listener methods this screen does not use, left with empty bodies.
     */
    @Override
    public void getCloudStorageStatus(String arg0, String arg1, int arg2, boolean arg3) {
    }

    @Override
    public void updateAVInfo2(int type, Object data, int arg1, int arg2) {
    }

    @Override
    public void updateVFrame(Bitmap bitmap, Object data) {
    }

    /**
     * Network scan result handler
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing the queued fallback before posting keeps a single queued run, even if
            // several result broadcasts arrive.
            messageHandler.removeCallbacks(scanRunnable);
            messageHandler.post(scanRunnable);
        }
    }
}
