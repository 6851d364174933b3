/*
 * Shows the live stream of one P2P camera device and drives its extra functions: sound, intercom,
 * snapshots, manual recording, PTZ points, lights, door locks, arming and switching between hub
 * cameras. Device callbacks arrive on other threads through the IAVListener and
 * IRecvIOCtrlListener methods, which pack them into Messages for messageHandler, so most view
 * updates run in one switch on the main thread. initialize resolves the device and binds the
 * views. onStart and onStop attach and release the stream through startLiveStream and
 * stopLiveStream, and a one-second TimerRefresh started on resume samples frame rate and byte rate
 * and watches for low bandwidth. The device's parameter flags decide which controls are shown and
 * which requests are sent.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;
import com.lorsatec.sdk.activity.helper.LiveViewHelper;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.DisplayInformation;
import com.lorsatec.sdk.general.PhoneReceiverManager;
import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.EX_IOCTRL_PTAction;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLLightSwitch;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_InstantAlarm;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING_SETTING;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.HubCameraHelper;
import com.lorsatec.sdk.ui.BatteryView;
import com.lorsatec.sdk.ui.TouchedTextureView;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;
import com.velvalia.ui.LightSettingDialog;
import com.velvalia.ui.SeekArc;
import com.velvalia.ui.WaveProgressView;
import com.velvalia.ui.dialog.LowBandwidthDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lib.quickaction.menu.ActionMenu;
import lib.quickaction.menu.ActionMenuItem;

/**
 * The activity of live view.<br>
 * Through live view, user can monitor the video from device.
 */
public class ActivityLiveView extends Activity implements IAVListener,
        TimerRefresh.IUpdate, IRecvIOCtrlListener, LiveViewHelper.OnLiveViewHelperListener {

    private static final String TAG = ActivityLiveView.class.getSimpleName();
    /**
     * Built anew on each tap of the PTZ button on advanced-PTZ devices; it is kept in a field so
     * that onConfigurationChanged can close it.
     */
    private Dialog ptzDialog = null;
    private ImageButton snapshotButton = null,
            soundButton = null,
            recordButton = null,
            ptzZeroButton = null,
            lightSwitchButton = null,
            wkLightButton = null,
            intercomButton = null,
            doorLock1Button = null,
            doorLock2Button = null,
            backButton = null,
            instantAlarmButton = null,
            speakerButton = null,
            imgBackButton = null,
            intercomBigButton = null,
            talkingVolumeCloseButton = null,
            talkingVolumeOpenButton = null,
            cameraSwitchButton = null;
    private ImageButton lightControllerButton;
    private Button videoButton = null;
    private TextView cameraNameView = null,
            connectStatusView = null,
            sessionInfoView = null,
            sessionInfoView2 = null,
            connectStatusView2 = null;
    private TextView titleView;
    private TextView offlineTipsView;
    private ImageView ptArrowUpView = null,
            ptArrowDownView = null,
            ptArrowLeftView = null,
            ptArrowRightView = null,
            intercomIcon = null;
    private ActionMenu ptzMenu1 = null,
            ptzMenu2 = null,
            ptzMenu3 = null;
    private TouchedView liveView = null;
    private TouchedTextureView hwDecodeView;
    private SphericalVideoPlayer sphericalPlayer;
    private MessageDialog alertDialog = null;
    private LinearLayout viewAreaLayout = null,
            offlineLayout = null,
            cameraIndexLayout = null,
            cameraInfoLayout = null,
            functionsLayout = null,
            recordingNowLayout = null;
    private LinearLayout armDisarmLayout;
    private LinearLayout remoteCameraInfoLayout;
    private View titleLayout = null;
    private RelativeLayout parentLayout = null,
            conversationLayout = null,
            speakerLayout = null,
            autoRegulationLayout = null,
            lightControllerLayout = null;
    private RelativeLayout viewParentLayout;
    private ProgressDialog loadingDialog = null;
    private WaveProgressView waveProgressView = null;
    private SeekArc lightSeekArc = null;
    private RoundKornerRelativeLayout talkingVolumeLayout = null;
    private SeekBar volumeSeekBar;
    private Spinner cameraIndexSpinner;
    private ProgressBar loadingBar;
    private BatteryView batteryView;
    private ImageView batteryFullIcon;
    private ImageView armIconView;
    private ImageView wifiStrengthIcon;

    /**
     * Volatile because the counter is written through increaseFrameCount and read and reset in
     * updateFrameRate; both do so while holding the activity's lock.
     */
    private volatile int frameCounter = 0;
    /**
     * cameraIndex is the channel being watched and is sent to startAV as a byte. timerTickCount
     * counts ticks between frame-rate samples. recordingStatus holds the last arg2 of message
     * 5114. lowFrameRateCount counts consecutive two-tick windows below 5 fps. displayWidth and
     * displayHeight come from updateDisplayMetrics. longSide and shortSide are fixed once in
     * initData.
     */
    private int cameraIndex = 0,
            timerTickCount = 0,
            deviceIndex = -1,
            arrowDirection = 0,
            connectionType = -1,
            sessionNumber = 0,
            videoWidth = 0, videoHeight = 0, longSide = 0, shortSide = 0,
            recordingStatus = 0,
            settingsTapCount = 0,
            lowFrameRateCount = 0,
            bandwidthPromptCount = 0,
            displayWidth = 0, displayHeight = 0,
            enterLiveViewType = 0;
    private int screenWidth, screenHeight;
    /**
     * stopLiveStream sets this to 1 and onPause sets it to 0. onNewIntent tears the stream down
     * and rebuilds it only when the value is 0, meaning the last lifecycle step was a pause and
     * not a stop.
     */
    private int pauseFlag;
    /**
     * Id of the door-lock button whose command was sent last, or 0. On a rejected reply, message
     * 143 clicks that same button again so the password prompt comes back.
     */
    private int doorLockButtonId;
    /**
     * avStartOffset is passed unchanged to both startAV variants. receiveBytesPerSecond is the
     * change in the device's total received bytes between two timer ticks.
     */
    private long avStartOffset = 0,
            receiveBytesPerSecond = 0, lastTotalReceiveBytes = 0;
    /**
     * Recomputed every second timer tick. It sets the connection wording, the quality text, the
     * hub Wi-Fi icon and the low-frame-rate counting.
     */
    private float frameRate = 0;
    private String cameraName = null,
            deviceId = null,
            viewPassword = null;
    private String modelOfDevInfo;
    /**
     * Row id of the device in the local database. It stays -1 when the lookup fails.
     */
    private long rowId = -1;
    private P2PDev p2pDevice = null;
    private boolean soundOn = false;
    /**
     * Set to true on the worker thread of disconnectDevice, polled by onNewIntent on the main
     * thread and cleared by startLiveStream; volatile so the waiting thread sees the change.
     */
    private volatile boolean disconnecting = false;
    /**
     * multiChannelSwitched becomes true once low-bandwidth handling has fired, and message 5112
     * clears it when a frame larger than 640x480 arrives. videoPaused keeps message 5213 from
     * counting as closed video. resumeSkipped records that stopLiveStream kept the connection
     * because the screen was off through the proximity sensor.
     */
    private boolean multiChannelSwitched = false,
            videoPaused = false,
            lightOn = true,
            armed = false,
            videoEnabled = true,
            intercomOn = false,
            resumeSkipped = false;
    /**
     * True only for a fisheye-lens device on an SDK above Lollipop. In that case the spherical
     * player renders and hardware decoding is forced on.
     */
    private boolean fishEyeMode;
    /**
     * Calls onTimerUpdate. applyResumeState starts it at a 1000 ms period and onPause stops it.
     */
    private TimerRefresh refreshTimer = new TimerRefresh(this);
    /**
     * These command helpers are rebuilt for the current device in initFunctionSetStatus, which
     * runs in initialize and again on each 5009 message. wkLightSetting stays null until message
     * 539 delivers a setting. instantAlarm is null for devices without instant alarm support.
     */
    private Ex_IOCTRLLightSwitch lightSwitch;
    private EX_IOCTRL_PTAction ptAction;
    private Ex_IOCTRL_LIGHTING lightingControl;
    private Ex_IOCTRL_LIGHTING_SETTING wkLightSetting;
    private Ex_IOCTRL_InstantAlarm instantAlarm;
    /**
     * Stored PTZ positions from message 181. The value is null until that message arrives, and the
     * PTZ dialog refuses to open while it is null.
     */
    private List<SensorInfo> sensorInfoList = null;
    /**
     * Intercom output gain, stored per device. The talking-volume slider maps progress 0..100 onto
     * 2.0..5.0.
     */
    private float intercomAmp = 2f;
    /**
     * Starts as " - " and is replaced with a resolution label such as "HD" once a frame size is
     * known. It is the first field of the session text.
     */
    private String separatorText = " - ";
    private PhoneReceiverManager phoneReceiverManager = null;
    /**
     * Whether the talking-volume panel opens when the intercom starts. It is read from and saved
     * to the device's database row.
     */
    private boolean talkingVolumeSwitch = true;
    private LiveViewHelper liveViewHelper = null;
    /**
     * Set by updateCameraBattery when the selected hub camera reports 0..20 % without charging,
     * and cleared by any other battery report.
     */
    private boolean offline = false;
    private HubCameraHelper hubCameraHelper = null;
    /**
     * The PTZ button last tapped; the record and reset menus anchor to it.
     */
    private View lastClickedView;

    private View.OnClickListener ptzMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog needs the stored positions to decide which points to enable, so a tap
            // before message 181 arrives is ignored.
            if (sensorInfoList == null) {
                Log.w(TAG, "btnPtzOnClickListener, sensor list not ready.");
                return;
            }
            int colorBlack = getResources().getColor(R.color.black);

            // A fresh dialog is inflated on every tap, so the listeners wired below always see the
            // current sensorInfoList.
            ptzDialog = new Dialog(ActivityLiveView.this, R.style.ptzDialog);
            ptzDialog.setContentView(R.layout.ptz_control);

            // The three record buttons are wired whether or not a slot is enabled. Each saves the
            // current position into slot 0, 1 or 2 and closes the dialog.
            ptzDialog.findViewById(R.id.btnRecordPoint1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordPoint(0);
                    if (ptzDialog != null && ptzDialog.isShowing()) {
                        ptzDialog.dismiss();
                    }
                }
            });
            ptzDialog.findViewById(R.id.btnRecordPoint2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordPoint(1);
                    if (ptzDialog != null && ptzDialog.isShowing()) {
                        ptzDialog.dismiss();
                    }
                }
            });
            ptzDialog.findViewById(R.id.btnRecordPoint3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordPoint(2);
                    if (ptzDialog != null && ptzDialog.isShowing()) {
                        ptzDialog.dismiss();
                    }
                }
            });

            /* -- Point 1 -- */
            if ((sensorInfoList.size() > 0) && sensorInfoList.get(0).isEnable()) {
                ((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
                ((TextView) ptzDialog.findViewById(R.id.tvPtzPoint1)).setTextColor(colorBlack);

                // When user selected, move PTZ and close dialog
                ptzDialog.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPoint(0);
                        if (ptzDialog != null && ptzDialog.isShowing()) {
                            ptzDialog.dismiss();
                        }
                    }
                });
            }

            /* -- Point 2 -- */
            if ((sensorInfoList.size() > 1) && sensorInfoList.get(1).isEnable()) {
                ((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
                ((TextView) ptzDialog.findViewById(R.id.tvPtzPoint2)).setTextColor(colorBlack);

                // When user selected, move PTZ and close dialog
                ptzDialog.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPoint(1);
                        if (ptzDialog != null && ptzDialog.isShowing()) {
                            ptzDialog.dismiss();
                        }
                    }
                });
            }

            /* -- Point 3 -- */
            if ((sensorInfoList.size() > 2) && sensorInfoList.get(2).isEnable()) {
                ((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
                ((TextView) ptzDialog.findViewById(R.id.tvPtzPoint3)).setTextColor(colorBlack);

                // When user selected, move PTZ and close dialog
                ptzDialog.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPoint(2);
                        if (ptzDialog != null && ptzDialog.isShowing()) {
                            ptzDialog.dismiss();
                        }
                    }
                });
            }

            /* -- Calibration -- */
            ptzDialog.findViewById(R.id.btnCalibration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ptzDialog != null && ptzDialog.isShowing()) {
                        ptzDialog.dismiss();
                    }

                    // Calibration sends PT action 16 with argument 0 and then shows a
                    // non-cancellable ten-step bar; nothing here waits for a reply from the
                    // device.
                    if (p2pDevice != null) {
                        ptAction.sendIOCtrl_PTAction(16, 0);

                        final ProgressDialog progressDialog = new ProgressDialog(ActivityLiveView.this, ProgressDialog.THEME_HOLO_LIGHT);

                        progressDialog.setMessage(getText(R.string.please_wait_a_moment));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(10);
                        progressDialog.setProgress(1);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressPercentFormat(null);
                        progressDialog.show();

                        // A 10 s timer with 1 s ticks. i starts at 1 and each tick adds one, so
                        // the bar walks from 1 toward 10, and onFinish closes it after ten seconds
                        // whatever the device did.
                        new CountDownTimer(10000L, 1000L) {
                            int i = 1;

                            @Override
                            public void onTick(long millisUntilFinished) {
                                i++;
                                progressDialog.setProgress(i);
                            }

                            @Override
                            public void onFinish() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }.start();
                    }
                }
            });

            ptzDialog.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ptzDialog != null && ptzDialog.isShowing()) {
                        ptzDialog.dismiss();
                    }
                }
            });

            ptzDialog.show();
        }

        // Sends PT action 12 with the slot number. No local state changes.
        private void goToPoint(int sensorID) {
            if (p2pDevice != null) {
                ptAction.sendIOCtrl_PTAction(12, sensorID);
            }
        }

        // Sends PT action 13 for the slot. The slot is marked enabled locally only when the send
        // returns a positive result and the slot exists in the list, so the next dialog shows it
        // as usable.
        private void recordPoint(int sensorID) {
            if (p2pDevice != null) {
                int result = ptAction.sendIOCtrl_PTAction(13, sensorID);
                // The bounds check keeps a short position list, for example one entry, from
                // throwing when slot 2 is recorded.
                if (sensorInfoList != null && result > 0 && sensorID < sensorInfoList.size()) {
                    sensorInfoList.get(sensorID).enablePosition(true);
                }
            }
        }
    };

    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A selected button means the video is stopped. videoEnabled keeps the inverse, and
            // startAV passes it for sensor cameras, so a reconnect keeps the video off.
            // videoEnabled flips even when there is no device.
            v.setSelected(!v.isSelected());
            videoEnabled = !v.isSelected();
            if (v.isSelected()) {
                if (p2pDevice != null) {
                    videoPaused = true;
                    p2pDevice.stopVideo();
                }
            } else {
                if (p2pDevice != null) {
                    videoPaused = false;
                    p2pDevice.startVideo();
                }
            }
        }
    };

    private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Saves into a "snapshot" folder under the external storage root. A SecurityException
            // from mkdir ends the tap silently; a false return goes on, and the later write then
            // fails with the failure toast.
            if (isSdCardMounted()) {
                File file = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/snapshot");
                if (!file.exists()) {
                    try {
                        file.mkdir();
                    } catch (SecurityException e) {
                        return;
                    }
                }

                // The name comes from generateSnapshotName, so the timestamp includes
                // milliseconds.
                String saveFullPathName = file.getAbsoluteFile().toString()
                        + "/" + generateSnapshotName();

                boolean snapshotSucceed = false;

                Bitmap bitmap = null;
                // The frame source follows the active renderer: the spherical player in fisheye
                // mode, the texture view when hardware decoding is on, and otherwise the last
                // frame kept by the software view. A null bitmap leads to the failure toast.
                if (fishEyeMode) {
                    if (sphericalPlayer != null) {
                        bitmap = sphericalPlayer.getBitmap();
                    }
                } else {
                    if (HwH264Decoder.isUseHardwareDecoer()) {
                        if (hwDecodeView != null) {
                            bitmap = hwDecodeView.getBitmap();
                        }
                    } else {
                        if (liveView != null) {
                            bitmap = liveView.getLastFrame();
                        }
                    }
                }

                if (bitmap != null) {
                    snapshotSucceed = saveBitmapToFile(saveFullPathName, bitmap);
                }

                if (snapshotSucceed) {
                    // The file is handed to the media scanner so that gallery apps list it. The
                    // completion callback does nothing.
                    MediaScannerConnection.scanFile(ActivityLiveView.this, new String[] { saveFullPathName },
                            null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                    ToastUtil.showToast(ActivityLiveView.this, getText(R.string.tips_snapshot1).toString());
                } else {
                    ToastUtil.showToast(ActivityLiveView.this, getText(R.string.tips_snapshot0).toString());
                }
            } else {
                ToastUtil.showToast(ActivityLiveView.this, getText(R.string.tips_save1).toString());
            }
        }
    };

    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles soundOn and the device's sound flag together. startAudio and stopAudio run
            // on a new thread for each tap, so the click handler returns without waiting for them.
            if (p2pDevice == null) {
                return;
            }
            soundOn = !soundOn;
            if (p2pDevice != null) {
                p2pDevice.setSound(soundOn);
            }
            if (soundOn) {
                soundButton.setImageResource(R.drawable.btn_selor_sound_on);
                if (p2pDevice != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            p2pDevice.startAudio();
                        }
                    }).start();
                }
            } else {
                soundButton.setImageResource(R.drawable.btn_selor_sound_off);
                if (p2pDevice != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            p2pDevice.stopAudio();
                        }
                    }).start();
                }
            }
        }
    };

    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (p2pDevice == null) {
                return;
            }
            // A device that reports no SD card capacity cannot record manually, so the tap ends
            // with the no-card tip.
            if (p2pDevice != null
                    && p2pDevice.getDeviceInfo().getTotalSDCardCapacity() <= 0L) {
                ToastUtil.showToast(ActivityLiveView.this,
                        getText(R.string.tips_format_no_sdcard).toString());
                return;
            }

            // recordingStatus comes from message 5114. The values 1, 2, 3 and 15 each block the
            // request with their own toast. Any other value, including 0, lets manualRecord go
            // through.
            if (recordingStatus == 1) {
                ToastUtil.showToast(ActivityLiveView.this,
                        getText(R.string.tips_sdcard_recording).toString());
                return;
            } else if (recordingStatus == 2) {
                ToastUtil.showToast(ActivityLiveView.this,
                        getText(R.string.tips_sdcard_formating).toString());
                return;
            } else if (recordingStatus == 3) {
                ToastUtil.showToast(ActivityLiveView.this,
                        getText(R.string.tips_format_no_sdcard).toString());
                return;
            } else if (recordingStatus == 15) {
                ToastUtil.showToast(ActivityLiveView.this,
                        getText(R.string.evttype_sd_fault).toString());
                return;
            }

            if (p2pDevice != null) {
                p2pDevice.manualRecord();
            }
        }
    };

    private View.OnClickListener ptzMenuOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped button is remembered so that the follow-up record and reset menus anchor
            // to the same place.
            lastClickedView = v;
            ptzMenu1.setAnchor(v);
            ptzMenu1.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener intercomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggle mode for devices with bidirectional intercom: the first tap starts talking
            // and the second stops it. Starting shows the volume panel according to
            // talkingVolumeSwitch; stopping hides both the panel and its open button.
            intercomOn = !intercomOn;
            if (intercomOn) {
                intercomBigButton.setSelected(true);
                if (p2pDevice != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            p2pDevice.startIntercom();
                        }
                    }).start();
                }
                // setIntercomEnabled also writes the switch back to the database, so every start
                // saves the current value again.
                setIntercomEnabled(talkingVolumeSwitch);
            } else {
                intercomBigButton.setSelected(false);
                if (p2pDevice != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            p2pDevice.stopIntercom(true);
                        }
                    }).start();
                }
                setTalkingVolumeVisibility(false, false);
            }
        }
    };

    private View.OnTouchListener intercomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Push-to-talk: pressing locks the current orientation so the screen does not rotate
            // while the button is held, and release or cancel unlocks it. The method returns
            // false, so the button's own pressed and click handling still sees the events.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (p2pDevice != null) {
                    if (!isPortraitMode()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    // RVDP devices show talking through the selected state of the big button;
                    // other devices show the in-use icon over the video.
                    if (p2pDevice.getParam().isRVDP()) {
                        intercomBigButton.setSelected(true);
                    } else {
                        intercomIcon.setVisibility(View.VISIBLE);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            p2pDevice.startIntercom();
                        }
                    }).start();
                }
            } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && p2pDevice != null) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (p2pDevice.getParam().isRVDP()) {
                    intercomBigButton.setSelected(false);
                } else {
                    intercomIcon.setVisibility(View.INVISIBLE);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        p2pDevice.stopIntercom(true);
                    }
                }).start();
            }
            return false;
        }
    };

    private View.OnClickListener speakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Selected means audio output state 1 and unselected means 0. The
            // OnAudioOutputChangeListener set in startLiveStream can later change the selection to
            // match the manager.
            speakerButton.setSelected(!speakerButton.isSelected());
            if (speakerButton.isSelected()) {
                phoneReceiverManager.setAudioOutputState(1);
            } else {
                phoneReceiverManager.setAudioOutputState(0);
            }
        }
    };

    private View.OnClickListener doorLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the auto-login resource flag and the helper's stored status are both true, the
            // saved admin password is sent without asking. Otherwise a dialog asks for it, and
            // ticking remember saves it for next time.
            final boolean support_auto_login = getResources().getBoolean(R.bool.support_auto_login);
            final boolean flagAutoLoginStatus = liveViewHelper.getFlagAutoLoginStatus();
            final int viewId = v.getId();
            if (support_auto_login && flagAutoLoginStatus) {
                sendDoorLockCommand(liveViewHelper.getAdminPassword().getBytes(), viewId);
            } else {
                showAdminPasswordDialog(support_auto_login, (password, remember) -> {
                    if (remember) {
                        liveViewHelper.setAdminPassword(true, password);
                    }
                    sendDoorLockCommand(password.getBytes(), viewId);
                });
            }
        }

        // Builds a 24-byte request: byte 0 holds the lock number (1 or 2) and bytes 8..23 hold up
        // to 16 password bytes, zero-padded. For "abcd", bytes 8..11 hold the text and the rest
        // stay zero. An unknown view id clears doorLockButtonId and sends nothing. The request
        // goes out as command 142.
        private void sendDoorLockCommand(byte[] password, int viewId) {
            int copyLength = 16;
            byte[] password_buffer = new byte[16];
            byte[] buffer = new byte[24];
            Arrays.fill(password_buffer, (byte) 0);
            Arrays.fill(buffer, (byte) 0);
            switch (viewId) {
                case R.id.btnDoorLock1:
                    buffer[0] = 1;
                    doorLockButtonId = viewId;
                    break;
                case R.id.btnDoorLock2:
                    buffer[0] = 2;
                    doorLockButtonId = viewId;
                    break;
                default:
                    doorLockButtonId = 0;
                    return;
            }
            // copyLength starts at 16, so a 20-byte password is cut to its first 16 bytes. An
            // empty password copies nothing and sends only the lock number.
            if (password.length <= 16) {
                copyLength = password.length;
            }
            // The password starts at byte 8 of the request
            System.arraycopy(password, 0, password_buffer, 0, copyLength);
            System.arraycopy(password_buffer, 0, buffer, 8, copyLength);

            if (p2pDevice != null) {
                p2pDevice.sendIOCtrl_outer(142, buffer, buffer.length);
            }
        }
    };

    private View.OnClickListener wkLightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "WkLightSettingClick, mWkLightResp is null?" + (wkLightSetting == null));
            // The dialog needs the setting from message 539. Until that arrives the tap is
            // ignored.
            if (wkLightSetting == null) {
                return;
            }
            LightSettingDialog lightSettingDialog = new LightSettingDialog(ActivityLiveView.this, android.R.style.Theme);
            lightSettingDialog.loadSetting(wkLightSetting);
            Log.d(TAG, "Get WK light, mode=" + wkLightSetting.getMode() + " time=" + wkLightSetting.getTime_hour() +
                    ":" + wkLightSetting.getTime_minute() + ":" + wkLightSetting.getTime_sec() + " color=" + wkLightSetting.getColorTemp() +
                    " lux=" + wkLightSetting.getLux() + " sensitivity=" + wkLightSetting.getSensitivity() + " dimmer=" + wkLightSetting.getDimmer());
            lightSettingDialog.setListener(new LightSettingDialog.LightSettingListener() {
                @Override
                public void onSettingChanged(Ex_IOCTRL_LIGHTING_SETTING lightSetting) {
                    wkLightSetting.setData(lightSetting.getBytes());
                    Log.d(TAG, "Set WK light, mode=" + lightSetting.getMode() + " time=" + lightSetting.getTime_hour() +
                            ":" + lightSetting.getTime_minute() + ":" + lightSetting.getTime_sec() + " color=" + lightSetting.getColorTemp() + " lux=" + lightSetting.getLux() +
                            " sensitivity=" + lightSetting.getSensitivity() + " dimmer=" + lightSetting.getDimmer());
                    p2pDevice.sendIOCtrl_WkLightingSetting(lightSetting.getBytes());
                    // The arc has steps 0..9 for dimmer values 10..100, so the reverse mapping is
                    // dimmer / 10 - 1. A dimmer of 50 gives step 4.
                    lightSeekArc.setProgress(lightSetting.getDimmer() / 10 - 1);
                    updateLightingDrawable(lightSetting.getMode(), lightSetting.getDimmer());
                }
            });
            lightSettingDialog.show();
        }
    };

    private View.OnClickListener lightSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the local flag flips here. The icon changes when the device answers with
            // message 193.
            lightOn = !lightOn;
            p2pDevice.sendIOCtrl_LightControl(lightOn);
        }
    };

    private View.OnClickListener cameraSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (p2pDevice == null) {
                return;
            }
            // Cycles through the channels 0..n-1, where n is the length of the device's channel
            // list. With two channels, index 1 goes to 2 and wraps to 0. The new index is sent
            // along with the current sound state, the battery query moves to that camera, and a 5
            // s connecting dialog covers the switch.
            cameraIndex++;
            if (cameraIndex == p2pDevice.mParam.getCameraChannelList().length) {
                cameraIndex = 0;
            }
            updateCameraSwitchIcon(cameraIndex);
            // The battery reply for the new camera can mark it offline again through
            // updateCameraBattery after the offline panel is hidden below.
            p2pDevice.sendIOCtrl_chgCamIndex(cameraIndex, soundOn);
            liveViewHelper.getRemoteCameraBatteryInfo(cameraIndex);
            setOfflineVisible(false);
            showConnectingDialog(cameraIndex);
            Log.d(TAG, "btnCameraSwitchOnClickListener onClick: camIndex = " + cameraIndex + " bSoundOn = " + soundOn);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops the phone receiver for bidirectional-intercom devices before leaving.
            // Advanced-PTZ devices may first ask to save a home position.
            if (p2pDevice.getParam().isSupportBiDirectionalIntercom()) {
                phoneReceiverManager.stop();
            }
            if (p2pDevice.getParam().isSupportPTZ_Advanced()) {
                confirmHomePositionBeforeExit();
            } else {
                backToMain();
            }
        }
    };

    private View.OnClickListener instantAlarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tap only asks for the current alarm state. The alarm is started or stopped when
            // that state arrives in message 214.
            if (p2pDevice != null) {
                p2pDevice.sendIOCtrl_fetchInstantAlarmStatus();
            }
        }
    };

    private View.OnClickListener lightingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves the active light controller to its next mode and then sends the arc's current
            // level, which also redraws the controller.
            if (isWkLightActive()) {
                wkLightSetting.changeToNextMode();
            } else {
                lightingControl.changeToNextMode();
            }
            // applyLightingLevel sends the level as well, so one tap produces one mode change and
            // one level command.
            applyLightingLevel(lightSeekArc.getProgress());
        }
    };

    private SeekArc.OnSeekArcChangeListener seekArcListener = new SeekArc.OnSeekArcChangeListener() {
        @Override
        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
            // Dragging only redraws; the level is sent by applyLightingLevel when the finger lifts.
            onBrightnessChanged(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
        }

        // Sending happens only here, once per drag, so the device does not get a command for every
        // progress step.
        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            applyLightingLevel(seekArc.getProgress());
        }
    };

    private View.OnLongClickListener cameraInfoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Flips the shared AppConfig.sessionInfoEnabled flag and redraws at once, so the
            // change shows without waiting for a timer tick.
            AppConfig.sessionInfoEnabled = !AppConfig.sessionInfoEnabled;
            updateSessionInfo();
            return true;
        }
    };

    private View.OnClickListener cameraInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every tenth tap toggles the same flag and resets the counter. Here the next timer
            // tick redraws the panel.
            settingsTapCount++;
            if (settingsTapCount == 10) {
                settingsTapCount = 0;
                AppConfig.sessionInfoEnabled = !AppConfig.sessionInfoEnabled;
            }
        }
    };

    /**
     * The Handler is created during field initialisation on the main thread, so handleMessage runs
     * on the main looper. IO control replies carry their payload under "data"; AV updates carry
     * ints in arg1 and arg2 and no bundle, so data is null for them.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Cases 9, 143 and 193 use data without checking it for null first.
            byte[] data = null;
            Bundle bdl = msg.getData();
            if (bdl != null) {
                data = bdl.getByteArray("data");
            }
            switch (msg.what) {
                // startRendering in initSphericalPlayer receives this handler, and this case
                // passes the player's decode surface to the device.
                case 1:
                    // Hand the decoding surface of the spherical player to the device
                    p2pDevice.setSurface(sphericalPlayer.getVideoDecodeSurface());
                    break;

                // Requests the lock mode and the hub camera list when the device supports them.
                case 6:
                    if (p2pDevice.getParam().isSupportLockMode()) {
                        requestLockMode();
                    }
                    if (p2pDevice.getParam().isCameraHub()) {
                        hubCameraHelper.getHubCameraList();
                    }
                    break;

                case 8:
                    break;

                // The first payload byte picks the arrow: 1 up, 2 down, 3 left, 4 right. Any other
                // value hides all four, and showPtzArrow hides them again after 300 ms.
                case 9:
                    arrowDirection = data[0];
                    showPtzArrow();
                    break;

                // The alarm object is created on first use. An activated alarm shows the alarm or
                // release toast. Otherwise event type 176 for the hub camera being watched
                // refreshes the offline panel with that camera's model, and only the models listed
                // in updateConnectionStatus change the panel. Exceptions from the camera lookup
                // are only printed.
                case 12:
                    if (data != null) {
                        if (instantAlarm == null) {
                            instantAlarm = new Ex_IOCTRL_InstantAlarm();
                        }
                        instantAlarm.setData_BeNotified(data);
                        if (instantAlarm.isActivated()) {
                            if (instantAlarm.isAlarming()) {
                                ToastUtil.showToast(ActivityLiveView.this, getString(R.string.txtInstantAlarm));
                            } else {
                                ToastUtil.showToast(ActivityLiveView.this, getString(R.string.txtReleaseAlarm));
                            }
                        } else {
                            if (instantAlarm.getEventType() == 176
                                    && p2pDevice.getParam().isCameraHub()
                                    && cameraIndex == instantAlarm.getCamIndex() && hubCameraHelper != null) {
                                try {
                                    String deviceModel = hubCameraHelper.getCameraDeviceInfo(cameraIndex).getDeviceModel();
                                    updateConnectionStatus(deviceModel);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;

                // At least 32 bytes are needed to parse the info. With three or more active users
                // the stream is released and a non-cancellable dialog is shown, whose OK closes
                // the activity.
                case 101:
                    // Too many users connected to the device
                    if (data != null && data.length >= 32
                            && new Ex_IOCTRLGetOnetDevInfoResp(data, 0).getUser_active() >= 3) {
                        disconnectDevice(p2pDevice);
                        alertDialog = new MessageDialog(ActivityLiveView.this);
                        alertDialog.setMessage(getText(R.string.tips_connection_full));
                        alertDialog.setPositiveButton(getText(R.string.btn_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityLiveView.this.finish();
                                    }
                                });
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                    break;

                // A 0 in byte 2 clears the auto-login state and clicks the same lock button again,
                // so the password prompt reappears; 1 shows the granted toast. Other values do
                // nothing.
                case 143:
                    // Door lock response
                    if (data[2] == 0) {
                        liveViewHelper.initAutoLoginParameters();
                        if (doorLockButtonId == doorLock1Button.getId()) {
                            doorLock1Button.performClick();
                        } else if (doorLockButtonId == doorLock2Button.getId()) {
                            doorLock2Button.performClick();
                        }
                        Toast.makeText(ActivityLiveView.this, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT).show();
                    } else if (data[2] == 1) {
                        Toast.makeText(ActivityLiveView.this, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT).show();
                    }
                    break;

                // setLockMode reads only the first byte.
                case 157:
                    setLockMode(data);
                    break;

                // The stored position list is replaced by each reply, and the PTZ dialog opened
                // after this uses the new list.
                case 181:
                    if (data != null) {
                        Ex_IOCTRLSensorSetup sensorSetup = new Ex_IOCTRLSensorSetup();
                        sensorInfoList = sensorSetup.getStoredPositionList(data);
                        Log.d(TAG, "GET_RF_DEVICE_LIST_RESP:"
                                + ", data length:" + data.length
                                + " list size:" + sensorInfoList.size());
                    }
                    break;

                // Reply to an arm change. When authorized, armed flips locally because the reply
                // is not read as the new state here. When not authorized, the saved login is
                // cleared and the arm icon is clicked again to ask for a password.
                case 187:
                    if (data != null) {
                        liveViewHelper.setArmSettingStatus(data);
                        if (liveViewHelper.isPasswordAuthorized()) {
                            armed = !armed;
                            updateArmIcon(armed, false);
                            dismissAlertDialog();
                        } else {
                            liveViewHelper.initAutoLoginParameters();
                            ToastUtil.showToast(ActivityLiveView.this, getText(R.string.toast_wrong_admin_passwd).toString());
                            armIconView.performClick();
                        }
                    }
                    break;

                // Reply to an arm status query. The arm panel is shown and armed takes the
                // device's value.
                case 189: {
                    Log.d(TAG, "GET_ARM_RESP, data:" + data);
                    if (data != null && liveViewHelper.isShowArmFunction(p2pDevice)) {
                        Ex_IOCTRL_ArmSetting armSetting = new Ex_IOCTRL_ArmSetting();
                        armSetting.setData(data);
                        armDisarmLayout.setVisibility(View.VISIBLE);
                        armed = armSetting.isArmEnable();
                        updateArmIcon(armed, false);
                    }
                    break;
                }

                // setData runs even with a null payload. Only a non-null payload updates lightOn,
                // where status 1 means on, and the icon.
                case 193:
                    lightSwitch.setData(data);
                    if (data != null) {
                        lightOn = lightSwitch.getLightStatus() == 1;
                        updateLightIcon();
                        DebugName.Debug(DebugName.LIGHT_SWITCH, "EXTERN_GPIO_CTRL_RESP", TAG + " bLightTurnOn =" + lightOn);
                    }
                    break;

                // The brightness goes to both the vertical seek bar and the arc. The seek bar's
                // own change listener also copies its progress into the arc.
                case 211: {
                    if (data != null) {
                        lightingControl.setData(data);
                        int level = lightingControl.getBrightness();
                        if (volumeSeekBar != null) {
                            volumeSeekBar.setProgress(level);
                        }
                        if (lightSeekArc != null) {
                            lightSeekArc.setProgress(level);
                        }
                        updateLightingDrawable(lightingControl.getStatus(), level);
                    }
                    break;
                }

                // Reply to the status fetch from the instant-alarm button. The state is inverted:
                // an alarming device is told to stop and an idle one to start. Without
                // instant-alarm support instantAlarm is null and nothing is sent.
                case 214:
                    if (data != null && instantAlarm != null) {
                        instantAlarm.setData(data);
                        if (instantAlarm.isAlarming()) {
                            p2pDevice.sendIOCtrl_InstantAlarm(instantAlarm.setStop());
                            ToastUtil.showToast(ActivityLiveView.this, getString(R.string.txtReleaseAlarm));
                        } else {
                            p2pDevice.sendIOCtrl_InstantAlarm(instantAlarm.setStart());
                            ToastUtil.showToast(ActivityLiveView.this, getString(R.string.txtInstantAlarm));
                        }
                    }
                    break;

                // Each reply replaces the stored setting object. The arc step is dimmer / 10 - 1,
                // so 100 gives 9, matching the arc maximum of 9 set in initViews.
                case 539: {
                    if (data != null) {
                        wkLightSetting = new Ex_IOCTRL_LIGHTING_SETTING();
                        wkLightSetting.setData(data);
                        int level = wkLightSetting.getDimmer();
                        if (lightSeekArc != null) {
                            lightSeekArc.setProgress(level / 10 - 1);
                        }
                        updateLightingDrawable(wkLightSetting.getMode(), level);
                    }
                    break;
                }

                // The connection-failure cases set their text and then call updateConnectionState,
                // which reads the device's own connection info to decide whether controls stay
                // enabled.
                case 5002:
                    if (connectStatusView != null) {
                        connectStatusView.setText(getText(R.string.tips_no_network));
                    }
                    updateConnectionState(msg.what);
                    break;

                case 5003:
                    connectStatusView.setText(getText(R.string.info_connect_wrong_did));
                    updateConnectionState(msg.what);
                    break;

                case 5004:
                    connectStatusView.setText(getText(R.string.info_connect_wrong_pwd));
                    if (p2pDevice.getParam().isRVDP()) {
                        Toast.makeText(ActivityLiveView.this, getText(R.string.info_connect_wrong_pwd), Toast.LENGTH_LONG).show();
                    }
                    updateConnectionState(msg.what);
                    break;

                case 5005:
                    connectStatusView.setText(getText(R.string.info_connect_fail));
                    updateConnectionState(msg.what);
                    break;

                // While reconnecting, an active intercom is stopped with false and the intercom
                // state is reset, so the button no longer shows as selected. msg.obj is read as
                // the device.
                case 5006: {
                    final P2PDev dev = (P2PDev) msg.obj;
                    connectStatusView.setText(getText(R.string.info_connecting));
                    if (intercomOn) {
                        if (dev != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dev.stopIntercom(false);
                                }
                            }).start();
                        }
                        intercomOn = false;
                        intercomBigButton.setSelected(false);
                    }
                    updateConnectionState(msg.what);
                    break;
                }

                // On connect, AV starts, the command helpers are rebuilt for this device and the
                // feature settings are asked for again.
                case 5009:
                    startAV();
                    initFunctionSetStatus();
                    connectStatusView.setText(getText(R.string.info_connected));
                    updateConnectionState(msg.what);
                    break;

                // Shows the offline panel with the no-frame icon.
                case 5011:
                    updateConnectionStatus("NO-FRAME");
                    break;

                // arg1 is the session number and arg2 the connection type, which
                // updateConnectionState shows as 0 direct, 1 relay, other blank.
                case 5111:
                    sessionNumber = msg.arg1;
                    connectionType = msg.arg2;
                    updateResolutionLabel();
                    updateSessionInfo();
                    updateConnectionState(msg.what);
                    break;

                // A zero width or height is ignored. A frame above 640x480 re-arms the
                // low-bandwidth check in onTimerUpdate.
                case 5112:
                    if (msg.arg1 != 0) {
                        if (msg.arg2 == 0) {
                            return true;
                        }
                        // For example, 1280x720 clears the flag, while 640x480 leaves it as it
                        // was.
                        if (msg.arg1 > 640 && msg.arg2 > 480) {
                            multiChannelSwitched = false;
                        }
                        videoWidth = msg.arg1;
                        videoHeight = msg.arg2;
                        updateResolutionLabel();
                    }
                    break;

                // setSelection on a different position can fire the spinner's onItemSelected,
                // which sends a channel change for that position.
                case 5113:
                    if (cameraIndexSpinner != null && cameraIndexSpinner.getSelectedItemPosition() != msg.arg2) {
                        cameraIndexSpinner.setSelection(msg.arg2);
                    }
                    break;

                // The status is stored before the null check, so the record button sees it even
                // when the recording layout is missing.
                case 5114:
                    recordingStatus = msg.arg2;

                    if (recordingNowLayout == null) {
                        return true;
                    }
                    // Status 1 shows the recording layout when the device supports record-now or
                    // has SD capacity. Every other status hides it.
                    switch (msg.arg2) {
                        case 0:
                            recordingNowLayout.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            if (p2pDevice != null) {
                                if (p2pDevice.getParam().isSupportRecordNow()) {
                                    recordingNowLayout.setVisibility(View.VISIBLE);
                                } else {
                                    if (p2pDevice.getDeviceInfo().getTotalSDCardCapacity() > 0L) {
                                        recordingNowLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        recordingNowLayout.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            break;
                        default:
                            recordingNowLayout.setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;

                // Each message counts one frame toward the next frame-rate sample and hides the
                // loading bar.
                case 5115:
                    loadingBar.setVisibility(View.GONE);
                    increaseFrameCount();
                    break;

                // Posted by updateVFrame. The record button is enabled for devices that support
                // manual recording, and the software view is shown unless hardware decoding is on.
                case 5212:
                    if (p2pDevice != null
                            && p2pDevice.getParam().isSupportRecordManually()) {
                        recordButton.setEnabled(true);
                    }
                    if (!HwH264Decoder.isUseHardwareDecoer()) {
                        liveView.setVisibility(View.VISIBLE);
                    }
                    break;

                // The result of isOffline is not used here. updateConnectionState treats 5213 as
                // closed video unless the user paused it.
                case 5213:
                    if (!videoPaused) {
                        isOffline();
                    }
                    updateConnectionState(msg.what);
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    private View.OnClickListener armClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With a saved password the change is sent at once. After the dialog the change is
            // sent and a status query follows. The reply arrives as message 187.
            final boolean support_auto_login = getResources().getBoolean(R.bool.support_auto_login);
            final boolean flagAutoLoginStatus = liveViewHelper.getFlagAutoLoginStatus();
            if (support_auto_login && flagAutoLoginStatus) {
                String adminPassword = liveViewHelper.getAdminPassword();
                changeArmSettingStatus(adminPassword);
            } else {
                showAdminPasswordDialog(support_auto_login, (password, remember) -> {
                    if (remember) {
                        liveViewHelper.setAdminPassword(true, password);
                    }
                    changeArmSettingStatus(password);
                    queryArmSettingStatus();
                });
            }
        }
    };

    /**
     * When delivered, closes the PTZ popup menus and the advanced PTZ dialog, resets the spherical
     * player's ratio and lays the views out again for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (p2pDevice.getParam().isSupportPTZ()) {
            if (ptzMenu1 != null) {
                ptzMenu1.dismiss();
            }
            if (ptzMenu2 != null) {
                ptzMenu2.dismiss();
            }
            if (ptzMenu3 != null) {
                ptzMenu3.dismiss();
            }
            if (p2pDevice.getParam().isSupportPTZ_Advanced()
                    && ptzDialog != null && ptzDialog.isShowing()) {
                ptzDialog.dismiss();
            }
        }
        if (fishEyeMode) {
            sphericalPlayer.setRatio(2);
        }
        this.updateLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop screen from turning off
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lifts StrictMode's thread checks, so the database and device calls made on the main
        // thread in this activity do not trigger them.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build());
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onCreate",
                TAG);
        this.initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onDestroy",
                TAG);
        // The device no longer receives this activity's decoding surface, and the helpers stop
        // listening on it (the device list may keep using the device).
        if (p2pDevice != null) {
            p2pDevice.setSurface(null);
        }
        if (hubCameraHelper != null) {
            hubCameraHelper.finishHelper();
        }
        liveViewHelper.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the back button's listener, so the hardware key gets the same receiver
        // stop and home-position prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.backButton.callOnClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onNewIntent",
                TAG);
        Log.v(TAG, "onNewIntent");

        // An intent for the device already shown is ignored and the stream keeps running.
        if (p2pDevice != null) {
            final String newDevId = intent.getExtras().getString("sysDID", null);
            if (newDevId != null
                    && newDevId.equalsIgnoreCase(p2pDevice.getDev_id1())) {
                return;
            }
        }

        // 0 means onPause ran after the last stopLiveStream, so the stream is still attached and
        // is torn down here and restarted after initialize. With 1 the activity was stopped, and
        // onStart reconnects.
        final boolean reDisconnect = pauseFlag == 0;
        if (reDisconnect) {
            stopLiveStream();
            if (resumeSkipped) {
                resumeSkipped = false;
                disconnectDevice(p2pDevice);
            }
            // Blocks the main thread until disconnectDevice's worker sets disconnecting, so
            // initialize does not rebind while the old device is being released. If disconnecting
            // is already true, the loop ends at once.
            while (!this.disconnecting) {
            }
        }
        this.setIntent(intent);
        // The helper bound to the old device is dropped, so startLiveStream builds one for the new
        // device.
        if (hubCameraHelper != null) {
            hubCameraHelper.finishHelper();
            hubCameraHelper = null;
        }
        initialize();

        if (reDisconnect) {
            startLiveStream();
        }
    }

    /**
     * The back button is made opaque again, the activity is marked as paused for onNewIntent, and
     * the timer stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onPause",
                TAG);
        this.backButton.getBackground().setAlpha(255);
        pauseFlag = 0;
        this.refreshTimer.stopTimer();
    }

    /**
     * Runs on the device's thread. The command id becomes the message code, the payload is copied
     * into a bundle under "data", and type is passed as obj.
     */
    @Override
    public void onRecvIOCtrlData(int commandId, Object type, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = commandId;
        msg.obj = type;
        if (data != null) {
            Bundle bdl = new Bundle();
            bdl.putByteArray("data", data);
            msg.setData(bdl);
        }
        messageHandler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onResume",
                TAG);

        this.applyResumeState();
    }

    /**
     * Paired with onStop: the stream is attached each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onStart",
                TAG);
        super.onStart();
        startLiveStream();
    }

    /**
     * Releases the stream, or keeps it when the screen was turned off by the proximity sensor.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onStop",
                TAG);
        stopLiveStream();
    }

    /**
     * This callback method will be called by
     * {@link TimerRefresh#startTimer(int)}.<br>
     * Do something at regular intervals.
     */
    @Override
    public void onTimerUpdate() {
        // Runs every 1000 ms, so the byte delta taken by updateReceiveBytes is a per-second rate.
        updateSessionInfo();
        updateReceiveBytes();

        // The frame rate is sampled every second tick. For example, 24 frames over two ticks on a
        // device that is not model 17 or 18 give 24 * 1.2 / 2 = 14.4 fps.
        timerTickCount++;
        if (timerTickCount * 1 >= 2) {
            updateFrameRate(timerTickCount * 1);
            timerTickCount = 0;
            // Low-rate windows are counted only for models 17 and 18. One window at 5 fps or more
            // resets the count.
            if (p2pDevice.getParam().getModel() == 18
                    || p2pDevice.getParam().getModel() == 17) {
                if (frameRate < 5.0f) {
                    lowFrameRateCount++;
                } else {
                    lowFrameRateCount = 0;
                }
            }
        }

        bandwidthPromptCount++;
        bandwidthPromptCount = 0;

        // After more than five low windows, about twelve seconds below 5 fps, on a connected
        // device sending frames larger than 640x480, the flag is set once and the low-bandwidth
        // dialog opens if the device supports real multi-channel. The early returns skip the
        // dismiss step below for that tick.
        if (!multiChannelSwitched) {
            if (p2pDevice != null && p2pDevice.isConnected() && lowFrameRateCount > 5) {
                if (videoWidth > 640 && videoHeight > 480) {
                    lowFrameRateCount = 0;
                    multiChannelSwitched = true;
                    if (p2pDevice.getParam().isSupportRealMultiChannel()) {
                        showLowBandwidthDialog();
                        return;
                    }
                }
                return;
            }
        }
        // On every tick that does not return above, a showing low-bandwidth dialog is closed.
        if (LowBandwidthDialog.isShowingNow()) {
            LowBandwidthDialog.dismissNow();
        }
    }

    @Override
    public void updateAVInfo(int code, Object obj, int arg1, int arg2) {
        // Same hop for AV status: code becomes the message code and the two ints go to arg1
        // and arg2.
        Message msg = messageHandler.obtainMessage();
        msg.what = code;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void updateAVInfo2(int code, Object obj, int arg1, int arg2) {
        // Packs its arguments into a message the same way updateAVInfo does.
        Message msg = messageHandler.obtainMessage();
        msg.what = code;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

    /**
     * Called from a helper thread, so the views are changed on the UI thread. When charging, 100 %
     * shows the full icon; any lower value shows the charging animation. When not charging, the
     * plain level is shown.
     */
    @Override
    public void updateCameraBattery(int camIndex, boolean charging, int percent) {
        runOnUiThread(() -> {
            batteryView.setPercent(percent);
            if (charging) {
                if (percent == 100) {
                    batteryFullIcon.setVisibility(View.VISIBLE);
                    batteryView.setVisibility(View.INVISIBLE);
                    batteryView.unCharge();
                } else {
                    batteryFullIcon.setVisibility(View.INVISIBLE);
                    batteryView.setVisibility(View.VISIBLE);
                    batteryView.charge();
                }
            } else {
                batteryFullIcon.setVisibility(View.INVISIBLE);
                batteryView.setVisibility(View.VISIBLE);
                batteryView.unCharge();
            }
            // Only the selected camera at 0..20 % and not charging counts as offline; 25 % or
            // charging clears the flag. Clearing the flag does not hide the offline panel.
            if (cameraIndex == camIndex && percent >= 0 && percent <= 20 && !charging) {
                offline = true;
                updateConnectionStatus("OFF-LINE");
            } else {
                offline = false;
            }
        });
    }

    /**
     * The bitmap is not used. Each frame only posts message 5212.
     */
    @Override
    public void updateVFrame(Bitmap frame, Object type) {
        Message msg = messageHandler.obtainMessage();
        msg.what = 5212;
        messageHandler.sendMessage(msg);
    }

    /**
     * Resets the orientation lock and chooses the renderer: fisheye devices force hardware
     * decoding, and other devices follow the app's stored decode setting.
     */
    private void initialSetup() {
        Log.d(TAG, "initialSetup(): ");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        fishEyeMode = p2pDevice.mParam.isSupportFishEyeLens() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
        // RVDP devices start with sound on; all others start muted.
        if (p2pDevice.getParam().isRVDP()) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        if (fishEyeMode) {
            initSphericalPlayer();
            HwH264Decoder.setHardwareDecode(true);
        } else {
            // HwH264Decoder keeps this as a static switch, and attachVideoView, the snapshot code
            // and disconnectDevice read it back.
            HwH264Decoder.setHardwareDecode(((MainApplication) getApplication())
                    .getSetting("key_liveview_hw_decode_switch").equals("value_on"));
        }

        titleView.setText(String.format("%s(%s)", getText(R.string.app_name).toString(), getText(R.string.liveview_type_realav).toString()));
    }

    /**
     * Rebuilt on each connect. The new helper objects start without earlier replies, so light and
     * lighting state is fetched again below.
     */
    private void initFunctionSetStatus() {
        lightSwitch = new Ex_IOCTRLLightSwitch(p2pDevice);
        ptAction = new EX_IOCTRL_PTAction(p2pDevice);
        lightingControl = new Ex_IOCTRL_LIGHTING(p2pDevice);
        if (p2pDevice.getParam().isSupportLightSwitch()) {
            lightSwitch.sendIOCtrl_fetchLightSetting();
        }

        // Long-click-to-center is enabled only when both the resource flag and multi-HD support
        // are set, and it is applied to both video views.
        if (getResources().getBoolean(R.bool.support_long_click_to_center) &&
                p2pDevice.getParam().isSupportMultiHD()) {
            liveView.setLongClickToCenterEnable(true);
            hwDecodeView.setLongClickToCenterEnable(true);
        } else {
            liveView.setLongClickToCenterEnable(false);
            hwDecodeView.setLongClickToCenterEnable(false);
        }

        // The light controller appears for devices with both the always and auto light modes, or
        // with the WK module. The arc is hidden unless a brightness controller or the WK module
        // exists. The drawable is reset to the off state.
        if ((p2pDevice.mParam.isSupportLightOnAlways() && p2pDevice.mParam.isSupportLightOnAuto())
                || p2pDevice.mParam.isSupportWkLightModule()) {
            lightControllerLayout.setVisibility(View.VISIBLE);
            lightSeekArc.setVisibility(!p2pDevice.mParam.isSupportLightBrightnessController() && !p2pDevice.mParam.isSupportWkLightModule() ? View.GONE : View.VISIBLE);
            updateLightingDrawable(0, 0);
        } else {
            lightControllerLayout.setVisibility(View.GONE);
        }

        // A fresh alarm object is needed because message 214 sends nothing while it is null.
        if (p2pDevice.mParam.isSupportInstantAlarm()) {
            instantAlarm = new Ex_IOCTRL_InstantAlarm();
            instantAlarmButton.setVisibility(View.VISIBLE);
            instantAlarmButton.setOnClickListener(instantAlarmClickListener);
        } else {
            instantAlarm = null;
            instantAlarmButton.setVisibility(View.GONE);
        }

        DebugName.Debug(DebugName.LIGHTING, "initializateFunctionSetStatus", "ActivityLiveview",
                "isSupportLightOnAlways=" + p2pDevice.mParam.isSupportLightOnAlways() +
                " isSupportLightOnAuto=" + p2pDevice.mParam.isSupportLightOnAuto() +
                " isSupportLightBrightnessController=" + p2pDevice.mParam.isSupportLightBrightnessController());
        // Fetches the current lighting and WK light settings and the arm status where supported.
        // The replies update the controls in messageHandler.
        if (p2pDevice.mParam.isSupportLightOnAlways() && p2pDevice.mParam.isSupportLightOnAuto()) {
            p2pDevice.sendIOCtrl_fetchLightingSetting();
        }

        if (p2pDevice.getParam().isSupportWkLightModule()) {
            p2pDevice.sendIOCtrl_fetchWkLightingSetting();
        }
        if (liveViewHelper.isShowArmFunction(p2pDevice)) {
            queryArmSettingStatus();
        }
    }

    /**
     * Check whether the Activity Main is already running.
     *
     * @return true if Activity Main is running, false otherwise.
     */
    private Boolean isActivityMainRunning() {
        // Scans running tasks for one whose base activity has ActivityMain's class name, compared
        // without case. resolveDevice and disconnectDevice use the answer to decide whether the
        // shared device list still owns the device.
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> activitys = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : activitys) {
            if (task.baseActivity.getClassName().equalsIgnoreCase(
                    ActivityMain.class.getCanonicalName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes the display metrics first, so each orientation check also recomputes displayWidth
     * and displayHeight.
     */
    private boolean isPortraitMode() {
        updateDisplayMetrics();
        return DisplayInformation.isPortrait(this);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only media returns false.
     */
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * The WK path is used only after a WK setting has arrived. Until then the lighting controls
     * act on lightingControl.
     */
    private boolean isWkLightActive() {
        return p2pDevice != null && p2pDevice.mParam.isSupportWkLightModule() && wkLightSetting != null;
    }

    /**
     * Set up the device, the views and the function set.
     */
    private void initialize() {
        // The loading dialog closes after a fixed 1 s, whatever the outcome. Order matters here:
        // initData resolves p2pDevice, which LiveViewHelper, initViews and initialSetup all read,
        // and initViews binds the views that initialSetup and initFunctionSetStatus use.
        // onNewIntent calls this again to rebind everything for another device.
        showLoadingDialog();
        new Handler().postDelayed(this::dismissLoadingDialog, 1000L);

        initData();
        liveViewHelper = new LiveViewHelper(this, p2pDevice);
        initViews();
        initialSetup();
        // A device already connected answers at once: listen before asking.
        p2pDevice.regRecvIOCtrlListener(this);
        this.initFunctionSetStatus();

        // The tip is shown at most once per install, the first time a PTZ-capable device is
        // opened, and the flag is written synchronously with commit.
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);
        if (sharedPref.getBoolean("FirstInstallApp", true)
                && p2pDevice.getParam().isSupportPTZ()) {
            showFirstInstallDialog();
            sharedPref.edit().putBoolean("FirstInstallApp", false).commit();
        }
        // Each initialization sets the audio output mode back to 0.
        if (p2pDevice != null) {
            p2pDevice.setAudioOutputMode(0);
        }
    }

    /**
     * Called on every resume: layout and feature visibility follow the current orientation and
     * device, and the spinner is reset to cameraIndex.
     */
    private void applyResumeState() {
        updateLayout();
        this.updateViewsForDevice();

        cameraIndexSpinner.setEnabled(true);
        cameraIndexSpinner.setSelection(cameraIndex);

        // Advanced PTZ opens the position dialog; plain PTZ uses popup menus, which are rebuilt on
        // each resume.
        if (p2pDevice != null && p2pDevice.getParam().isSupportPTZ_Advanced()) {
            ptzZeroButton.setOnClickListener(ptzMenuListener);
        } else if (p2pDevice != null && p2pDevice.getParam().isSupportPTZ()) {
            ptzZeroButton.setOnClickListener(ptzMenuOpenListener);
            initPtzMenus();
        }

        this.refreshTimer.startTimer(1000);
    }

    /**
     * Clearing disconnecting lets a later disconnectDevice run again.
     */
    private void startLiveStream() {
        this.disconnecting = false;

        // After a stop that kept the connection, nothing needs to be reattached, so the flag is
        // only consumed.
        if (resumeSkipped) {
            resumeSkipped = false;
        } else {
            // The speaker button is looked up again and the phone receiver manager starts from its
            // current selection. States 1 and 2 select the speaker, 0 deselects it, and other
            // values are ignored.
            if (p2pDevice.getParam().isSupportBiDirectionalIntercom()) {
                speakerButton = (ImageButton) findViewById(R.id.btnSpeaker);
                speakerButton.setOnClickListener(speakerClickListener);
                phoneReceiverManager.start(speakerButton.isSelected(), new PhoneReceiverManager.OnAudioOutputChangeListener() {
                    @Override
                    public void onChange(int state) {
                        Log.v("hsc", "state = " + state);
                        switch (state) {
                            case 0:
                                speakerButton.setSelected(false);
                                break;
                            case 1:
                                speakerButton.setSelected(true);
                                break;
                            case 2:
                                speakerButton.setSelected(true);
                                break;
                            default:
                                break;
                        }
                    }
                });
                p2pDevice.setIntercomAmp(intercomAmp);
            } else {
                speakerButton = null;
            }
            // The listeners come first, so no connection report is missed. startConn runs only for
            // a device that is not yet connected; a reused list device may already be connected.
            attachVideoView();
            if (p2pDevice != null && !p2pDevice.isConnected()) {
                p2pDevice.startConn(0);
            }

            // Hub devices show the switch button disabled until the camera list arrives. The
            // helper is created once per device. For other devices AV starts at once; startAV does
            // nothing until the device is connected, and message 5009 starts it later.
            if (p2pDevice.getParam().isCameraHub()) {
                cameraSwitchButton.setVisibility(View.VISIBLE);
                cameraSwitchButton.setEnabled(false);
                if (hubCameraHelper == null) {
                    hubCameraHelper = new HubCameraHelper(p2pDevice) {
                        @Override
                        public void getSubCameraDataResponse(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> infos) {
                            ActivityLiveView.this.runOnUiThread(() -> {
                                if (ActivityLiveView.this.p2pDevice == null) {
                                    return;
                                }
                                if (infos != null && !infos.isEmpty()) {
                                    ActivityLiveView.this.cameraSwitchButton.setEnabled(infos.size() > 1);
                                    // The saved default channel is read from preferences named
                                    // after the device id, and is used only if the list contains
                                    // it. Otherwise the first camera's channel is used. With
                                    // channels 0 and 1 and a saved value of 3, channel 0 is
                                    // chosen.
                                    int camera_index = ActivityLiveView.this.getSharedPreferences(ActivityLiveView.this.p2pDevice.getDev_id1(), 0)
                                            .getInt("default_camera_setting", -1);
                                    boolean isContained = false;
                                    for (Ex_IOCTRLRemoteCameraList.MultiDeviceInfo deviceInfo : infos) {
                                        if (deviceInfo.getChannel() == camera_index) {
                                            isContained = true;
                                            break;
                                        }
                                    }
                                    if (!isContained) {
                                        camera_index = -1;
                                    }
                                    if (camera_index >= 0) {
                                        ActivityLiveView.this.cameraIndex = camera_index;
                                    } else {
                                        // first camera is default
                                        ActivityLiveView.this.cameraIndex = infos.get(0).getChannel();
                                    }
                                } else {
                                    ActivityLiveView.this.cameraSwitchButton.setEnabled(false);
                                    ActivityLiveView.this.cameraIndex = 0;
                                }
                                ActivityLiveView.this.updateCameraSwitchIcon(ActivityLiveView.this.cameraIndex);
                                // AV starts only after the channel is known, so the first stream
                                // request already targets the chosen hub camera.
                                ActivityLiveView.this.startAV();
                                ActivityLiveView.this.liveViewHelper.getRemoteCameraBatteryInfo(ActivityLiveView.this.cameraIndex);
                            });
                        }
                    };
                }
                hubCameraHelper.getHubCameraList();
            } else {
                cameraSwitchButton.setVisibility(View.GONE);
                startAV();
            }
            // An intercom that was on before the stop is started again for bidirectional devices.
            if (p2pDevice != null && p2pDevice.getParam().isSupportBiDirectionalIntercom() && intercomOn) {
                new Thread(() -> p2pDevice.startIntercom()).start();
            }
        }
    }

    /**
     * When the proximity sensor turned the screen off, the connection is kept and the next
     * startLiveStream skips reattaching.
     */
    private void stopLiveStream() {
        pauseFlag = 1;
        if (!phoneReceiverManager.isScreenOffViaProximity()) {
            disconnectDevice(p2pDevice);
        } else {
            resumeSkipped = true;
        }
    }

    /**
     * Get P2PDev object from {@link ActivityMain#deviceList} or create a new one.
     */
    private void resolveDevice() {
        // The instance from ActivityMain's list is reused when that activity runs and the index is
        // valid. Otherwise a standalone device is built from the database fields, with the stored
        // password passed through DatabaseHelper.decodeString.
        if (!ActivityMain.deviceList.isEmpty() && isActivityMainRunning() && deviceIndex >= 0
                && ActivityMain.deviceList.size() > deviceIndex) {
            p2pDevice = ActivityMain.deviceList.get(deviceIndex);
            return;
        }
        // The network state and static P2P setup are prepared before the new device is created.
        P2PDev.setNetworkAvailable(isNetworkAvailable(null));
        P2PDev.initAll();
        p2pDevice = new P2PDev();
        p2pDevice.set_id(rowId);
        p2pDevice.setCam_name(cameraName);
        p2pDevice.setDev_id1(deviceId);
        p2pDevice.setView_pwd(DatabaseHelper.decodeString(viewPassword));
        p2pDevice.setModelOfDevInfo(modelOfDevInfo);
        p2pDevice.assembleUID();
    }

    /**
     * Height follows the width: 16:9 for wide-screen devices, 4:3 for others. A 1080-pixel width
     * gives 607 (1080 * 9 / 16 in integer math) or 810.
     */
    private void updateDisplayMetrics() {
        DisplayMetrics dm = DisplayInformation.geDisplayMetrics(this);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        displayWidth = screenWidth;
        if (p2pDevice != null && p2pDevice.getParam().isSupportWideScreen()) {
            displayHeight = displayWidth * 9 / 16;
        } else {
            displayHeight = displayWidth * 3 / 4;
        }
    }

    /**
     * Bidirectional devices use a toggle button and show the speaker control. All others use
     * push-to-talk on the big button and hide the speaker.
     */
    private void setupIntercomButton() {
        if (p2pDevice.getParam().isSupportBiDirectionalIntercom()) {
            intercomBigButton.setOnClickListener(intercomClickListener);
            speakerLayout.setVisibility(View.VISIBLE);
        } else {
            intercomBigButton.setImageResource(R.drawable.btn_selor_intercom_big);
            intercomBigButton.setOnTouchListener(intercomTouchListener);
            speakerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: readIntentExtras supplies deviceId for the database lookup, which supplies
     * the fields resolveDevice needs. The intercom queries then read p2pDevice's id.
     */
    private void initData() {
        readIntentExtras();

        loadDeviceFromDatabase();

        resolveDevice();

        // The long and short sides are fixed here from the orientation at start. A 1080x2340
        // portrait screen gives longSide 2340 and shortSide 1080, whatever the orientation later.
        final boolean portrait = DisplayInformation.isPortrait(this);
        final DisplayMetrics deviceMetrics = DisplayInformation.geDisplayMetrics(this);
        longSide = portrait ? deviceMetrics.heightPixels : deviceMetrics.widthPixels;
        shortSide = portrait ? deviceMetrics.widthPixels : deviceMetrics.heightPixels;

        // A new phone receiver manager is created on each initialization. The gain and the volume
        // switch are read per device.
        phoneReceiverManager = new PhoneReceiverManager(this);
        intercomAmp = queryIntercomAmp();
        talkingVolumeSwitch = queryTalkingVolumeSwitch();
    }

    /**
     * Initializes the views.
     */
    private void initViews() {
        // The portrait layout is used in both orientations; updateLayout hides and resizes parts
        // for landscape.
        setContentView(R.layout.liveview_portrait);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        parentLayout = (RelativeLayout) findViewById(R.id.relaoutViewParent);

        lightControllerLayout = (RelativeLayout) findViewById(R.id.relayoutLightController);
        conversationLayout = (RelativeLayout) findViewById(R.id.relayoutConversation);
        speakerLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSpeaker);

        viewAreaLayout = (LinearLayout) findViewById(R.id.linoutViewArea);
        offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        cameraIndexLayout = (LinearLayout) findViewById(R.id.linoutCameraIndex);
        armDisarmLayout = (LinearLayout) findViewById(R.id.liveViewLlArmDisarm);

        cameraNameView = (TextView) findViewById(R.id.txvCameraName);
        connectStatusView = (TextView) findViewById(R.id.txvConnectStatus);
        sessionInfoView = (TextView) findViewById(R.id.txvSessionInfo);
        sessionInfoView2 = (TextView) findViewById(R.id.txvSessionInfo2);

        soundButton = (ImageButton) findViewById(R.id.btnSound);
        recordButton = (ImageButton) findViewById(R.id.btnRec);
        ptzZeroButton = (ImageButton) findViewById(R.id.btnPtzZero);
        lightSwitchButton = (ImageButton) findViewById(R.id.btnLightSwitch);
        wkLightButton = (ImageButton) findViewById(R.id.btnWkLightModuleSetting);
        intercomButton = (ImageButton) findViewById(R.id.btnIntercomm);
        doorLock1Button = (ImageButton) findViewById(R.id.btnDoorLock1);
        doorLock2Button = (ImageButton) findViewById(R.id.btnDoorLock2);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        snapshotButton = (ImageButton) findViewById(R.id.btnSnapshot);
        imgBackButton = (ImageButton) findViewById(R.id.imgBack);
        instantAlarmButton = (ImageButton) findViewById(R.id.btnInstantAlarm);
        videoButton = (Button) findViewById(R.id.btnVideo);
        talkingVolumeOpenButton = (ImageButton) findViewById(R.id.btnTalkingVolumeOpen);

        // camera hub channel switch
        cameraSwitchButton = (ImageButton) findViewById(R.id.btnCameraSwitch);

        talkingVolumeLayout = (RoundKornerRelativeLayout) findViewById(R.id.layoutTalkingVolume);
        talkingVolumeCloseButton = (ImageButton) findViewById(R.id.btnTalkingVolumeClose);
        intercomBigButton = (ImageButton) findViewById(R.id.btnIntercommBig);
        ptArrowUpView = (ImageView) findViewById(R.id.pt_arrow_up);
        ptArrowDownView = (ImageView) findViewById(R.id.pt_arrow_down);
        ptArrowLeftView = (ImageView) findViewById(R.id.pt_arrow_left);
        ptArrowRightView = (ImageView) findViewById(R.id.pt_arrow_right);
        autoRegulationLayout = (RelativeLayout) findViewById(R.id.autoregulation);
        intercomIcon = (ImageView) findViewById(R.id.imgvUsingIntercom);
        ImageView powerImageView = (ImageView) findViewById(R.id.ivPowerMode);
        offlineTipsView = (TextView) findViewById(R.id.textViewOfflineTips);

        batteryView = (BatteryView) findViewById(R.id.batteryView);
        batteryView.setSingleColor(ContextCompat.getColor(this, R.color.abus_blue));
        batteryFullIcon = (ImageView) findViewById(R.id.ivBatteryFull);
        connectStatusView2 = (TextView) findViewById(R.id.tvConnectStatus);
        wifiStrengthIcon = (ImageView) findViewById(R.id.ivWiFiStrength);
        armIconView = (ImageView) findViewById(R.id.imageViewArmLiveView);
        armIconView.setEnabled(false);

        cameraIndexSpinner = (Spinner) findViewById(R.id.spnCameraIndex);
        titleLayout = findViewById(R.id.linoutTitle);
        titleView = (TextView) findViewById(R.id.tvTitle);

        liveView = (TouchedView) findViewById(R.id.tochvLiveView);
        hwDecodeView = (TouchedTextureView) findViewById(R.id.tochvHwDecodeLiveView);

        cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
        remoteCameraInfoLayout = (LinearLayout) findViewById(R.id.linoutRemoteCameraInfoSet);
        cameraInfoLayout.setOnClickListener(cameraInfoClickListener);
        cameraInfoLayout.setOnLongClickListener(cameraInfoLongClickListener);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        recordingNowLayout = (LinearLayout) findViewById(R.id.linoutRecordingNow);

        // Assign onClick events
        videoButton.setOnClickListener(videoClickListener);
        soundButton.setOnClickListener(soundClickListener);
        recordButton.setOnClickListener(recordClickListener);
        intercomButton.setOnTouchListener(intercomTouchListener);
        doorLock1Button.setOnClickListener(doorLockClickListener);
        doorLock2Button.setOnClickListener(doorLockClickListener);
        backButton.setOnClickListener(backClickListener);
        snapshotButton.setOnClickListener(snapshotClickListener);
        imgBackButton.setOnClickListener(backClickListener);
        lightSwitchButton.setOnClickListener(lightSwitchClickListener);
        wkLightButton.setOnClickListener(wkLightClickListener);
        cameraSwitchButton.setOnClickListener(cameraSwitchClickListener);

        ptArrowUpView.setVisibility(View.INVISIBLE);
        ptArrowDownView.setVisibility(View.INVISIBLE);
        ptArrowLeftView.setVisibility(View.INVISIBLE);
        ptArrowRightView.setVisibility(View.INVISIBLE);

        armIconView.setOnClickListener(armClickListener);

        waveProgressView = (WaveProgressView) findViewById(R.id.wpvLightingLevel);
        waveProgressView.setOnClickListener(lightingClickListener);
        lightSeekArc = (SeekArc) findViewById(R.id.seekArc);
        lightSeekArc.setOnSeekArcChangeListener(seekArcListener);
        // With the WK module the arc has ten steps, 0..9, which map to dimmer values 10..100.
        if (p2pDevice.mParam.isSupportWkLightModule()) {
            lightSeekArc.setMax(9);
        }
        lightControllerButton = (ImageButton) findViewById(R.id.imgbLightController);
        lightControllerButton.setOnClickListener(lightingClickListener);
        // Light->Seekbar
        volumeSeekBar = (SeekBar) findViewById(R.id.vSeekbar);
        // The vertical seek bar copies every change into the arc and sends the level only when the
        // finger lifts.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: ");
                lightSeekArc.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch: ");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch: ");
                applyLightingLevel(seekBar.getProgress());
            }
        });

        sphericalPlayer = (SphericalVideoPlayer) findViewById(R.id.spherical_video_player);

        // Devices without bidirectional intercom hide the talking-volume controls completely.
        if (p2pDevice.getParam().isSupportBiDirectionalIntercom()) {
            initTalkingVolumeControls();
        } else {
            talkingVolumeLayout.setVisibility(View.GONE);
            talkingVolumeOpenButton.setVisibility(View.GONE);
        }

        viewParentLayout = (RelativeLayout) findViewById(R.id.view_re_layout_parent);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
    }

    /**
     * Portrait shows the title, camera info and function bar; landscape goes full screen on black
     * with a back button. Both video areas are resized from the stored display sizes.
     */
    private void updateLayout() {
        boolean portraitLayout = isPortraitMode();
        if (portraitLayout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            parentLayout.setBackgroundColor(Color.WHITE);
            backButton.setVisibility(View.GONE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            parentLayout.setBackgroundColor(Color.BLACK);
            backButton.setVisibility(View.VISIBLE);
        }

        titleLayout.setVisibility(portraitLayout ? View.VISIBLE : View.GONE);

        // In landscape with the function set enabled, tapping any video view shows or hides the
        // function bar, and the back button becomes translucent.
        if (!portraitLayout && getResources().getBoolean(R.bool.support_function_set_in_landscape)) {
            functionsLayout.setVisibility(View.VISIBLE);
            if (p2pDevice.mParam.isSupportLightOnAlways() && p2pDevice.mParam.isSupportLightOnAuto()) {
                lightControllerButton.setVisibility(View.VISIBLE);
            }
            intercomButton.setVisibility(p2pDevice.mParam.isSupportIntercom() ? View.VISIBLE : View.GONE);
            backButton.getBackground().setAlpha(70);
            liveView.setOnClickListener(v -> toggleFunctionBar());
            hwDecodeView.setOnClickListener(v -> toggleFunctionBar());
            sphericalPlayer.setOnClickListener(v -> toggleFunctionBar());
        } else {
            findViewById(R.id.linoutLightController).setVisibility(View.GONE);
            lightControllerButton.setVisibility(View.GONE);
            functionsLayout.setVisibility(portraitLayout ? View.VISIBLE : View.GONE);
            // In portrait, RVDP and hub devices hide the push-to-talk button because they use the
            // big intercom button instead.
            intercomButton.setVisibility(p2pDevice.mParam.isSupportIntercom() && !p2pDevice.mParam.isRVDP() && !p2pDevice.mParam.isCameraHub() ? View.VISIBLE : View.GONE);
            backButton.getBackground().setAlpha(255);
            liveView.setOnClickListener(null);
            hwDecodeView.setOnClickListener(null);
            sphericalPlayer.setOnClickListener(null);
        }
        armDisarmLayout.setVisibility(liveViewHelper.isShowArmFunction(p2pDevice) ? View.VISIBLE : View.GONE);
        if (p2pDevice != null) {
            cameraInfoLayout.setVisibility(portraitLayout ? View.VISIBLE : View.GONE);
            if (p2pDevice.getParam().isRVDP()) {
                conversationLayout.setVisibility(portraitLayout ? View.VISIBLE : View.GONE);
                backButton.setImageResource(R.drawable.btn_selor_hangup);
            } else if (p2pDevice.getParam().isCameraHub()) {
                conversationLayout.setVisibility(portraitLayout ? View.VISIBLE : View.GONE);
            }
        }

        // Update viewAreaLayout
        ViewGroup.LayoutParams params = viewAreaLayout.getLayoutParams();
        // Wide-screen devices in landscape get a 16:9 area on the short side: a shortSide of 1080
        // gives 1920x1080. Other devices fill the screen size read last.
        if (p2pDevice != null && p2pDevice.getParam().isSupportWideScreen()) {
            params.width = (portraitLayout ? displayWidth : shortSide * 16 / 9);
            params.height = (portraitLayout ? displayHeight : shortSide);
        } else {
            params.width = (portraitLayout ? displayWidth : screenWidth);
            params.height = (portraitLayout ? displayHeight : screenHeight);
        }

        viewAreaLayout.setLayoutParams(params);
        viewAreaLayout.invalidate();
        if (fishEyeMode && sphericalPlayer != null) {
            sphericalPlayer.setViewSize(params.width, params.height);
        }

        // The parent in landscape spans longSide by shortSide, so a narrower video area is centred
        // or aligned inside it by the layout.
        params = viewParentLayout.getLayoutParams();
        params.width = (portraitLayout ? displayWidth : longSide);
        params.height = (portraitLayout ? displayHeight : shortSide);

        viewParentLayout.setLayoutParams(params);
        viewParentLayout.invalidate();
    }

    /**
     * The first dialog's OK opens a second dialog that offers to lower the stream quality.
     */
    private void showLowBandwidthDialog() {
        LowBandwidthDialog dialog = LowBandwidthDialog.create(this);
        dialog.setTitle(getString(R.string.tips_low_bandwidth));
        dialog.setMessage(getString(R.string.tips_low_bandwidth_liveview));
        dialog.build();
        dialog.setCancelable(true);
        dialog.setAutoDismiss(false);
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LowBandwidthDialog.dismissNow();

                // Offer to restart the stream with a lower quality
                alertDialog = new MessageDialog(ActivityLiveView.this);
                alertDialog.setMessage(getString(R.string.tips_adjust_video_msg));
                alertDialog.setNegativeButton(getText(R.string.btn_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bandwidthPromptCount = 0;
                            }
                        });
                alertDialog.setPositiveButton(getText(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Width 1920 asks for quality 2 and width 1280 for quality 3. Other widths
                        // send nothing.
                        if (videoWidth == 1920) {
                            p2pDevice.sendIOCtrl_PlayVideo(0, 2, 0);
                        } else if (videoWidth == 1280) {
                            p2pDevice.sendIOCtrl_PlayVideo(0, 3, 0);
                        }
                        bandwidthPromptCount = 0;
                    }
                });
                alertDialog.show();
            }
        });
        dialog.show();
        // The regulation layout blinks: every 400 ms tick swaps VISIBLE and INVISIBLE, starting
        // invisible, and after 2.1 s it is set to GONE.
        this.autoRegulationLayout.setVisibility(View.INVISIBLE);
        new CountDownTimer(2100L, 400L) {
            @Override
            public void onFinish() {
                ActivityLiveView.this.autoRegulationLayout.setVisibility(View.GONE);
                cancel();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (ActivityLiveView.this.autoRegulationLayout.getVisibility() == View.VISIBLE) {
                    ActivityLiveView.this.autoRegulationLayout.setVisibility(View.INVISIBLE);
                } else if (ActivityLiveView.this.autoRegulationLayout.getVisibility() == View.INVISIBLE) {
                    ActivityLiveView.this.autoRegulationLayout.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }

    private void showFirstInstallDialog() {
        FullScreenTipDialog dialog = new FullScreenTipDialog(this,
                R.style.FullScreenDialog);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Any open alert dialog is closed first, and the new progress dialog replaces loadingDialog.
     */
    private void showLoadingDialog() {
        dismissAlertDialog();
        loadingDialog = ProgressDialog.show(this,
                getString(R.string.btn_load), getString(R.string.btn_load) + "...", true);
    }

    private void updateLightIcon() {
        if (lightOn) {
            lightSwitchButton.setImageResource(R.drawable.btn_lighton_liveview);
        } else {
            lightSwitchButton.setImageResource(R.drawable.btn_lightoff_liveview);
        }
    }

    /**
     * Session info adds net speed and FIFO sizes when the shared flag is on. Hub devices also get
     * a Wi-Fi level from the frame rate: above 15 fps gives level 2, between 5 and 15 gives level
     * 1, and 5 or less gives level 0. Exactly 15 gives level 2.
     */
    private void updateSessionInfo() {
        String sessionInfo = "";

        if (AppConfig.sessionInfoEnabled) {
            findViewById(R.id.linoutSessionInfoSet).setVisibility(View.VISIBLE);
            sessionInfo += "Net speed:" + formatByteRate(p2pDevice.getAvgReceiveAvDataBps(), true);
            sessionInfo += "\nFIFO video:" + p2pDevice.getFifoVideo() + " audio:" + p2pDevice.getFifoAudio();
        } else {
            findViewById(R.id.linoutSessionInfoSet).setVisibility(View.INVISIBLE);
            sessionInfo = "";
        }
        sessionInfoView2.setText(sessionInfo);
        if (p2pDevice.mParam.isCameraHub()) {
            if (frameRate > 5 && frameRate < 15) {
                wifiStrengthIcon.setImageLevel(1);
            } else if (frameRate >= 15) {
                wifiStrengthIcon.setImageLevel(2);
            } else {
                wifiStrengthIcon.setImageLevel(0);
            }
            // Any positive frame rate counts as live for hub cameras.
            connectStatusView2.setText(getText(frameRate > 0 ? R.string.live : R.string.tips_wifi_disconnect));
        }
    }

    /**
     * The field is cleared only when the dialog was showing; a hidden dialog stays referenced.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The loading bar appears even when nothing starts; message 5115 or updateConnectionStatus
     * hides it. Nothing is requested unless the device is connected and cameraIndex is not
     * negative.
     */
    private void startAV() {
        this.loadingBar.setVisibility(View.VISIBLE);
        if (cameraIndex >= 0 && p2pDevice.isConnected()) {
            frameCounter = 0;
            cameraIndexSpinner.setEnabled(true);
            // Sensor cameras use the app-wide live view mode and pass videoEnabled. Other devices
            // pass fixed 1 and 0 together with enterLiveViewType.
            if (P2PDev.checkSensorCam(deviceId)) {
                p2pDevice.startAV(ActivityMain.liveViewMode, (byte) cameraIndex, avStartOffset, videoEnabled, soundOn);
            } else {
                p2pDevice.startAV(1, 0, (byte) cameraIndex, avStartOffset, enterLiveViewType, soundOn);
            }
            if (p2pDevice.getParam().isSupportPTZ()) {
                p2pDevice.sendIOCtrl_fetchSensorList();
            }
        }
    }

    /**
     * Load device info from database.
     */
    private void loadDeviceFromDatabase() {
        // The fields are cleared first, so a failed lookup leaves nulls instead of the previous
        // device's values. Any exception is logged and ignored, and the device is then built with
        // a null name, password and model. Columns 0, 1, 5 and 7 are read as row id, name, view
        // password and model.
        rowId = -1;
        cameraName = null;
        viewPassword = null;
        modelOfDevInfo = null;
        Cursor devCursor = null;

        DatabaseHelper deviceDB = new DatabaseHelper(this);
        try {
            devCursor = deviceDB.loadSpecificDivice(deviceId);
            // With no matching row moveToFirst returns false and getLong throws, which the catch
            // below absorbs.
            devCursor.moveToFirst();
            rowId = devCursor.getLong(0);
            cameraName = devCursor.getString(1);
            viewPassword = devCursor.getString(5);
            modelOfDevInfo = devCursor.getString(7);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (devCursor != null) {
                devCursor.close();
            }
        }

        deviceDB.close();
    }

    /**
     * Read settings from previous activity.
     */
    private void readIntentExtras() {
        // The intent must carry extras; a missing bundle makes getString throw.
        final Bundle extras = getIntent().getExtras();
        deviceId = extras.getString("sysDID", null);
        deviceIndex = extras.getInt("sysIndex", -1);
        enterLiveViewType = extras.getInt("EnterLiveViewType", 0);

        // Reset for each live view opened through an intent.
        ActivityNotificationDialog.cancelOthersAudio = false;
        DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "getDataFromPreviousActivity", TAG,
                "mRVDP_CancelOthersAudioNotication=" + enterLiveViewType);
    }

    /**
     * Builds yyyyMMdd_HHmmss_millis.jpg from the current time. Calendar months start at 0, hence
     * the +1. Month 3, day 5, 09:07:03 and 45 ms give ...0305_090703_45.jpg. Milliseconds are not
     * padded.
     */
    public static String generateSnapshotName() {
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH) + 1, day = calendar
                .get(Calendar.DAY_OF_MONTH), hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar
                .get(Calendar.MINUTE), second = calendar.get(Calendar.SECOND), millisecond = calendar
                .get(Calendar.MILLISECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('_');
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        if (second < 10) {
            sb.append('0');
        }
        sb.append(second);
        return sb.append("_").append(millisecond).append(".jpg").toString();
    }

    /**
     * Sends command 156 with an 8-byte zero payload.
     */
    private void requestLockMode() {
        if (p2pDevice != null) {
            byte[] data = new byte[8];
            Arrays.fill(data, (byte) 0);
            p2pDevice.sendIOCtrl_outer(156, data, data.length);
        }
    }

    /**
     * Reads the per-device volume-switch value and closes the database helper right away.
     */
    private boolean queryTalkingVolumeSwitch() {
        DatabaseHelper deviceDB = new DatabaseHelper(this);
        boolean volumeSwitch = deviceDB.queryTalkingVolumeSwitch(p2pDevice.getDev_id1());
        deviceDB.close();
        return volumeSwitch;
    }

    /**
     * A stored gain of 1.0 is read as 2.0, the lowest value the talking-volume slider can produce;
     * other values pass through.
     */
    private float queryIntercomAmp() {
        DatabaseHelper deviceDB = new DatabaseHelper(this);
        float amp = deviceDB.queryIntercomAmp(p2pDevice.getDev_id1());
        deviceDB.close();
        return amp == 1.0F ? 2.0F : amp;
    }

    /**
     * The listeners are registered before a renderer is chosen. Fisheye mode forces hardware
     * decoding. Otherwise one of the two views is attached to channel 0 and the other hidden.
     */
    private void attachVideoView() {
        p2pDevice.setEnterLiveView(true);
        p2pDevice.regAVListener(this);
        p2pDevice.regRecvIOCtrlListener(this);
        if (fishEyeMode) {
            HwH264Decoder.setHardwareDecode(true);
            sphericalPlayer.setVisibility(View.VISIBLE);
            liveView.setVisibility(View.GONE);
            hwDecodeView.setVisibility(View.GONE);
        } else {
            sphericalPlayer.setVisibility(View.GONE);
            if (HwH264Decoder.isUseHardwareDecoer()) {
                liveView.setVisibility(View.GONE);
                hwDecodeView.setVisibility(View.VISIBLE);
                hwDecodeView.setSurfaceTextureListener(new TouchedTextureView.TouchedSurfaceTextureListener(hwDecodeView));
                hwDecodeView.attachCamera(p2pDevice, 0);
            } else {
                liveView.setVisibility(View.VISIBLE);
                liveView.attachCamera(p2pDevice, 0);
                hwDecodeView.setVisibility(View.GONE);
                hwDecodeView.setSurfaceTextureListener(null);
            }
        }
    }

    /**
     * The player's parameters come from a raw resource; read errors are only printed. Rendering
     * starts when the texture becomes available, and the handler passed to it receives message 1.
     */
    private void initSphericalPlayer() {
        InputStream settingStream = getApplicationContext().getResources()
                .openRawResource(R.raw.setting_single);
        try {
            sphericalPlayer.setParameter(settingStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                settingStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                sphericalPlayer.startRendering(surface, width, height, messageHandler);
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself after the
            // player has been released.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                sphericalPlayer.release();
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        sphericalPlayer.setVisibility(View.VISIBLE);
        sphericalPlayer.setRatio(2);
    }

    /**
     * The log reads two support flags, and the query itself goes to the helper, whose reply
     * arrives as message 189.
     */
    private void queryArmSettingStatus() {
        Log.d(TAG, "initSecurityDisable isSupportSecurityDisable = " + p2pDevice.getParam().isSupportSecurityDisable()
                + "\n  customized support = " + getResources().getBoolean(R.bool.support_security_disable));
        liveViewHelper.getArmSettingStatus();
    }

    /**
     * Wires close, open and slider for the talking volume, then hides both panel and open button
     * until the intercom starts.
     */
    private void initTalkingVolumeControls() {
        Log.d(TAG, "initTalkingVolume");
        if (talkingVolumeCloseButton != null) {
            talkingVolumeCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIntercomEnabled(false);
                }
            });
        }
        SeekBar talkingVolumeSeekBar = (SeekBar) findViewById(R.id.seekBarTalkingVolume);
        if (talkingVolumeSeekBar != null) {
            // The slider starts from the stored gain: 3.5 gives (3.5 - 2) * 100 / 3 = 50.
            talkingVolumeSeekBar.setProgress(volumeToProgress(intercomAmp));
            talkingVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onTalkingVolumeChanged(progress);
                    if (p2pDevice != null) {
                        p2pDevice.setIntercomAmp(intercomAmp);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (talkingVolumeOpenButton != null) {
            talkingVolumeOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIntercomEnabled(true);
                }
            });
        }
        setTalkingVolumeVisibility(false, false);
    }

    /**
     * The device index goes back as the result so the caller can find the device; with -1 no
     * result is set before finishing.
     */
    private void backToMain() {
        Log.d(TAG, "backToMain: m_curIndex = " + deviceIndex);
        if (deviceIndex >= 0) {
            Intent i = new Intent();
            i.putExtra("P2PDev_index", deviceIndex);
            setResult(RESULT_OK, i);
        }
        finish();
    }

    /**
     * The difference between the totals at consecutive ticks becomes the per-second rate. The
     * first tick reports everything received since lastTotalReceiveBytes was 0.
     */
    private void updateReceiveBytes() {
        if (p2pDevice != null) {
            long streamBytes = p2pDevice.getTotalReceiveAvData();
            receiveBytesPerSecond = streamBytes - lastTotalReceiveBytes;
            lastTotalReceiveBytes = streamBytes;
        }
    }

    private void toggleFunctionBar() {
        int visibility = functionsLayout.getVisibility();
        functionsLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Only when the position list is known, non-empty and slot 0 is not set does the user get the
     * choice to save the current view as home (slot 0) or leave anyway. Both buttons end in
     * backToMain.
     */
    private void confirmHomePositionBeforeExit() {
        if (sensorInfoList != null && !sensorInfoList.isEmpty() && !sensorInfoList.get(0).isEnable()) {
            View layout = View.inflate(this, R.layout.dlg_no_home_position, null);
            alertDialog = new MessageDialog(this);

            alertDialog.setView(layout);
            alertDialog.setNegativeButton(getText(R.string.btn_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backToMain();
                        }
                    });
            alertDialog.setPositiveButton(getText(R.string.btn_save),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ptAction.sendIOCtrl_PTAction(13, 0);
                            backToMain();
                        }
                    });
            alertDialog.show();
        } else {
            backToMain();
        }
    }

    /**
     * Shows each control according to the device's parameters and sets up the door-lock, intercom
     * and hub controls by device type.
     */
    private void updateViewsForDevice() {
        if (p2pDevice != null) {
            if (p2pDevice.getParam().isCameraHub()) {
                cameraNameView.setText(p2pDevice.getCam_name() + " (" + getText(R.string.battery_camera) + ")");
            } else {
                cameraNameView.setText(p2pDevice.getCam_name());
            }
            cameraIndexLayout.setVisibility(p2pDevice.getParam().isSupportMultiCamera() ? View.VISIBLE : View.GONE);
            cameraIndexSpinner.setVisibility(p2pDevice.getParam().isSupportMultiCamera() ? View.VISIBLE : View.GONE);
            snapshotButton.setVisibility(p2pDevice.getParam().isSupportCaptureLiveVideo() ? View.VISIBLE : View.GONE);
            recordButton.setVisibility(p2pDevice.getParam().isSupportRecordManually() ? View.VISIBLE : View.GONE);
            soundButton.setVisibility(p2pDevice.getParam().isSupportAudio() ? View.VISIBLE : View.GONE);
            autoRegulationLayout.setVisibility(View.GONE);
            ptzZeroButton.setVisibility(p2pDevice.getParam().isSupportPTZ() ? View.VISIBLE : View.GONE);
            lightSwitchButton.setVisibility(p2pDevice.getParam().isSupportLightSwitch() ? View.VISIBLE : View.GONE);
            wkLightButton.setVisibility(p2pDevice.mParam.isSupportWkLightModule() ? View.VISIBLE : View.GONE);
            remoteCameraInfoLayout.setVisibility(p2pDevice.getParam().isSupportDeviceBatteryInfo() ? View.VISIBLE : View.GONE);
            if (p2pDevice.getParam().isRVDP()) {
                if (soundOn) {
                    soundButton.setImageResource(R.drawable.btn_selor_sound_on);
                }
                doorLock1Button.setVisibility(View.VISIBLE);
                if (p2pDevice.getParam().isSupportDoorLock2()) {
                    doorLock2Button.setVisibility(View.VISIBLE);
                } else {
                    doorLock2Button.setVisibility(View.GONE);
                }
                setupIntercomButton();
            } else if (p2pDevice.getParam().isCameraHub()) {
                doorLock1Button.setVisibility(View.GONE);
                doorLock2Button.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);
                liveViewHelper.getRemoteCameraBatteryInfo(cameraIndex);
                setupIntercomButton();
            } else {
                doorLock1Button.setVisibility(View.GONE);
                doorLock2Button.setVisibility(View.GONE);
                conversationLayout.setVisibility(View.GONE);
            }
            if (p2pDevice.getParam().isSupportLockMode()) {
                requestLockMode();
            }
        }
        // The spinner offers four fixed labels whatever the device's channel count; a selection
        // sends the channel change with the current sound state.
        String[] cameraNames = {"Camera 1", "Camera 2", "Camera 3", "Camera 4"};
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, cameraNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraIndexSpinner.setAdapter(adapter);
        cameraIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (p2pDevice != null) {
                    p2pDevice.sendIOCtrl_chgCamIndex(position, soundOn);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Saved as 1 or 0 in the TabCameras row found by the device's row id cast to int. Failures are
     * only logged.
     */
    private void saveTalkingVolumeSwitch(boolean isOn) {
        ContentValues values = new ContentValues();
        values.put("talking_volume_switch", Integer.valueOf(isOn ? 1 : 0));
        try {
            DatabaseHelper.update(this, "TabCameras", values, (int) p2pDevice.get_id());
        } catch (Exception e) {
            Log.d("hsc", "Exception: " + e.getMessage());
        }
    }

    /**
     * Index 0 and 1 get their own icons; any other index sets resource 0, which clears the image.
     */
    private void updateCameraSwitchIcon(int index) {
        int icon = index != 0 ? index != 1 ? 0 : R.drawable.btn_selor_video_switch_2
                : R.drawable.btn_selor_video_switch;
        cameraSwitchButton.setImageResource(icon);
    }

    /**
     * Progress 0 gives 2.0, 50 gives 3.5 and 100 gives 5.0. The value is saved on every change,
     * including while dragging.
     */
    private void onTalkingVolumeChanged(int progress) {
        intercomAmp = progress * 3.0F / 100.0F + 2.0F;
        saveIntercomAmp(intercomAmp);
    }

    /**
     * Redraws only. The WK path maps step p to dimmer (p + 1) * 10, so 0 gives 10 and 9 gives 100;
     * the other path passes the progress unchanged.
     */
    private void onBrightnessChanged(int progress) {
        if (isWkLightActive()) {
            updateLightingDrawable(wkLightSetting.getMode(), (progress + 1) * 10);
        } else {
            updateLightingDrawable(lightingControl.getStatus(), progress);
        }
    }

    /**
     * Labels by width alone: 1920 and up is FHD, 1280 is HD, 640 is VGA, 320 is CIF, and narrower
     * widths are non-standard. 1280x720 gives "HD".
     */
    private void updateResolutionLabel() {
        if (videoWidth > 0 && videoHeight >= 0) {
            separatorText = videoWidth >= 1920 ? "FHD" : videoWidth >= 1280 ? "HD" : videoWidth >= 640 ? "VGA"
                    : videoWidth >= 320 ? "CIF" : "not standard size";
        }
    }

    /**
     * Sends the level to the active controller, using the same (p + 1) * 10 mapping for the WK
     * module, and then redraws.
     */
    private void applyLightingLevel(int progress) {
        if (p2pDevice != null) {
            if (isWkLightActive()) {
                wkLightSetting.setDimmer((progress + 1) * 10);
                p2pDevice.sendIOCtrl_WkLightingSetting(wkLightSetting.getBytes());
            } else {
                lightingControl.setBrightness(progress);
                p2pDevice.sendIOCtrl_LightingControl(lightingControl.getBytes());
            }
            onBrightnessChanged(progress);
        }
    }

    public void hideArrows() {
        ptArrowUpView.setVisibility(View.GONE);
        ptArrowDownView.setVisibility(View.GONE);
        ptArrowLeftView.setVisibility(View.GONE);
        ptArrowRightView.setVisibility(View.GONE);
    }

    /**
     * The work runs on a new thread. Views detach first; then the listeners are removed and
     * intercom and AV stop.
     */
    private void disconnectDevice(P2PDev device) {
        new Thread(() -> {
            // A disconnect that already ran leaves the flag set, so repeated calls do nothing
            // until startLiveStream clears it.
            if (disconnecting) {
                return;
            }

            if (device.getParam().isSupportBiDirectionalIntercom()) {
                phoneReceiverManager.stop();
            }

            if (!fishEyeMode) {
                if (HwH264Decoder.isUseHardwareDecoer()) {
                    if (hwDecodeView != null) {
                        hwDecodeView.detachCamera();
                        hwDecodeView.setSurfaceTextureListener(null);
                    }
                } else if (liveView != null) {
                    liveView.detachCamera();
                }
            }

            // The flag is set before the device calls, which also releases the wait loop in
            // onNewIntent.
            disconnecting = true;
            try {
                if (device != null) {
                    device.unregRecvIOCtrlListener(ActivityLiveView.this);
                    device.unregAVListener(ActivityLiveView.this);
                    device.stopIntercom(false);
                    device.stopAV();
                }
            } catch (Exception e) {
                Log.e("LiveView",
                        "Fail to stop AV while Back To Device List");
            } finally {
                // The connection is closed only when ActivityMain is not running; otherwise the
                // device list keeps using it.
                if (device != null) {
                    device.setEnterLiveView(false);
                    if (!isActivityMainRunning()) {
                        device.stopConn(true);
                    }
                }
            }
        }).start();
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Shows one arrow for arrowDirection values 1..4 and hides all arrows after 300 ms.
     */
    public void showPtzArrow() {
        ptArrowUpView.setVisibility(View.GONE);
        ptArrowDownView.setVisibility(View.GONE);
        ptArrowLeftView.setVisibility(View.GONE);
        ptArrowRightView.setVisibility(View.GONE);

        if (arrowDirection == 1) {
            ptArrowUpView.setVisibility(View.VISIBLE);
        } else if (arrowDirection == 2) {
            ptArrowDownView.setVisibility(View.VISIBLE);
        } else if (arrowDirection == 3) {
            ptArrowLeftView.setVisibility(View.VISIBLE);
        } else if (arrowDirection == 4) {
            ptArrowRightView.setVisibility(View.VISIBLE);
        }

        new CountDownTimer(300L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hideArrows();
            }
        }.start();
    }

    /**
     * INVISIBLE keeps the space, so the layout does not shift when the panel toggles.
     */
    private void setTalkingVolumeVisibility(boolean showVolumeLayout, boolean showOpenButton) {
        if (talkingVolumeLayout != null) {
            talkingVolumeLayout.setVisibility(showVolumeLayout ? View.VISIBLE : View.INVISIBLE);
        }
        if (talkingVolumeOpenButton != null) {
            talkingVolumeOpenButton.setVisibility(showOpenButton ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The WK light button also needs module support to be enabled. The speaker button is handled
     * only when it exists.
     */
    private void setControlsEnabled(boolean isEnable) {
        snapshotButton.setEnabled(isEnable);
        soundButton.setEnabled(isEnable);
        recordButton.setEnabled(isEnable);
        ptzZeroButton.setEnabled(isEnable);
        lightSwitchButton.setEnabled(isEnable);
        wkLightButton.setEnabled(p2pDevice.mParam.isSupportWkLightModule() && isEnable);
        intercomButton.setEnabled(isEnable);
        doorLock1Button.setEnabled(isEnable);
        doorLock2Button.setEnabled(isEnable);
        videoButton.setEnabled(isEnable);
        intercomBigButton.setEnabled(isEnable);
        if (speakerButton != null) {
            speakerButton.setEnabled(isEnable);
        }
        cameraIndexSpinner.setEnabled(isEnable);
    }

    /**
     * Update frame rate from the frames counted by
     * {@link #increaseFrameCount()} during the given interval.
     */
    private void updateFrameRate(int interval) {
        // An interval of 0 or less leaves frameRate unchanged and keeps the counted frames.
        if (interval <= 0) {
            return;
        }

        int frames;
        // Reading and resetting happen together under the same lock as increaseFrameCount, so no
        // frame is lost between them.
        synchronized (this) {
            frames = frameCounter;
            frameCounter = 0;
        }

        // OV-serial devices and models 17 and 18 use the raw count; others are scaled by 1.2. The
        // result is capped by the device's frame-rate setting when that is non-zero. 30 frames
        // over 2 ticks give 18 fps, capped to 15 with a setting of 15.
        float rate = (p2pDevice != null && (p2pDevice.isOvSerial()
                || p2pDevice.getParam().getModel() == 18
                || p2pDevice.getParam().getModel() == 17) ? frames : frames * 1.2f) / interval;

        frameRate = p2pDevice != null && p2pDevice.getFrameRateSetting() != 0
                ? Math.min(rate, p2pDevice.getFrameRateSetting()) : rate;
    }

    /**
     * Saves the gain in the device's TabCameras row; failures are only logged.
     */
    private void saveIntercomAmp(float fOutputAmp) {
        ContentValues values = new ContentValues();
        values.put("intercom_amp", Float.valueOf(fOutputAmp));
        try {
            DatabaseHelper.update(this, "TabCameras", values, (int) p2pDevice.get_id());
        } catch (Exception e) {
            Log.d("hsc", "Exception: " + e.getMessage());
        }
    }

    /**
     * The first menu leads to either the record menu or the reset menu, both anchored to the PTZ
     * button last tapped. Their items pass positions 0..2 as PT action 13 in the record menu or 12
     * in the reset menu.
     */
    public void initPtzMenus() {
        ActionMenuItem ptRecordItem = new ActionMenuItem(1, getText(R.string.tips_record_pt)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
        ActionMenuItem ptResetItem = new ActionMenuItem(2, getText(R.string.tips_reset_pt)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

        ptzMenu1 = new ActionMenu(this, 1);
        ptzMenu1.add(ptRecordItem);
        ptzMenu1.add(ptResetItem);

        ptzMenu1.setMenuListener(new ActionMenu.ActionMenuListener() {
            @Override
            public void onItemClick(ActionMenu menu, int ptIndex, int itemId) {
                if (itemId == 1) {
                    if (ptzMenu1 != null) {
                        ptzMenu1.dismiss();
                    }
                    ptzMenu2.setAnchor(lastClickedView);
                    ptzMenu2.setVisibility(View.INVISIBLE);
                } else if (itemId == 2) {
                    if (ptzMenu1 != null) {
                        ptzMenu1.dismiss();
                    }
                    ptzMenu3.setAnchor(lastClickedView);
                    ptzMenu3.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Point record/reset items
        ActionMenuItem p1RecordItem = new ActionMenuItem(1, getText(R.string.tips_record_pt1)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
        ActionMenuItem p1ResetItem = new ActionMenuItem(2, getText(R.string.tips_reset_pt1)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

        ActionMenuItem p2RecordItem = new ActionMenuItem(3, getText(R.string.tips_record_pt2)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
        ActionMenuItem p2ResetItem = new ActionMenuItem(4, getText(R.string.tips_reset_pt2)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

        ActionMenuItem p3RecordItem = new ActionMenuItem(5, getText(R.string.tips_record_pt3)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
        ActionMenuItem p3ResetItem = new ActionMenuItem(6, getText(R.string.tips_reset_pt3)
                .toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

        // Record menu
        ptzMenu2 = new ActionMenu(this, 1);
        ptzMenu2.add(p1RecordItem);
        ptzMenu2.add(p2RecordItem);
        ptzMenu2.add(p3RecordItem);

        ptzMenu2.setMenuListener(new ActionMenu.ActionMenuListener() {
            @Override
            public void onItemClick(ActionMenu menu, int ptIndex, int itemId) {
                // Positions outside 0..2 and calls without a device are ignored.
                if (ptIndex >= 0 && ptIndex <= 2 && p2pDevice != null) {
                    ptAction.sendIOCtrl_PTAction_new(13, ptIndex);
                }
            }
        });

        // Reset menu
        ptzMenu3 = new ActionMenu(this, 1);
        ptzMenu3.add(p1ResetItem);
        ptzMenu3.add(p2ResetItem);
        ptzMenu3.add(p3ResetItem);

        ptzMenu3.setMenuListener(new ActionMenu.ActionMenuListener() {
            @Override
            public void onItemClick(ActionMenu menu, int ptIndex, int itemId) {
                if (ptIndex >= 0 && ptIndex <= 2 && p2pDevice != null) {
                    ptAction.sendIOCtrl_PTAction_new(12, ptIndex);
                }
            }
        });
    }

    /**
     * Shares the activity's lock with updateFrameRate.
     */
    public synchronized void increaseFrameCount() {
        frameCounter++;
    }

    /**
     * The loading bar is hidden even for a null model. Known keys pick an icon, and OFF-LINE also
     * gets a tip text. Unknown keys leave the offline panel as it was.
     */
    private void updateConnectionStatus(String cameraModel) {
        this.loadingBar.setVisibility(View.GONE);
        if (cameraModel == null) {
            return;
        }
        int icon = 0;
        int hint = 0;
        switch (cameraModel) {
            case "RVDP-TAS":
                icon = R.drawable.img_txrx_broken01;
                break;
            case "SAPP-TAS":
                icon = R.drawable.img_txrx_broken02;
                break;
            case "OFF-LINE":
                hint = R.string.info_offline_tips;
                icon = R.drawable.img_electricity;
                break;
            case "NO-FRAME":
                icon = R.drawable.app_offline;
                break;
            default:
                break;
        }
        // Only a matched key replaces the panel's text and icon, closes the loading dialog and
        // shows the panel.
        if (icon != 0) {
            offlineTipsView.setText(hint != 0 ? getString(hint) : "");
            offlineTipsView.setBackground(null);
            offlineTipsView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, icon), null, null);
            dismissLoadingDialog();
            setOfflineVisible(true);
        }
    }

    /**
     * dismiss the loadingDialog in this Activity.
     */
    protected void dismissLoadingDialog() {
        // The field is cleared only after a showing dialog is closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * GONE removes the panel from the layout completely.
     */
    private void setOfflineVisible(boolean isShow) {
        offlineLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Create a progress dialog with the information of index.<br>
     * This dialog will be closed automatically in 5 seconds.
     *
     * @param index
     */
    protected void showConnectingDialog(int index) {
        // The title counts from 1: index 0 shows "CH1".
        dismissAlertDialog();
        loadingDialog = ProgressDialog.show(this, "CH" + (index + 1) + " "
                        + getString(R.string.info_connecting),
                getString(R.string.tips_waiting), true);
        loadingDialog.setCancelable(false);
        // After 5 s the timer closes whatever loadingDialog holds at that moment, even one opened
        // later.
        new CountDownTimer(5000L, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        }.start();
    }

    /**
     * Show a dialog prompting user to enter the admin authentication.
     */
    private void showAdminPasswordDialog(final boolean support_auto_login, AuthAdminPasswordDialog.OnAuthListener listener) {
        // The default admin password string is handed to the dialog, and the dialog is stored as
        // alertDialog so dismissAlertDialog can close it.
        dismissAlertDialog();
        AuthAdminPasswordDialog authAdminPasswordDialog = new AuthAdminPasswordDialog(
                this);
        // Set default password key to dialog.
        authAdminPasswordDialog.setDefaultPassword(getString(R.string.device_default_admin_psw));
        authAdminPasswordDialog.setShowAutoLogin(support_auto_login);
        authAdminPasswordDialog.setOnAuthListener(listener);
        alertDialog = authAdminPasswordDialog;
        alertDialog.setTitle(getString(R.string.dialog_AuthAdminPasswd));
        alertDialog.show();
    }

    /**
     * Draws the light controller for a mode and level. Mode 3 and the default mode show the level,
     * at least 5 %; mode 2 shows full auto; mode 0 shows off.
     */
    private void updateLightingDrawable(int lightStatus, int level) {
        DebugName.Debug(DebugName.LIGHTING, "updateLightingDrawable", TAG, "getStatus=" + lightingControl.getStatus() + " level=" + level);
        // Levels outside 0..100 are ignored completely. A WK dimmer of 10..100 passes, and so does
        // a brightness from message 211 in that range.
        if (waveProgressView != null && level >= 0 && level <= 100) {
            if (lightStatus == 3) {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_light_level));
                lightControllerButton.setImageResource(R.drawable.light_power);
                waveProgressView.setWaveRange(0f, 30f);
                waveProgressView.setWaveColor("#FFFFDF3F");
                waveProgressView.setProgress(level <= 5 ? 5 : level, getString(R.string.light_status_dd));
            } else if (lightStatus == 2) {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_light_level));
                lightControllerButton.setImageResource(R.drawable.light_a);

                waveProgressView.setWaveColor("#FFFF4019");
                waveProgressView.setWaveRange(0f, 30f);
                waveProgressView.setSecondWaveColor("#FFFF4019", 40);
                waveProgressView.setProgress(100, getString(R.string.light_status_auto));
            } else if (lightStatus == 0) {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_light_line_off));
                lightControllerButton.setImageResource(R.drawable.light_power_off);
                waveProgressView.setWaveColor("#FFFFDF3F");
                waveProgressView.setWaveRange(0f, 30f);
                waveProgressView.setSecondWaveColor("#FFFFFFFF", 40);
                waveProgressView.setProgress(0, "");
            } else {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_light_level));
                lightControllerButton.setImageResource(R.drawable.light_power);
                waveProgressView.setWaveRange(0f, 30f);
                waveProgressView.setWaveColor("#FFFFDF3F");
                // Levels of 5 or less show as 5: a level of 3 is drawn as 5 with the label "5%".
                waveProgressView.setProgress(level > 5 ? level : 5, level > 5 ? level + "%" : "5%");
            }
            // The landscape controller panel appears only when the light is not off, the function
            // set is enabled in landscape and both light modes are supported.
            if (lightStatus == 0) {
                findViewById(R.id.linoutLightController).setVisibility(View.GONE);
            } else if (!isPortraitMode() && getResources().getBoolean(R.bool.support_function_set_in_landscape)) {
                if (p2pDevice.mParam.isSupportLightOnAlways() && p2pDevice.mParam.isSupportLightOnAuto()) {
                    findViewById(R.id.linoutLightController).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.linoutLightController).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The inverse of onTalkingVolumeChanged: a gain of 5.0 gives progress 100.
     */
    private int volumeToProgress(float volume) {
        Log.v("hsc", "volumeValue = " + volume);
        return (int) ((volume - 2.0F) * 100.0F / 3.0F);
    }

    /**
     * Enabled shows the volume panel and hides the open button; disabled does the reverse. The
     * choice is saved either way.
     */
    private void setIntercomEnabled(boolean enabled) {
        this.talkingVolumeSwitch = enabled;
        saveTalkingVolumeSwitch(enabled);
        setTalkingVolumeVisibility(enabled, !enabled);
    }

    /**
     * Values below the unit stay in bytes: 999 gives "999 B". Otherwise the exponent is the floor
     * of the log in the unit's base: 1,500,000 in SI gives exponent 2 and "1.5 MB", and 2048 in
     * binary gives "2.0 KiB".
     */
    public static String formatByteRate(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Writes JPEG at quality 80. Any exception returns false after closing the stream. A null or
     * empty path returns false without writing.
     */
    public static boolean saveBitmapToFile(String fullPathName, Bitmap bitmap) {
        if (fullPathName == null || fullPathName.length() <= 0) {
            return false;
        }

        int quality = 80;
        FileOutputStream outputStream = null;
        boolean saved = false;
        try {
            outputStream = new FileOutputStream(fullPathName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            saved = true;
        } catch (Exception e) {
            saved = false;

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }

        return saved;
    }

    /**
     * When an array is given, its first slot receives the active network's type.
     */
    private boolean isNetworkAvailable(int[] networkType) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo != null && networkType != null) {
            networkType[0] = activeNetworkInfo.getType();
        }
        return activeNetworkInfo != null;
    }

    /**
     * Sends the opposite of the current arm state with the password. armed changes only when
     * message 187 confirms it, and the loading dialog closes after a fixed second.
     */
    private void changeArmSettingStatus(String adminPassword) {
        Log.d(TAG, "changeArmSettingStatusToDevice:\n  bArmed = " + armed);
        if (p2pDevice != null) {
            showLoadingDialog();
            liveViewHelper.setArmSetting(!armed, adminPassword);
            new Handler().postDelayed(this::dismissLoadingDialog, 1000L);
        }
    }

    /**
     * The arm icon is enabled and one of four drawables is chosen by state and animation. Every
     * call here passes false, so the static images are used.
     */
    private void updateArmIcon(boolean isArmed, boolean animate) {
        armIconView.setEnabled(true);
        int icon = isArmed
                ? animate ? R.drawable.animation_arm
                : R.drawable.img_animate_disarm05_setting
                : animate ? R.drawable.animation_disarm
                : R.drawable.img_animate_disarm01_setting;
        armIconView.setImageResource(icon);
        if (animate) {
            ((Animatable) armIconView.getDrawable()).start();
        }
    }

    /**
     * 0 shows the second door lock and 1 hides it while keeping its space; other values leave it
     * as it is.
     */
    private void setLockMode(byte[] data) {
        Log.d(TAG, "setLockMode");
        if (data == null) {
            return;
        }
        byte lockMode = data[0];
        if (lockMode == 0) {
            doorLock2Button.setVisibility(View.VISIBLE);
        } else if (lockMode == 1) {
            doorLock2Button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Video counts as closed when the device's connection info is 5003, 5004, 5005 or 5006, or
     * when the state is 5213 and the user has not paused the video. Closed video disables the
     * controls and shows placeholder session text.
     */
    public void updateConnectionState(int state) {
        if (p2pDevice == null) {
            return;
        }
        boolean videoClosed = p2pDevice.getConnInfo() == 5005
                || p2pDevice.getConnInfo() == 5006
                || (state == 5213 && !videoPaused)
                || p2pDevice.getConnInfo() == 5003
                || p2pDevice.getConnInfo() == 5004;
        setControlsEnabled(!videoClosed);
        if (videoClosed) {
            String rateText = getText(R.string.Unknown).toString() + ", "
                    + getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
            sessionInfoView.setText(rateText);
            recordingNowLayout.setVisibility(View.INVISIBLE);
        } else {
            String typeTxt;
            // Connection type 0 shows as direct and 1 as relay, and any other value leaves the
            // field blank.
            if (connectionType == 0) {
                typeTxt = getText(R.string.Direct_Connection).toString();
            } else if (connectionType == 1) {
                typeTxt = getText(R.string.Relay_Connection).toString();
            } else {
                typeTxt = "";
            }

            // Up to 5 fps still reads as connecting; above that reads as connected.
            if (frameRate >= 0 && frameRate <= 5) {
                connectStatusView.setText(R.string.info_connecting);
            } else if (frameRate > 5 && frameRate <= 15) {
                connectStatusView.setText(R.string.info_connected);
            } else if (frameRate > 15) {
                connectStatusView.setText(R.string.info_connected);
            }

            String speedBps = formatByteRate(receiveBytesPerSecond, true);

            String rateText;
            // With session info on the line reads like "HD, Direct, N=1, 14.40FPS,  120.0 kB/s".
            // Otherwise a quality word replaces the rate: Poor up to 5 fps, Normal up to 15 and
            // Good above.
            if (AppConfig.sessionInfoEnabled) {
                rateText = String.format(Locale.getDefault(), "%s, %s, N=%d, %.2fFPS,  %s/s",
                        separatorText, typeTxt, Integer.valueOf(sessionNumber), Float.valueOf(frameRate), speedBps);
            } else {
                String qualityTxt = getText(R.string.Poor).toString();
                if (frameRate >= 0 && frameRate <= 5) {
                    qualityTxt = getText(R.string.Poor).toString();
                } else if (frameRate > 5 && frameRate <= 15) {
                    qualityTxt = getText(R.string.Normal).toString();
                } else if (frameRate > 15) {
                    qualityTxt = getText(R.string.Good).toString();
                }
                rateText = String.format(Locale.getDefault(), "%s, %s, N=%d, %s,  %s/s",
                        separatorText, typeTxt, Integer.valueOf(sessionNumber), qualityTxt, speedBps);
            }
            sessionInfoView.setText(rateText);
        }

        // For non-hub devices the offline panel follows the closed state. Hub devices only hide it
        // when video is open, because the battery report decides when to show it.
        if (!p2pDevice.getParam().isCameraHub()) {
            setOfflineVisible(videoClosed);
        } else if (!videoClosed) {
            setOfflineVisible(false);
        } else {
            isOffline();
        }
    }
}
