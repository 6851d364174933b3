/*
 * Runs the home screen. It loads the saved cameras from the database into the shared static
 * deviceList, connects them, and shows them in a list. Each row can open live view, settings, the
 * event list, deletion or quad-slot selection. Device callbacks reach onRecvIOCtrlData and
 * updateAVInfo, which wrap them as Messages for eventHandler, so status text, reconnect countdowns
 * and retries all run on the main thread. Startup goes from onCreate through an optional PIN lock
 * to checkGdprAndVersion, which picks the empty or the populated layout. onResume re-registers
 * listeners and reconnects, onPause saves quad slots, and quadIndexMap holds slot (0 to 3) to
 * device ID.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import lib.quickaction.menu.ActionMenu;
import lib.quickaction.menu.ActionMenuItem;
import lib.rate.dialog.core.RatePrompt;
import lib.rate.dialog.core.StoreType;

import com.pelvavik.wizard.ActivityWizard;
import com.lorsatec.sdk.activity.helper.MainHelper;
import com.lorsatec.sdk.cloud.drive.DriveObject;
import com.lorsatec.sdk.cloud.web.DIDStatus;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.cloud.web.JswOmgWebFailEnum;
import com.lorsatec.sdk.cloud.web.OnGetDIDStatusListener;
import com.lorsatec.sdk.cloud.web.OnGetDriveObjectListener;
import com.lorsatec.sdk.cloud.web.OnOmgWebListener;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.DisplayInformation;
import com.lorsatec.sdk.general.NetworkInformation;
import com.lorsatec.sdk.general.PinCodeManager;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;
import com.lorsatec.sdk.push.ServerUtilities;
import com.luda.farmcam.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ActivityMain extends Activity implements IAVListener,
        IRecvIOCtrlListener {
    /**
     * Path under external storage; hasRecordFile only checks whether this file exists.
     */
    private static final String RECORD_FILE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/record/jsw.txt";
    /**
     * Static list of every loaded camera. List positions travel between screens as P2PDev_index
     * extras and are stored as tags on row views, so removing an entry shifts the index of every
     * later device.
     */
    public static List<P2PDev> deviceList = new ArrayList<>();
    /**
     * Pixel width of each row's thumbnail, set in onCreate to the screen width minus 12; getView
     * derives the row heights from it at 16:9 or 4:3.
     */
    public static int thumbnailWidth = 1;
    /**
     * Written as 1 from the background threads in startQuadView and startLiveView, hence volatile
     * so the value written there is seen by other threads.
     */
    public static volatile int liveViewMode = 1;
    /**
     * ActivityLiveViewQuad sets this to 1 when it quits; its SD-status branch runs only then.
     */
    public static int runFrom;
    /**
     * Compares the entered PIN in the 6000 message handler and decides in onCreate whether the
     * lock appears at startup.
     */
    private PinCodeManager pinCodeManager;

    /**
     * Anchor view for quick-action menus; infoClick stores the info button here so showLinkList
     * can later show its own menu at the same place.
     */
    public View currentView;
    /**
     * Assigned only in checkGdprAndVersion when GDPR support is on; the agree button of the
     * auto-shown GDPR dialog writes to it, so that dialog depends on checkGdprAndVersion having
     * run first.
     */
    public SharedPreferences prefs;
    private ImageButton addDeviceButton;
    private ImageButton settingButton;
    private ImageButton reconnectButton;
    private ImageButton infoButton;
    private ImageButton quadViewButton;
    private TextView addSystemText;
    private ListView deviceListView;
    /**
     * Single dialog slot shared by the PIN lock, GDPR, delete, password, GPL and push-status
     * dialogs; opening a new one overwrites the reference, so dismissMainDialog only reaches the
     * most recent one.
     */
    private MessageDialog dialog;
    /**
     * Adapter over deviceList; stays null until initViews runs, which refreshDeviceList checks
     * before notifying.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Reconnect countdown timers started by message 5008, kept per device so message 5009 can
     * cancel the one for a device that connects before its countdown ends.
     */
    private Map<P2PDev, CountDownTimer> reconnectCountdowns = new HashMap<P2PDev, CountDownTimer>();
    private MainApplication app;
    private MainHelper mainHelper;
    /**
     * Quad slot (0 to 3) to device ID; a TreeMap, so iteration runs in slot order when the segment
     * extras are built and when slots are saved in onPause.
     */
    private Map<Integer, String> quadIndexMap = new TreeMap<Integer, String>();
    /**
     * Hidden field that receives the real PIN keystrokes; the four pinBoxes below only show one
     * placeholder character per typed digit.
     */
    private EditText pinHiddenEdit = null;
    private EditText[] pinBoxes = new EditText[4];
    private ActionMenu quickAction = null;
    private ProgressDialog progressDialog = null;
    private ProgressDialog cloudProgressDialog = null;
    /**
     * Number of PIN boxes filled so far, which is also the index of the next box to fill;
     * PinTextWatcher raises it and the delete key lowers it.
     */
    private int pinDigitCount = 0;
    /**
     * View password sent in the last set-password request; it is saved to the device and the
     * database only when message 22 reports success.
     */
    private String view_pwd = "";
    /**
     * When true, rows show edit, delete, event and quad icons instead of opening live view, and
     * the add, reconnect and quad buttons are disabled.
     */
    private boolean editMode = false;
    /**
     * True once at least one camera is stored; decides between the empty and the populated layout
     * and whether onResume registers listeners and reconnects.
     */
    private boolean devicesLoaded = false;
    /**
     * Set when the delete key clears a box, so the next afterTextChanged call, caused by that
     * deletion, is ignored instead of filling a box.
     */
    private boolean suppressPinInput = false;
    /**
     * Mirrors the event-notification setting; when true and cameras exist, the back key sends the
     * task to the background instead of going through onBackPressed.
     */
    private boolean exitOnBack = false;
    /**
     * False between onPause and onResume; several message handlers skip list refreshes, database
     * writes and toasts while it is false.
     */
    private boolean isResumed = true;
    /**
     * Opens either the settings screen in add_device mode or the setup wizard, chosen by the
     * support_wizard resource; both use request code 0, whose result onActivityResult handles.
     */
    private View.OnClickListener addCameraClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (editMode) {
                return;
            }
            Intent myIntent = new Intent();
            boolean enableWizard = getResources().getBoolean(
                    R.bool.support_wizard);
            if (!enableWizard) {
                myIntent.setClass(ActivityMain.this, ActivitySetting.class);
                myIntent.putExtra("action", "add_device");
                startActivityForResult(myIntent, 0);
            } else {
                myIntent.setClass(ActivityMain.this, ActivityWizard.class);
                startActivityForResult(myIntent, 0);
            }
        }
    };
    /**
     * Consumes every long press so it does nothing and no click follows it.
     */
    private OnLongClickListener addCameraLongClick = new OnLongClickListener() {
        public boolean onLongClick(View v) {
            return true;
        }
    };
    /**
     * Toggles edit mode and does nothing when there are no cameras. Leaving edit mode re-enables
     * the quad button only if at least one slot is assigned; the list is then redrawn so the rows
     * switch icon sets.
     */
    private View.OnClickListener settingClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (deviceList.size() <= 0)
                return;
            editMode = !editMode;

            if (editMode) {
                addDeviceButton.setEnabled(false);
                reconnectButton.setEnabled(false);
                quadViewButton.setEnabled(false);
            } else {
                addDeviceButton.setEnabled(true);
                reconnectButton.setEnabled(true);

                if (quadIndexMap.size() > 0) {
                    quadViewButton.setEnabled(true);
                } else {
                    quadViewButton.setEnabled(false);
                }
            }

            refreshDeviceList();
        }
    };
    /**
     * Prevents overlapping runs of connectAllDevices; set before the connect thread starts and
     * cleared when that thread finishes or when there is no network.
     */
    private boolean refreshing = false;
    /**
     * Reconnects every device; a press while a previous run is still going is ignored by
     * connectAllDevices.
     */
    private View.OnClickListener reconnectClick = new View.OnClickListener() {
        public void onClick(View v) {
            connectAllDevices();
        }
    };

    private OnClickListener quadViewClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startQuadView();
        }
    };

    /**
     * The menu is rebuilt on each press, so resource flags and the stored settings are read at the
     * moment it is shown.
     */
    private View.OnClickListener infoClick = new View.OnClickListener() {
        public void onClick(View v) {
            initQuickActions();

            currentView = v; // anchor view for the quick action menus
            quickAction.show(v);
            quickAction.setPosition(4);
        }
    };

    /**
     * Runs on the main thread and handles both I/O-control responses and connection status codes
     * queued by onRecvIOCtrlData, updateAVInfo and sendConnectCountdown. msg.obj carries the
     * device and the optional Bundle carries the raw response bytes under the key data.
     */
    private Handler eventHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            P2PDev dev = (P2PDev) msg.obj;
            Bundle bd = msg.getData();
            byte[] data = null;
            if (bd != null)
                data = bd.getByteArray("data");
            switch (msg.what) {
                case 189: // arm setting status
                    // Only while resumed: passes the response bytes and the device's arm-setting
                    // object to mainHelper, then redraws the rows so the arm icon can change.
                    if (isResumed) {
                        mainHelper.setArmSettingStatus(
                                mainHelper.getEx_IOCTRL_ArmSetting(dev), data);
                        refreshDeviceList();
                    }
                    break;
                // Saves the device's model fields to the database, redraws if resumed, and for
                // devices that report isOvSerial and cloud support also queries the cloud for
                // their bind state.
                case 6:
                    saveDeviceModel(dev);
                    if (isResumed)
                        refreshDeviceList();
                    if (dev != null) {
                        if (dev.isOvSerial()) {
                            if (dev.isCloudSupported())
                                updateCloudBind(dev);
                        }
                    }
                    break;
                case 22: // set password response
                    if (data != null && isResumed) {
                        // data[0] is the result: 0 stores the pending view_pwd on the device and,
                        // encoded, in TabCameras; 1 reports a wrong security password; any other
                        // value shows the generic failure text.
                        if (data[0] == 0 && dev != null) {
                            // IPCAM_SETPASSWORD_SUCESS
                            dev.setView_pwd(view_pwd);
                            ContentValues cv = new ContentValues();
                            cv.put("view_pwd",
                                    DatabaseHelper.encodeString(view_pwd));
                            try {
                                DatabaseHelper.update(ActivityMain.this,
                                        "TabCameras", cv,
                                        (int) dev.get_id());
                                Toast.makeText(ActivityMain.this,
                                                R.string.toast_change_success, Toast.LENGTH_SHORT)
                                        .show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (data[0] == 1) {
                            // IPCAM_SETPASSWORD_WRONG_PWD
                            Toast.makeText(ActivityMain.this,
                                            R.string.toast_wrong_security_passwd,
                                            Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtil.show(ActivityMain.this, getText(
                            R.string.tips_fail_set_password).toString());
                        }
                    }
                    break;
                // Updates the row's status text unless a reconnect countdown currently owns that
                // row, then redraws the list.
                case 5001:
                case 5003:
                case 5005:
                    if (dev != null) {
                        if (!dev.getWaitApConnected()) {
                            updateItemStatus(dev, msg.what, 0);
                        }
                        refreshDeviceList();
                    }
                    break;
                // Also stops the connection, on a separate thread so the main thread does not wait
                // for it, before updating the row.
                case 5004:
                    if (dev != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                dev.stopConn(true);
                            }
                        }).start();
                        if (!dev.getWaitApConnected()) {
                            updateItemStatus(dev, msg.what, 0);
                        }
                        refreshDeviceList();
                    }
                    break;
                // Skipped when the device already reports 5004, so the wrong-password text stays
                // and updateItemStatus does not schedule a retry for the session-closed status
                // that 5006 would produce.
                case 5006:
                    if (dev != null) {
                        System.out.println("ActivityMain, will abnormalDisconn, " + dev.getDev_id1());
                        if (dev.getConnInfo() == 5004) {
                            break;
                        }
                        if (!dev.getWaitApConnected()) {
                            updateItemStatus(dev, msg.what, 0);
                        }
                        refreshDeviceList();
                    }
                    break;
                case 5008: // count down before reconnecting
                    if (dev != null) {
                        // arg1 is the countdown length in seconds; the timer ticks once per
                        // second, and when it ends it clears the waiting flag, connects and
                        // redraws.
                        final int COUNT = msg.arg1;
                        if (dev.isConnected())
                            dev.stopConn(true);
                        dev.setWaitApConnected(true);

                        CountDownTimer reconnectCountdown = new CountDownTimer(
                                COUNT * 1000, 1000) {
                            // Shown value starts two below the total and drops by one per tick,
                            // e.g. COUNT 120 shows 118, 117, 116 and so on in the row.
                            int COUNT2 = COUNT - 2;

                            public void onFinish() {
                                dev.setWaitApConnected(false);
                                dev.startConn(0);
                                refreshDeviceList();
                            }

                            public void onTick(long millisUntilFinished) {
                                // If the waiting flag was cleared elsewhere, as message 5009 does
                                // on connect, the timer cancels itself instead of overwriting the
                                // connected status.
                                if (dev.getWaitApConnected())
                                    updateItemStatus(dev, 5008,
                                            COUNT2);
                                else {
                                    this.cancel();
                                    refreshDeviceList();
                                }

                                COUNT2--;
                            }
                        }.start();
                        // Stored so the 5009 handler can find and cancel this timer.
                        reconnectCountdowns.put(dev, reconnectCountdown);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dev.startConn(0);
                            }
                        }, 50000);
                    }
                    break;
                // Stops any pending countdown for the device, marks its row connected, then
                // requests a thumbnail picture from the stream.
                case 5009:
                    if (dev.getWaitApConnected()) {
                        dev.setWaitApConnected(false);

                        CountDownTimer countdown = reconnectCountdowns.remove(dev);
                        if (countdown != null) {
                            countdown.cancel();
                        }
                    }

                    updateItemStatus(dev, msg.what, 0);

                    // isOvSerial devices run syncDateTime and the picture request on one
                    // background thread, 500 ms apart; other devices sync on the main thread,
                    // request a picture unless they are camera hubs, then query arm status.
                    if (dev.isOvSerial()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                dev.syncDateTime();
                                try {
                                    Thread.sleep((long) 500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dev.startGetOnePicFromRealStream();
                            }
                        }).start();
                    } else {
                        dev.syncDateTime();
                        if (!dev.mParam.isCameraHub())
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dev.startGetOnePicFromRealStream();
                                }
                            }).start();
                        checkArmStatus(dev);
                    }
                    break;
                case 225:
                    if (isResumed) {
                        refreshDeviceList();
                    }
                    break;
                case 5210:
                    refreshDeviceList();
                    break;
                case 5214:
                    break;
                case 6000: // PIN code entered
                    // Sent 200 ms after the fourth digit. On a mismatch every box, the hidden
                    // field and the digit count are reset so entry starts over; on a match the
                    // keyboard is hidden, the lock dialog closed, and startup continues exactly as
                    // when no lock is set.
                    String passcode = pinHiddenEdit.getText().toString();
                    if (!pinCodeManager.equalsPinCode(ActivityMain.this,
                            passcode)) {
                        pinDigitCount = 0;
                        for (int i = 0; i < 4; i++)
                            pinBoxes[i].setText("");
                        pinHiddenEdit.setText("");

                        ToastUtil.show(ActivityMain.this, getText(
                                R.string.pin_lock_wrong_pin).toString());

                    } else {
                        if (pinHiddenEdit != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    pinHiddenEdit.getWindowToken(), 0);
                        }

                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        if (dialog != null || dialog.isShowing())
                            dialog.dismiss();

                        checkGdprAndVersion();
                        connectAllDevices();
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * Consecutive reconnect tries per device, reset to 0 by connectAllDevices and on connection;
     * synchronized because the connect thread writes it while updateItemStatus reads and writes it
     * on the main thread.
     */
    private Map<P2PDev, Integer> connectAttempts = Collections.synchronizedMap(new HashMap<P2PDev, Integer>());
    /**
     * Only logs the login outcome; nothing else waits for it.
     */
    private OnOmgWebListener cloudLoginListener = new OnOmgWebListener() {
        @Override
        public void onLoginFail(JswOmgWebFailEnum e) {
            LogHelper.log("JswMain", "Login Fail, e = " + e.toString());
        }

        @Override
        public void onLoginSuccess() {
            LogHelper.log("JswMain", "Login Success");
        }
    };

    /**
     * Handles results by request code: 0 from adding a camera, 3 from editing one, 4 from live
     * view. Each reads the device position from P2PDev_index and indexes deviceList with it, so it
     * relies on deviceList still holding that device at that position.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onActivityResult",
                "ActivityMain");

        switch (reqCode) {
            case 0: // addCameraClick
                if (resultCode == RESULT_OK) {
                    // A camera was added. With at most one camera in the database this is the
                    // first one, so the full layout is built, which reloads all devices; otherwise
                    // only the new entry gets listeners and any connection is stopped so the later
                    // connect starts fresh.
                    devicesLoaded = true;
                    P2PDev dev = null;

                    int index = data.getIntExtra("P2PDev_index", -1);
                    if (index < 0)
                        break;

                    // getDeviceCount reads the database, so right after the first camera is saved
                    // it returns 1 and the layout switch happens here.
                    if (getDeviceCount() <= 1) {
                        showDeviceLayout();
                        dev = deviceList.get(index);
                    } else {
                        dev = deviceList.get(index);
                        dev.regAVListener(ActivityMain.this);
                        dev.regRecvIOCtrlListener(ActivityMain.this);
                        if (dev.isConnected())
                            dev.stopConn(false);

                        refreshDeviceList();
                    }
                    // The calling screen can ask for a 120-second countdown before the first
                    // connect, which message 5008 then runs.
                    boolean needToCountdown = data.getBooleanExtra(
                            "needToCountdown", false);
                    if (needToCountdown) {
                        sendConnectCountdown(dev, 120);
                    }
                } else if (resultCode == RESULT_CANCELED
                        && getResources().getBoolean(
                        R.bool.support_wizard_back_failed_message)
                        && null != data) {
                    // Reached only on cancel when the support_wizard_back_failed_message resource
                    // is true and an intent came back; the failure dialog shows when back_to_main
                    // is set.
                    boolean backToMain = data.getBooleanExtra("back_to_main",
                            false);
                    if (backToMain) {
                        showAddCameraFailDialog();
                    }
                }
                break;
            case 3: // editClick
                // With needReconnect, a connected device is stopped, the main thread waits 600 ms,
                // and the device connects again; without it only listeners are re-registered and
                // the list redrawn.
                if (resultCode == RESULT_OK) {
                    int pos = data.getIntExtra("P2PDev_index", -1);
                    boolean needReconnect = data.getBooleanExtra("needReconnect",
                            false);
                    if (pos >= 0) {
                        P2PDev dev = deviceList.get(pos);
                        dev.regAVListener(this);
                        dev.regRecvIOCtrlListener(this);
                        if (needReconnect) {
                            if (dev.isConnected()) {
                                dev.stopConn(false);
                                try {
                                    Thread.sleep(600);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            dev.startConn(0);
                        }
                        refreshDeviceList();
                    }
                } else if (resultCode == 10) {
                    // Result code 10 requests a reconnect countdown for the edited device, lasting
                    // the countdown extra in seconds, 200 if the extra is absent.
                    if (null != data
                            && data.getIntExtra("P2PDev_index", -1) >= 0)
                        sendConnectCountdown(
                                deviceList.get(data.getIntExtra("P2PDev_index",
                                        -1)), data.getIntExtra("countdown", 200));
                }
                break;
            case 4: // live view
                // After live view, the arm setting of the device that was viewed is requested
                // again so its list icon can refresh.
                if (resultCode == RESULT_OK) {
                    int index = data.getIntExtra("P2PDev_index", -1);
                    if (index >= 0) {
                        P2PDev dev = deviceList.get(index);
                        mainHelper.getArmSettingStatus(
                                mainHelper.getEx_IOCTRL_ArmSetting(dev));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * In edit mode, Back leaves edit mode by simulating a press on the settings button instead of
     * closing the screen.
     */
    public void onBackPressed() {
        if (editMode) {
            settingButton.callOnClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Installs a crash handler, initialises the device library, records network state and
     * thumbnail width, then either shows the PIN lock or goes straight to checkGdprAndVersion,
     * which builds the layout. The lock appears only when at least one camera is stored and the
     * lock-at-start option is set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                getApplicationContext(),
                Environment.getExternalStorageDirectory().getAbsolutePath(), null));
        app = (MainApplication) getApplication();

        P2PDev.initAll();
        // Runs logcat -P with this process ID and waits for it to exit before continuing; any
        // failure is only printed, and the process is destroyed either way.
        String cmd = "logcat -P '" + android.os.Process.myPid() + "'";
        java.lang.Process logcatProcess = null;
        try {
            logcatProcess = Runtime.getRuntime().exec(cmd);
            logcatProcess.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (logcatProcess != null)
                logcatProcess.destroy();
        }

        boolean isNetworkOn = NetworkInformation.Companion.isNetworkAvailable(this);
        P2PDev.setNetworkAvailable(isNetworkOn);

        if (!isNetworkOn) {
            ToastUtil.show(this, getText(R.string.tips_no_network).toString());
        }

        // Permits every operation, including network and disk access, on the main thread, where
        // several handlers call device and database methods.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Example: a 1080-pixel-wide screen gives a thumbnail width of 1068.
        thumbnailWidth = DisplayInformation.geDisplayMetrics(this).widthPixels
                - 12;
        // Counts database rows rather than deviceList, because the list is only loaded later in
        // showDeviceLayout.
        devicesLoaded = getDeviceCount() > 0;

        mainHelper = new MainHelper(this);

        pinCodeManager = new PinCodeManager();

        if (devicesLoaded && pinCodeManager.isLockWhenStarting(this)) {
            showPinLock();
        } else {
            checkGdprAndVersion();
        }

        checkOverlayPermission();
    }

    /**
     * Cancels notifications 0 and 1, then for every device removes this activity's listeners
     * before closing its connections; P2PDev.deinitAll runs only after all devices are stopped.
     */
    @Override
    protected void onDestroy() {
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onDestroy",
                "ActivityMain");

        cancelNotifications();

        if (deviceList != null && !deviceList.isEmpty()) {
            for (P2PDev dev : deviceList) {
                dev.unregAVListener(this);
                dev.unregRecvIOCtrlListener(this);

                dev.breakAllConnect();
                dev.stopConn(true);
            }
        }
        P2PDev.deinitAll();

        super.onDestroy();
    }

    /**
     * Back with cameras present and exitOnBack set moves the task to the background, so the
     * activity is not finished and onDestroy does not close connections; otherwise it goes through
     * onBackPressed, which may only leave edit mode. The key is consumed in both cases.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (deviceList.size() > 0 && exitOnBack) {
                    this.moveTaskToBack(true);
                    return true;
                } else {
                    onBackPressed();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reached when the running activity receives an intent with add_camera; with at most one
     * camera stored it switches from the empty to the device layout.
     */
    protected void onNewIntent(Intent pIntent) {
        super.onNewIntent(pIntent);
        if (pIntent != null && pIntent.getExtras() != null
                && pIntent.getExtras().getBoolean("add_camera", false)
                && getDeviceCount() <= 1) {
            devicesLoaded = true;
            showDeviceLayout();
        }
    }

    /**
     * Item ID 1 is the Exit entry added in onPrepareOptionsMenu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the screen paused, closes progress dialogs, saves every assigned quad slot with its
     * database row ID, and removes the AV listener from all devices. I/O-control listeners stay
     * registered, so messages keep arriving while paused, which is why handlers check isResumed.
     */
    @Override
    protected void onPause() {
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onPause",
                "ActivityMain");

        super.onPause();

        isResumed = false;
        dismissProgressDialogs();

        if (getResources().getBoolean(R.bool.support_4_quads)) {
            for (int index : quadIndexMap.keySet()) {
                int rowQuadValuehID = getDeviceRowId(quadIndexMap.get(index));
                mainHelper.saveFourQuadIndexStatus(quadIndexMap.get(index),
                        index, rowQuadValuehID);
            }
        }

        for (P2PDev dev : deviceList) {
            dev.unregAVListener(this);
        }
    }

    /**
     * Adds the Exit item only the first time, while the menu is still empty.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.size() == 0) {
            MenuItem mi = menu.add(0, 1, 1, getText(R.string.opt_menuItem_exit)
                    .toString());
            mi.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Wraps the command code, device and a copy of the payload in a Message so eventHandler,
     * created with this activity on the main thread, processes it there.
     */
    public void onRecvIOCtrlData(int cameraPort, Object dev, byte[] data) {
        Message msg = eventHandler.obtainMessage();
        msg.what = cameraPort;
        msg.obj = dev;
        if (data != null) {
            Bundle bd = new Bundle();
            bd.putByteArray("data", data);
            msg.setData(bd);
        }
        eventHandler.sendMessage(msg);
    }

    /**
     * Applies the stored hardware-decode setting, then, when cameras exist, registers both
     * listeners on every device and reconnects all; a 3-second timer closes progressDialog if it
     * is still showing.
     */
    protected void onResume() {
        super.onResume();

        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onResume",
                "ActivityMain");
        isResumed = true;

        HwH264Decoder.setHardwareDecode(app.getSetting("key_liveview_hw_decode_switch").equals("value_on"));
        if (devicesLoaded) {
            for (P2PDev dev : deviceList) {
                dev.regAVListener(this);
                dev.regRecvIOCtrlListener(this);
            }

            connectAllDevices();

            new CountDownTimer(3000, 100) {
                public void onFinish() {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                public void onTick(long millisUntilFinished) {

                }
            }.start();
        }
    }

    /**
     * Creates notification channels and registers for push on every start, then logs in to the
     * cloud service unless already logged in.
     */
    protected void onStart() {
        super.onStart();
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onStart",
                "ActivityMain");

        createChannelsAndRegister();
        loginCloudWeb();
    }

    protected void onStop() {
        super.onStop();
        DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onStop",
                "ActivityMain");
    }

    /**
     * Forwards device status to eventHandler: msgType becomes the status code the switch handles,
     * such as 5009, with the AV index in arg1 and the frame rate in arg2.
     */
    public void updateAVInfo(int msgType, Object dev, int av_index,
                             int videoFPS) {
        Message msg = eventHandler.obtainMessage();
        msg.what = msgType;
        msg.arg1 = av_index;
        msg.arg2 = videoFPS;
        msg.obj = dev;
        eventHandler.sendMessage(msg);
    }

    /**
     * Not used by this screen; the listener interface requires it.
     */
    @Override
    public void updateAVInfo2(int n_avChannel, Object obj, int audioPlaySec,
                              int videoFPS) {
    }

    public void updateVFrame(Bitmap bmp, Object dev) {
    }

    private void checkOverlayPermission() {
        // above Android 9: ask for the overlay permission when
        // notifications are on and the permission is not granted
        if (Build.VERSION.SDK_INT > 28) {
            boolean overlayPermit = true;

            // Settings.canDrawOverlays is tried first; if that method is missing, the app-op check
            // is made through reflection on AppOpsManager.checkOp, and any reflection failure ends
            // the check without showing a dialog.
            try {
                overlayPermit = Settings.canDrawOverlays(this);
            } catch (NoSuchMethodError e) {
                try {
                    AppOpsManager manager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                    Method dispatchMethod = AppOpsManager.class.getMethod("checkOp",
                            new Class[]{int.class, int.class, String.class});
                    int mode = ((Integer) dispatchMethod.invoke(manager, new Object[]{24,
                            Binder.getCallingUid(), getApplicationContext().getPackageName()})).intValue();
                    overlayPermit = (mode == AppOpsManager.MODE_ALLOWED);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            // The dialog appears only when event notifications are switched on; its button opens
            // the system overlay-permission page for this package.
            if (app.getSetting("key_gcm_notification_switch").equals(
                    "value_on") && !overlayPermit) {
                MessageDialog overlayDialog = new MessageDialog(this);
                overlayDialog.setTitle(getString(R.string.tips));
                overlayDialog.setMessage(getString(R.string.appDrawOverlayTips));
                overlayDialog.setPositiveButton(getResources().getString(R.string.btn_ok),
                        v -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()))));
                overlayDialog.setCanceledOnTouchOutside(false);
                overlayDialog.show();
            }
        }
    }

    /**
     * Gets the controller for the configured cloud domain; login runs only when not already logged
     * in, and its listener only logs the result.
     */
    private void loginCloudWeb() {
        JswOmgWebController controller = JswOmgWebController
                .getWebController(this,
                        getString(R.string.config_cloud_server_domain));
        if (!controller.isLogined()) {
            controller.setListener(cloudLoginListener);
            LogHelper.log("JswMain", "Try to Login Web");
            controller.login();
        }
    }

    /**
     * Closes whichever of the two progress dialogs is showing; called from onPause so neither
     * stays on screen once the activity is paused.
     */
    private void dismissProgressDialogs() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (cloudProgressDialog != null && cloudProgressDialog.isShowing())
            cloudProgressDialog.dismiss();
    }

    /**
     * Also clears the shared dialog field, so later null checks treat the slot as empty.
     */
    private void dismissMainDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Binds the toolbar buttons of the device layout and attaches the adapter; must run after
     * setContentView with R.layout.main, since the IDs are looked up there. The quad button is
     * hidden entirely when quads are unsupported.
     */
    private void initViews() {
        addDeviceButton = (ImageButton) findViewById(R.id.img_add_device);
        addDeviceButton.setOnClickListener(this.addCameraClick);
        addDeviceButton.setOnLongClickListener(this.addCameraLongClick);
        settingButton = (ImageButton) findViewById(R.id.img_setting);
        settingButton.setOnClickListener(this.settingClick);
        reconnectButton = (ImageButton) findViewById(R.id.img_reconn);
        reconnectButton.setOnClickListener(this.reconnectClick);
        infoButton = (ImageButton) findViewById(R.id.img_info);
        infoButton.setOnClickListener(this.infoClick);
        quadViewButton = (ImageButton) findViewById(R.id.img_quad_view);
        quadViewButton
                .setVisibility(getResources().getBoolean(
                        R.bool.support_4_quads) ? View.VISIBLE : View.GONE);
        quadViewButton.setOnClickListener(quadViewClick);
        deviceAdapter = new DeviceListAdapter(this);
        deviceListView = (ListView) findViewById(R.id.lst_cams);
        deviceListView.setAdapter(deviceAdapter);
    }

    /**
     * On a background thread, stops thumbnail streams on all devices, then maps each quad slot to
     * the position of its device as extras segment0 to segment3, e.g. slot 2 holding the ID at
     * position 5 gives segment2 = 5. Slots whose ID matches no device get no extra; quad live view
     * opens with request code 4.
     */
    private void startQuadView() {
        if (quadIndexMap.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < deviceList.size(); index++) {
                        deviceList.get(index).stopGetOnePicFromRealStream();
                    }
                    liveViewMode = 1;
                    Intent intent = new Intent();
                    for (int index : quadIndexMap.keySet()) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (quadIndexMap.get(index).equals(
                                    deviceList.get(i).getDev_id1())) {
                                intent.putExtra("segment" + index, i);
                                break;
                            }
                        }
                    }
                    intent.setClass(ActivityMain.this,
                            ActivityLiveViewQuad.class);
                    startActivityForResult(intent, 4);
                }
            }).start();
        }
    }

    /**
     * Rebuilds quadIndexMap from saved slots: a device whose stored index is 0 to 3 takes that
     * slot, and when two devices saved the same slot the later one in the list wins. If none saved
     * a slot, the first up to four devices fill slots 0, 1, 2, 3 in list order.
     */
    private void initQuadViewIndex() {
        DebugName.Debug(DebugName.FOUR_QUADS, "initQuadViewIndex",
                "ActivityMain",
                "support 4 quads = "
                        + getResources().getBoolean(R.bool.support_4_quads));
        if (deviceList.size() > 0) {
            quadIndexMap.clear();

            for (int i = 0; i < deviceList.size(); i++) {
                for (int j = 0; j < 4; j++) {
                    // A saved value outside 0 to 3, such as the -1 that toggleQuadDevice stores on
                    // removal, matches no j and leaves the device unassigned.
                    if (mainHelper.getFourQuadIndex(deviceList.get(i).getDev_id1()) == j) {
                        quadIndexMap.put(j, deviceList.get(i)
                                .getDev_id1());
                    }
                }
            }
            if (quadIndexMap.isEmpty()) {
                for (int i = 0; i < 4 && i < deviceList.size(); i++) {
                    quadIndexMap.put(i, deviceList.get(i).getDev_id1());
                }
            }
        } else {
            quadViewButton.setEnabled(false);
        }
    }

    public static boolean hasRecordFile() {
        return new File(RECORD_FILE_PATH).exists();
    }

    /**
     * Stops and discards any devices already loaded, then builds one P2PDev per database row from
     * column 0 (row ID), 1 (name), 2 (encoded device ID), 5 (encoded view password) and 7 (model).
     * Each device gets both listeners before being added. An exception part-way keeps the devices
     * added so far and skips closing the cursor and the list refresh.
     */
    private void loadDevicesFromDb() {
        if (!deviceList.isEmpty()) {
            for (P2PDev dev : deviceList) {
                dev.breakAllConnect();
                dev.stopConn(true);
            }
            deviceList.clear();
        }

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        try {
            Cursor cursor = dbHelper.loadAll();
            while (cursor.moveToNext()) {
                String did = DatabaseHelper.decodeString(cursor.getString(2));
                P2PDev newDev = new P2PDev();
                newDev.set_id(cursor.getLong(0));
                newDev.setCam_name(cursor.getString(1));
                newDev.setDev_id1(did);
                newDev.assembleUID();
                newDev.setView_pwd(DatabaseHelper.decodeString(cursor
                        .getString(5)));
                newDev.setModelOfDevInfo(cursor.getString(7));

                newDev.regAVListener(this);
                newDev.regRecvIOCtrlListener(this);
                newDev.setEnterLiveView(false);

                // isOvSerial devices are set up to disconnect in the background, given the
                // activity manager, the package name and the value 6.
                if (newDev.isOvSerial())
                    newDev.enableDisconnectInBackground(
                            (ActivityManager) getApplicationContext()
                                    .getSystemService(
                                            Context.ACTIVITY_SERVICE),
                            getPackageName(), 6);
                deviceList.add(newDev);
            }
            cursor.close();
            dbHelper.close();

            refreshDeviceList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Row count of the camera table; returns 0 if the database cannot be read.
     */
    private int getDeviceCount() {
        int count = 0;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            count = dbHelper.getCount();
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Checks the network, then on a background thread starts each device of a snapshot of
     * deviceList with delays of 0, 50, 100 ms and so on, resetting its retry count. Devices
     * already connected, not in live view and not hubs also get a picture request, 15 ms apart.
     * Without a network it only shows a toast.
     */
    private void connectAllDevices() {

        if (refreshing) {
            return;
        }
        refreshing = true;
        boolean isNetworkOn = NetworkInformation.Companion.isNetworkAvailable(this);
        P2PDev.setNetworkAvailable(isNetworkOn);

        if (isNetworkOn) {

            // Copied so the loop works on a fixed set even if deviceList changes while the thread
            // runs.
            final List<P2PDev> devices = new ArrayList<>(deviceList);
            new Thread(() -> {
                int seqNo = 0;
                for (P2PDev d : devices) {
                    connectAttempts.put(d, 0); // reset connection attempts to zero
                    // Example: the third device in the snapshot, seqNo 2, is started with 100.
                    d.startConn(seqNo * 50); // stagger connections by 50 ms
                    if (d.isConnected() && !d.getEnterLiveView() && !d.mParam.isCameraHub()) {
                        d.startGetOnePicFromRealStream();
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    seqNo++;
                }
                refreshDeviceList();
                refreshing = false;
            }).start();
        } else {
            ToastUtil
                    .show(this, getText(R.string.tips_no_network).toString());
            refreshing = false;
        }
    }

    /**
     * Posts notifyDataSetChanged to the main thread so it can be called from the connect thread
     * and message handlers alike; does nothing before initViews creates the adapter.
     */
    private void refreshDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the GPL announcement web view in the shared dialog slot; its OK button dismisses
     * whichever dialog the slot holds at that moment.
     */
    private void showWebDialog() {
        GplAnnouncementView announcement = new GplAnnouncementView();
        WebView gpl = announcement.createGplWebView();

        MessageDialog gplDialog = new MessageDialog(this);
        gplDialog.setView(gpl);
        gplDialog.setCanceledOnTouchOutside(true);
        gplDialog.setCloseButtonVisible(false);
        gplDialog.setNegativeButton(getText(R.string.btn_ok), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = gplDialog.show();
    }

    /**
     * Builds a second menu from QuickActionProvider's extra items and shows it at the view in
     * currentView; choosing an item opens that item's URI in a new task. Nothing is shown if
     * getExtraItems does not return an ArrayList.
     */
    private void showLinkList() {
        final QuickActionProvider list = new QuickActionProvider();

        Object item = list.getExtraItems(); // get all ArrayList item
        if (item instanceof ArrayList<?>) {
            @SuppressWarnings("unchecked")
            ListIterator<ActionMenuItem> ai = ((ArrayList) item)
                    .listIterator();
            ActionMenu linkQAction = new ActionMenu(this);

            while (ai.hasNext())
                linkQAction.addItem(ai.next());

            linkQAction
                    .setItemListener(new ActionMenu.ActionMenuListener() {
                        public void onItemClick(ActionMenu source, int index,
                                                int id) {
                            Intent i = new Intent(Intent.ACTION_VIEW, list
                                    .getItemUri(id));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    });
            linkQAction.show(this.currentView); // current button view (info)
        }
    }

    /**
     * Cancels notifications with IDs 0 and 1; ID 1 is the version notification posted by
     * showVersionNotification.
     */
    private void cancelNotifications() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) ActivityMain.this
                .getSystemService(ns);
        nm.cancel(0);
        nm.cancel(1);
    }

    /**
     * Shows an uncancellable PIN dialog in the shared slot. Typing goes into a hidden field whose
     * watcher fills the four visible boxes; the delete key empties the last box and sets
     * suppressPinInput so the watcher ignores that change. After 100 ms the hidden field takes
     * focus and the keyboard is shown.
     */
    protected void showPinLock() {
        View container = View.inflate(this, R.layout.passcodelock, null);
        dialog = new MessageDialog(this);
        dialog.setTitle(getResources().getString(R.string.pin_lock_verify_title));
        dialog.setView(container);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setAutoDismiss(false);
        dialog.setCloseButtonVisible(false);
        dialog.show();
        CheckBox chkPasscode = (CheckBox) container
                .findViewById(R.id.passlock_chk);
        TextView lblPasscodeTip = (TextView) container
                .findViewById(R.id.passlock_tips);
        pinHiddenEdit = (EditText) container
                .findViewById(R.id.passlock_editTextHide);
        pinBoxes[0] = (EditText) container.findViewById(R.id.passlock_editText1);
        pinBoxes[1] = (EditText) container.findViewById(R.id.passlock_editText2);
        pinBoxes[2] = (EditText) container.findViewById(R.id.passlock_editText3);
        pinBoxes[3] = (EditText) container.findViewById(R.id.passlock_editText4);
        Button btnBack = (Button) container.findViewById(R.id.passlock_back);
        lblPasscodeTip.setText(getText(R.string.pin_lock_verify));
        chkPasscode.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        pinHiddenEdit.addTextChangedListener(new PinTextWatcher());
        pinHiddenEdit.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Example: with three boxes filled, delete lowers the count to 2 and clears box 2;
                // with none filled the count would become -1, so it is clamped to 0 and nothing is
                // suppressed.
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    pinDigitCount--;
                    if (pinDigitCount < 0) {
                        suppressPinInput = false;
                        pinDigitCount = 0;
                    } else {
                        pinBoxes[pinDigitCount].setText("");
                        suppressPinInput = true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK)
                    ActivityMain.this.onBackPressed();
                // Returns false so the hidden field still processes the key and its text changes
                // as usual.
                return false;
            }
        });

        for (int i = 0; i < 4; i++) {
            pinBoxes[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }

        pinHiddenEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                pinHiddenEdit.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(pinHiddenEdit, 0);
            }
        }, 100);
    }

    /**
     * Replaces any open main dialog with the add-camera failure view and closes it after 5
     * seconds.
     */
    @SuppressLint("InflateParams")
    protected void showAddCameraFailDialog() {
        dismissMainDialog();

        View viewFail = getLayoutInflater().inflate(
                R.layout.dialog_add_camera_fail, null);
        dialog = new MessageDialog(this);
        dialog.showView(viewFail);
        com.lorsatec.sdk.general.CountDownTimer autoDimss = new com.lorsatec.sdk.general.CountDownTimer(5000, 5000) {
            @Override
            public void onFinish() {
                dismissMainDialog();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        autoDimss.start();
    }

    /**
     * Switches to the empty layout, which has only the add button and the optional add-new-system
     * text; fields bound to the full layout keep pointing at their old views.
     */
    void showNoDeviceLayout() {
        setContentView(R.layout.main_0dev);

        addDeviceButton = (ImageButton) findViewById(R.id.img_add_device);
        addSystemText = (TextView) findViewById(R.id.txv_add_new_system);

        if (!getResources().getBoolean(R.bool.show_add_new_system)) {
            addSystemText.setVisibility(View.GONE);
        }
        addDeviceButton.setOnClickListener(this.addCameraClick);
        addDeviceButton.setOnLongClickListener(this.addCameraLongClick);
    }

    /**
     * Builds the full layout, binds the buttons, reloads all devices from the database, assigns
     * quad slots when supported, and shows the settings and reconnect buttons. loadDevicesFromDb
     * must run before initQuadViewIndex, which reads deviceList.
     */
    void showDeviceLayout() {
        setContentView(R.layout.main);
        initViews();
        loadDevicesFromDb();
        if (getResources().getBoolean(R.bool.support_4_quads)) {
            initQuadViewIndex();
        }
        setControlsVisible(View.VISIBLE);

    }

    /**
     * Colours the first "mapping is OK" green and 1.5 times larger; text where it is missing, or
     * where it starts at index 0, is returned unchanged.
     */
    private CharSequence highlightMappingOk(String tip) {
        int start = tip.indexOf("mapping is OK");
        if (start <= 0)
            return tip;

        SpannableStringBuilder style = new SpannableStringBuilder(tip);

        ForegroundColorSpan gcolor = new ForegroundColorSpan(Color.GREEN);
        style.setSpan(gcolor, start, start + "mapping is OK".length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        RelativeSizeSpan rss = new RelativeSizeSpan(1.5f);
        style.setSpan(rss, start, start + "mapping is OK".length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * Builds the info menu in display order: PIN lock, notifications, hardware decode, then the
     * GDPR, GPL and manual entries when their resource flags are on, then rate and about. The
     * listener dispatches on the ID each item was created with.
     */
    void initQuickActions() {
        ActionMenuItem pinLock = new ActionMenuItem(1, getText(
                R.string.menu_title_pin_lock).toString(), getResources()
                .getDrawable(R.drawable.menu_pin_lock));
        ActionMenuItem notify = new ActionMenuItem(2, getText(
                R.string.optEventNotify).toString(), getResources()
                .getDrawable(R.drawable.menu_about));
        ActionMenuItem hwVideoDecode = new ActionMenuItem(4, getString(
                R.string.txtVideoHwDecodeEnable), getResources().getDrawable(
                R.drawable.menu_about));
        ActionMenuItem push = new ActionMenuItem(7, "Push Staus",
                getResources().getDrawable(R.drawable.menu_about));
        ActionMenuItem rate = new ActionMenuItem(6, getText(
                R.string.rate_dialog_title).toString(), getResources()
                .getDrawable(R.drawable.menu_about));
        ActionMenuItem about = new ActionMenuItem(3,
                getText(R.string.optAbout).toString(), getResources()
                .getDrawable(R.drawable.menu_about));
        ActionMenuItem gdpr = null;

        quickAction = new ActionMenu(this, 1);
        quickAction.addItem(pinLock); // set PinCode Lock
        quickAction.addItem(notify); // set show or hide notification on TopBar
        quickAction.addItem(hwVideoDecode);

        // Show GDPR in quick action if the flag support_gdpr_in_quick_action is
        // true
        if (getResources().getBoolean(R.bool.support_gdpr_in_quick_action)) {
            gdpr = new ActionMenuItem(8, getString(R.string.optGDPR),
                    this.getDrawable(R.drawable.menu_about));
            quickAction.addItem(gdpr);
        }

        DebugName.Debug(DebugName.GPL_Announcement, "initQAction",
                "ActivityMain", "is GPL in quick action = "
                        + getResources().getBoolean(
                        R.bool.support_gpl_announcement_in_quick_action));
        boolean isAnnouncementInQuickAction = getResources().getBoolean(
                R.bool.support_gpl_announcement_in_quick_action);
        if (isAnnouncementInQuickAction) {
            ActionMenuItem gplAnnouncement = new ActionMenuItem(7,
                    getString(R.string.customized_quick_action_item_text),
                    getResources().getDrawable(R.drawable.menu_about));
            quickAction.addItem(gplAnnouncement);
        }

        DebugName.Debug(DebugName.QUICK_ACTION, "initQAction",
                "ActivityMain",
                "customize manual support ? "
                        + getResources().getBoolean(
                        R.bool.support_manual_selector));
        if (getResources().getBoolean(R.bool.support_manual_selector)) {
            ActionMenuItem link = new ActionMenuItem(5, getText(R.string.Manual)
                    .toString(), getResources().getDrawable(
                    R.drawable.menu_about));
            quickAction.addItem(link);
        }

        quickAction.addItem(rate);
        quickAction.addItem(about);

        // listen onClick event
        quickAction
                .setItemListener(new ActionMenu.ActionMenuListener() {
                    // action_id is the ID given to each ActionMenuItem above, e.g. 1 opens the PIN
                    // lock settings screen and 6 shows the rating prompt with alwaysShow set.
                    public void onItemClick(ActionMenu source,
                                            int pos, final int action_id) {
                        if (action_id == 1) { // set PIN Lock
                            Intent pinIntent = new Intent();
                            pinIntent.setClass(ActivityMain.this,
                                    ActivityPasscodeLock.class);
                            startActivity(pinIntent);
                        } else if (action_id == 3) { // about
                            new AboutDialog(ActivityMain.this, getText(
                                    R.string.app_name).toString(),
                                    getVersionName(ActivityMain.this));
                        } else if (action_id == 5) { // manual links
                            showLinkList();
                        } else if (action_id == 8) { // GDPR
                            showGdprDialog(false);
                        } else if (action_id == 7) { // GPL
                            showWebDialog();
                        } else if (action_id == 7) {
                            String status = "regId = " + ServerUtilities.regId
                                    + "\n\nreg_client = "
                                    + ServerUtilities.getInstance().reg_client
                                    + "\n\nreg_mapping = "
                                    + ServerUtilities.getInstance().reg_mapping
                                    + "\n ------------------------------\n"
                                    + "Push server registration result = "
                                    + ServerUtilities
                                    .getServerRegistrationResult()
                                    + "\n ------------------------------\n"
                                    + "Original server message = "
                                    + ServerUtilities.getPushMessage();
                            MessageDialog pushDialog = new MessageDialog(ActivityMain.this);
                            pushDialog.setTitle("Push Status");
                            pushDialog.setMessage(highlightMappingOk(status));
                            dialog = pushDialog.show();
                        } else if (action_id == 6) { // rate the app
                            showRateDialog(true);
                        } else if (action_id == 2) {
                            exitOnBack = app.getSetting(
                                    "key_gcm_notification_switch").equals(
                                    "value_on"); // recover last status

                            // The checkbox starts from the saved setting; only OK saves value_on
                            // or value_off and sets exitOnBack to match, while cancel saves
                            // nothing.
                            View container = View.inflate(
                                    ActivityMain.this,
                                    R.layout.check_box_text_left, null);
                            final CheckBox chk = (CheckBox) container
                                    .findViewById(R.id.ckbContent);
                            chk.setText(getResources().getString(
                                    R.string.enable_event_nofity2));
                            chk.setChecked(exitOnBack);

                            MessageDialog notifyDialog = new MessageDialog(ActivityMain.this);
                            notifyDialog.setTitle(getResources().getString(
                                    R.string.notify_setting));
                            notifyDialog.setView(container);
                            notifyDialog.setNegativeButton(getResources().getString(
                                    R.string.btn_cancel), null);
                            notifyDialog.setPositiveButton(getResources().getString(
                                    R.string.btn_ok),
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (chk.isChecked()) {
                                                String saveFlag = "value_on";
                                                exitOnBack = true;
                                                app.saveSetting(
                                                        "key_gcm_notification_switch",
                                                        saveFlag);
                                            } else {
                                                String saveFlag = "value_off";
                                                exitOnBack = false;
                                                app.saveSetting(
                                                        "key_gcm_notification_switch",
                                                        saveFlag);
                                            }
                                        }
                                    });
                            notifyDialog.show();
                        } else if (action_id == 4) { // Video Hardware Decode
                            // The decoder is switched only when saveSetting reports success, so
                            // the decoder and the stored setting stay in step.
                            boolean isSetHdVideo = app.getSetting(
                                    "key_liveview_hw_decode_switch").equals(
                                    "value_on");

                            View container = View.inflate(
                                    ActivityMain.this,
                                    R.layout.check_box_text_left, null);
                            final CheckBox chk = (CheckBox) container
                                    .findViewById(R.id.ckbContent);
                            chk.setText(getResources().getString(
                                    R.string.txtVideoHwDecodeEnable));
                            chk.setChecked(isSetHdVideo);

                            MessageDialog decodeDialog = new MessageDialog(ActivityMain.this);
                            decodeDialog.setTitle(getResources().getString(
                                    R.string.txtVideoHwDecodeEnable));
                            decodeDialog.setView(container);
                            decodeDialog.setNegativeButton(getResources()
                                    .getString(R.string.btn_cancel), null);
                            decodeDialog.setPositiveButton(getResources().getString(
                                    R.string.btn_ok),
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            boolean isSuccess = false;
                                            if (chk.isChecked()) {
                                                isSuccess = app
                                                        .saveSetting(
                                                                "key_liveview_hw_decode_switch",
                                                                "value_on");
                                                if (isSuccess)
                                                    HwH264Decoder.setHardwareDecode(true);
                                            } else {
                                                isSuccess = app
                                                        .saveSetting(
                                                                "key_liveview_hw_decode_switch",
                                                                "value_off");
                                                if (isSuccess)
                                                    HwH264Decoder.setHardwareDecode(false);
                                            }
                                        }
                                    });
                            decodeDialog.show();
                        }
                    }
                });

        quickAction.setDismissListener(new ActionMenu.DismissListener() {
            public void onDismiss() {
            }
        });

    }

    /**
     * With GDPR support, the dialog shows when the user has not agreed or the version code is
     * above the one saved at agreement, e.g. saved 41 and now 42. The default is current plus one,
     * so an agreed user with no saved version is not asked again. Then posts the version
     * notification and builds the layout, offering the rating prompt only when cameras exist.
     */
    protected void checkGdprAndVersion() {
        if (getResources().getBoolean(R.bool.support_gdpr)) {
            prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            boolean isAgreed = prefs.getBoolean("Agree GDPR Announcement",
                    false);
            int previousVersionCode = prefs.getInt("Previous Version Code",
                    getVersionCode(this) + 1);

            if (!isAgreed || (getVersionCode(this) > previousVersionCode))
                showGdprDialog(true);
        }

        String message = getString(R.string.notify_current_version,
                getVersionName(this));
        showVersionNotification(message);

        if (!devicesLoaded) {
            showNoDeviceLayout();
        } else {
            showDeviceLayout();
            showRateDialog(false);
        }
    }

    /**
     * Posts notification ID 1 with the version text; tapping it opens this activity with CLEAR_TOP
     * and SINGLE_TOP, so an existing instance is reused. On Android 8.0 and above the common
     * channel is created before posting; below that NotificationCompat builds it. Errors are only
     * printed.
     */
    @SuppressWarnings("deprecation")
    private void showVersionNotification(String message) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mngr = (NotificationManager) getSystemService(ns);
        Notification systemTray = null;

        try {
            Intent restartApp = new Intent(this, ActivityMain.class);
            restartApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent runApp = PendingIntent.getActivity(
                    this, 1, restartApp, PendingIntent.FLAG_UPDATE_CURRENT);
            String NOTIFICATION_CHANNEL_ID = getString(R.string.common_notification_channel_id);
            String NOTIFICATION_CHANNEL_NAME = getString(R.string.common_notification_channel);
            Notification.Builder nb;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                nb = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ntf_alert).setContentTitle(getText(R.string.app_name)).setContentText(message)
                        .setContentIntent(runApp);

                systemTray = nb.build();
                mngr.createNotificationChannel(mChannel);
                mngr.notify(1, systemTray);
            }else{
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                builder.setContentIntent(runApp);
                builder.setSmallIcon(R.drawable.ntf_alert);
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(false);
                builder.setContentTitle(getText(R.string.app_name));
                builder.setContentText(message);
                systemTray = builder.build();
                mngr.notify(1, systemTray);
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Touches only settingButton and reconnectButton, which exist in the device layout alone.
     */
    void setControlsVisible(int visible) {
        settingButton.setVisibility(visible);
        reconnectButton.setVisibility(visible);
    }

    /**
     * Switches to the empty layout after delay milliseconds on the current thread's looper; the
     * delete flow passes 400.
     */
    void delayedShowNoDevice(long delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showNoDeviceLayout();
            }
        }, delay);
    }

    /**
     * Queues a 5008 message so the countdown runs on the main thread, with sec as arg1, the
     * countdown length in seconds.
     */
    private void sendConnectCountdown(P2PDev dev, int sec) {
        Message msg = new Message();
        msg.obj = dev;
        msg.what = 5008;
        msg.arg1 = sec;
        eventHandler.sendMessage(msg);
    }

    /**
     * With isAutoPop, shows the blocking agreement dialog whose button records agreement and the
     * current version code; otherwise shows a read-only web page with an OK button.
     */
    @SuppressLint("ApplySharedPref")
    private void showGdprDialog(boolean isAutoPop) {
        if (isAutoPop) {
            dialog = new MessageDialog(this);

            // One specific package name gets a fixed layout with a link that opens a web page;
            // every other package gets a scrollable web page whose agree button starts disabled.
            if (getPackageName().equals("com.abus.app2camplus.gcm")) {
                View container = View.inflate(this, R.layout.gdpr_announcement, null);

                dialog.setView(container);
                View descriptionLink = container.findViewById(R.id.tev_gdpr_link);
                descriptionLink.setOnClickListener(v -> {
                    Uri uri = Uri.parse("https://www.camera-vendor.example/vtces/smartsecurityworld");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                });
            } else {
                ScrollWebView webView = new ScrollWebView(this);

                String language = Locale.getDefault().getLanguage();

                // the agree button is enabled once the text is scrolled to the bottom
                dialog.setPositiveButtonEnabled(false);

                String packageName = getPackageName();
                // Defaults to the US page; only the listed package switches to the Chinese or
                // German page by the system language.
                String page = getString(R.string.gdpr_announcement_us);
                switch (packageName) {
                    case "com.velvalia.app02hd":
                        if (language.equals("zh"))
                            page = getString(R.string.gdpr_announcement_zh);
                        else if (language.equals("de"))
                            page = getString(R.string.gdpr_announcement_de);
                        break;
                }

                webView.loadUrl(page);

                dialog.setView(webView);

                webView.installPageListener();
                webView.setScrollListener(new ScrollListener() {
                    @Override
                    public void onScrolledToTop(int l, int t, int oldl, int oldt) {

                    }

                    @Override
                    public void onScrolling(int l, int t, int oldl, int oldt,
                                            float distance) {
                        // distance is the height left below the view; scrolling back more than 300
                        // pixels above the bottom disables the agree button again, while 100 to
                        // 300 leaves it as it was.
                        if (distance > 300)
                            dialog.setPositiveButtonEnabled(false);
                    }

                    @Override
                    public void onScrolledToBottom(int l, int t, int oldl, int oldt) {
                        dialog.setPositiveButtonEnabled(true);
                    }
                });
            }

            dialog.setCanceledOnTouchOutside(false);
            // Keeps the dialog open until the agree handler has saved both values and dismissed it
            // itself.
            dialog.setAutoDismiss(false);
            dialog.setPositiveButton(getText(R.string.agree_and_proceed),
                    v -> {
                        prefs.edit()
                                .putBoolean("Agree GDPR Announcement", true)
                                .commit();
                        prefs.edit()
                                .putInt("Previous Version Code",
                                        getVersionCode(ActivityMain.this))
                                .commit();
                        dialog.dismiss();
                    });
            dialog.show();

        } else {
            // The menu path uses a plain WebView for every package, with the Chinese page for a
            // Chinese system language and the US page otherwise.
            WebView gpl = new WebView(this);

            String language = Locale.getDefault().getLanguage();
            String tag = "DlgGPLAnnouncement";
            String page = "showGPLAnnouncement";
            DebugName.Debug(DebugName.GPL_Announcement, page, tag,
                    "package name ="
                            + getPackageName()
                            + "\nis Language Chinese = "
                            + language.equals("zh"));

            gpl.loadUrl(getString(language.equals("zh") ? R.string.gdpr_announcement_zh : R.string.gdpr_announcement_us));
            MessageDialog gplDialog = new MessageDialog(this);
            gplDialog.setView(gpl);
            gplDialog.setCanceledOnTouchOutside(true);
            gplDialog.setCloseButtonVisible(false);
            gplDialog.setNegativeButton(getText(R.string.btn_ok),
                    v -> dialog.dismiss());

            dialog = gplDialog.show();
        }
    }

    /**
     * A device without a slot takes the lowest free slot 0 to 3, e.g. with slots 0 and 2 in use it
     * gets 1; with all four taken nothing changes. An assigned device is removed and -1 is saved
     * for it at once, while new assignments are saved in onPause.
     */
    private void toggleQuadDevice(String uid) {
        if (!quadIndexMap.containsValue(uid)) {
            for (int i = 0; i < 4; i++) {
                if (quadIndexMap.get(i) == null) {
                    quadIndexMap.put(i, uid);
                    return;
                }
            }
        } else {
            quadIndexMap.remove(findQuadIndex(uid));
            mainHelper.saveFourQuadIndexStatus(uid, -1, getDeviceRowId(uid));
        }
    }

    /**
     * Requests arm status only for devices that mainHelper reports as showing the arm function.
     */
    private void checkArmStatus(P2PDev dev) {
        if (mainHelper.isShowArmFunction(dev)) {
            mainHelper.getArmSettingStatus(
                    mainHelper.getEx_IOCTRL_ArmSetting(dev));
        }
    }

    /**
     * Writes the status straight into the visible row for dev without a full refresh; off-screen
     * rows are drawn later by getView from getConnInfo. In the session-closed branch, if
     * camera_reconnect_count is above 0 and the device has a try count, it reconnects after 1 s
     * and increments the count until the limit, then stops the connection.
     */
    @SuppressLint("SetTextI18n")
    private void updateItemStatus(P2PDev dev, int status, int countdown) {
        if (deviceList == null || deviceList.size() == 0
                || deviceListView == null)
            return;
        for (int j = 0; j < deviceListView.getChildCount(); j++) {
            View item = deviceListView.getChildAt(j);
            LinearLayout layoutCtn1 = (LinearLayout) item
                    .findViewById(R.id.layout_cam1);
            int itemPos = (Integer) layoutCtn1.getTag();

            // itemPos is the adapter position stored in getView; comparing by reference finds the
            // row that shows this device.
            if (itemPos >= 0 && deviceList.get(itemPos) == dev) {
                TextView statusLabel = (TextView) item
                        .findViewById(R.id.cam_status1);

                if (status == 5008) {
                    statusLabel.setTextColor(getResources().getColor(
                            R.color.status_text));
                    statusLabel
                            .setText(getText(R.string.info_connect_countdown)
                                    .toString()
                                    + " "
                                    + countdown
                                    + " "
                                    + getText(R.string.info_second).toString());
                } else if (status >= 5009) {
                    // Every code from 5009 upward is shown as connected and resets the retry
                    // count.
                    statusLabel.setTextColor(Color.GREEN);
                    statusLabel.setText(getText(R.string.info_connected));

                    connectAttempts.put(dev, 0);
                }
                else if (status == 5001) {
                    statusLabel.setTextColor(getResources().getColor(R.color.connecting_color));
                    statusLabel.setText(getText(R.string.info_connecting));
                } else {
                    statusLabel.setTextColor(Color.RED);

                    if (status == 5003) {
                        statusLabel
                                .setText(getText(R.string.info_connect_wrong_did));
                    } else if (status == 5004) {
                        statusLabel
                                .setText(getText(R.string.info_connect_wrong_pwd));
                    } else {
                        statusLabel
                                .setText(getText(R.string.info_session_closed));

                        // Example: with a limit of 3, retries run at counts 0, 1 and 2, and the
                        // fourth closed status stops the connection. A device with no entry in
                        // connectAttempts gets no retries.
                        int attempts = getResources().getInteger(R.integer.camera_reconnect_count);
                        if (attempts > 0) {
                            Integer count = connectAttempts.get(dev);
                            if (count != null) {
                                if (count < attempts) {
                                    new Handler().postDelayed(() -> {
                                        dev.startConn(0);
                                        connectAttempts.put(dev, count + 1);
                                    }, 1000);
                                } else {
                                    dev.stopConn(true);
                                    statusLabel
                                            .setText(getText(R.string.info_session_closed));
                                }
                            }
                        }
                    }

                    // A positive isViewPwdOK replaces any red status with the wrong-password text.
                    if (dev.isViewPwdOK() > 0)
                        statusLabel.setText(getText(R.string.info_connect_wrong_pwd));
                }
                break;
            }
        }
    }

    /**
     * Returns the slot holding uid, or -1 when it has none; setQuadIcon then shows the plain icon.
     */
    private int findQuadIndex(String uid) {
        for (int index : quadIndexMap.keySet()) {
            if (quadIndexMap.get(index).equals(uid)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Asks the cloud service whether the device ID is bound: -1 means unbound, any higher value
     * bound, and values below -1 leave the device flag unchanged.
     */
    private void updateCloudBind(P2PDev dev) {
        JswOmgWebController controller = JswOmgWebController
                .getWebController(this,
                        getString(R.string.config_cloud_server_domain));
        controller.setDid(dev.getDev_id1());
        controller.getDIDStatus(new OnGetDIDStatusListener() {
            @Override
            public void onResponse(int isbind, final DIDStatus didStatus) {
                if (isbind >= -1) {
                    boolean isBind = (isbind == -1) ? false : true;
                    Log.v("JswMain", "DID BIND = " + isBind);
                    dev.setCloudBinded(isBind);
                }
            }
        });
    }

    /**
     * Writes model, system type and lower-case MAC to the device's TabCameras row; skipped when
     * the model string is empty, and database errors are ignored.
     */
    private void saveDeviceModel(P2PDev dev) {
        if (dev == null) {
            return;
        }
        if (dev.getModelOfDevInfo().length() == 0) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("reserv1", dev.getModelOfDevInfo());
        values.put("system_type_num",
                dev.getParam().getModel());
        values.put("wakeup_pattern", dev.getLowerMac());
        try {
            DatabaseHelper.update(this, "TabCameras", values, (int) dev.get_id());
        } catch (Exception ex) {
        }

    }

    /**
     * On Android 8.0 and above, creates the common, event and calling channels, then deletes those
     * whose resource flags are off plus one fixed default channel. Without a unique ID type from
     * mainHelper it opens Wi-Fi settings after one second and finishes; otherwise push
     * registration runs on a background thread.
     */
    public void createChannelsAndRegister() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager =
                    getSystemService(NotificationManager.class);
            NotificationChannel mChannel = new NotificationChannel(
                    getString(R.string.common_notification_channel_id),
                    getString(R.string.common_notification_channel), NotificationManager.IMPORTANCE_LOW);
            NotificationChannel mAlarmChannel = new NotificationChannel(
                    getString(R.string.event_notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel mCallChannel = new NotificationChannel(
                    getString(R.string.calling_notification_channel_id),
                    getString(R.string.calling_notification_channel), NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            mNotificationManager.createNotificationChannel(mAlarmChannel);
            mNotificationManager.createNotificationChannel(mCallChannel);

            if(!getResources().getBoolean(R.bool.support_notify_channel_common))
                mNotificationManager.deleteNotificationChannel(getString(R.string.common_notification_channel_id));
            if(!getResources().getBoolean(R.bool.support_notify_channel_event))
                mNotificationManager.deleteNotificationChannel(getString(R.string.event_notification_channel_id));
            if(!getResources().getBoolean(R.bool.support_notify_channel_calling))
                mNotificationManager.deleteNotificationChannel(getString(R.string.calling_notification_channel_id));
            mNotificationManager.deleteNotificationChannel("fcm_default_channel");

        }
        if (mainHelper.getUniqueIdType() == null) {
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    finish();
                }
            }.start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainHelper.regGCM("https://apns01.push-server.example");
                }
            }).start();
        }
    }

    /**
     * Linear search returning the database row ID for did, or -1; if several devices share the ID,
     * the last one wins.
     */
    private int getDeviceRowId(String did) {
        int rowId = -1;
        for (int index = 0; index < deviceList.size(); index++) {
            if (did.equals(deviceList.get(index).getDev_id1())) {
                rowId = (int) deviceList.get(index).get_id();
            }
        }
        return rowId;
    }

    /**
     * Other devices stop their thumbnail stream if connected or their connection if not, each on
     * its own thread. Then the chosen device stops its stream and is flagged as in live view, so
     * connectAllDevices skips its picture request; a connected battery camera with mode -1 also
     * requests device info. Live view starts with request code 4.
     */
    private void startLiveView(int index) {
        if (index < 0)
            return;
        final P2PDev dev = deviceList.get(index);

        for (int i = 0; i < deviceList.size(); i++) {
            if (!deviceList.get(i).equals(dev)) {
                final P2PDev other = deviceList.get(i);
                new Thread(new Runnable() {
                    public void run() {
                        if (other.isConnected())
                            other.stopGetOnePicFromRealStream();
                        else
                            other.stopConn(true);
                    }
                }).start();
            }
        }

        new Thread(new Runnable() {
            public void run() {
                if (dev != null) {
                    dev.stopGetOnePicFromRealStream();
                    dev.setEnterLiveView(true);

                    if (dev.isBatterySupported())
                        if (dev.isConnected())
                            if (dev.getBatteryMode() == -1)
                                dev.requestDeviceInfo();
                }

                liveViewMode = 1;
                Intent intent = new Intent();
                intent.putExtra("index", index);
                intent.setClass(ActivityMain.this, ActivityLiveView.class);

                Bundle bd = new Bundle();
                bd.putInt("sysIndex", index);
                bd.putString("sysDID", dev.getDev_id1());
                bd.putInt("EnterLiveViewType", 0);
                intent.putExtras(bd);

                startActivityForResult(intent, 4);
            }
        }).start();
    }

    /**
     * Returns an empty string if the package cannot be found.
     */
    private String getVersionName(Context context) {
        String version = "";
        try {
            final PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns 0 if the package cannot be found.
     */
    private int getVersionCode(Context context) {
        int version = 0;
        try {
            final PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Configures the rating prompt from resources; alwaysShow is passed through, with the menu
     * entry passing true and startup passing false.
     */
    private void showRateDialog(boolean alwaysShow) {
        RatePrompt ratePrompt = RatePrompt.with((Context) this);

        ratePrompt.setStoreType(StoreType.GOOGLEPLAY);
        ratePrompt.setLaunchTimes(getResources().getInteger(
                R.integer.app_rate_launch_times));
        ratePrompt.setRemindInterval(getResources().getInteger(
                R.integer.app_rate_interval_times));
        ratePrompt.setVersionCode(getVersionCode(this));
        ratePrompt.setDebug(false);
        ratePrompt.setShowLaterButton(false);

        ratePrompt.setTitle(R.string.rate_dialog_title);
        ratePrompt.setMessage(R.string.rate_dialog_message);
        ratePrompt.setLaterText(R.string.rate_dialog_later);
        ratePrompt.setNeverText(R.string.rate_dialog_never);
        ratePrompt.setRateText(R.string.rate_dialog_ok);

        ratePrompt.setAlwaysShow(alwaysShow);
        // Show a dialog if meets criteria
        RatePrompt.showIfMeetsConditions(this, alwaysShow);
    }

    /**
     * Callbacks from ScrollWebView: bottom when fewer than 100 pixels remain, top at scroll
     * position 0, otherwise scrolling with the remaining distance.
     */
    public interface ScrollListener {
        void onScrolledToTop(int l, int t, int oldl, int oldt);

        void onScrolling(int l, int t, int oldl, int oldt, float distance);

        void onScrolledToBottom(int l, int t, int oldl, int oldt);
    }

    /**
     * Fills the visible boxes as digits arrive in the hidden field; at four digits it schedules
     * the PIN check as message 6000, 200 ms later.
     */
    private class PinTextWatcher implements TextWatcher {
        public PinTextWatcher() {
            pinHiddenEdit.requestFocus();
        }

        public void afterTextChanged(Editable s) {
            // Empty text, such as after a reset, changes nothing.
            if (s.length() == 0) {
                return;
            }
            // Consumes the one change caused by a delete key so it does not fill a box.
            if (suppressPinInput) {
                suppressPinInput = false;
                return;
            }

            // Example: the third digit gives len 3, sets box 2 to the placeholder "0" and raises
            // the count to 3; at len 4 the check is scheduled. Beyond four digits no box is filled
            // and no check is sent.
            int len = s.toString().length();
            if (len <= 4) {
                pinBoxes[pinDigitCount].setText("0");
                pinDigitCount++;
            }

            if (len == 4) {
                eventHandler.sendEmptyMessageDelayed(6000, 200);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * WebView that reports its scroll position to a ScrollListener; setScrollListener must be
     * called before the user scrolls, as onScrollChanged calls the listener without a null check.
     */
    private class ScrollWebView extends WebView {
        int scrollRange;
        private ScrollListener scrollListener;
        private String logTag = ScrollWebView.class.getSimpleName() + " in "
                + ActivityMain.class.getSimpleName();

        public ScrollWebView(Context context) {
            super(context);
        }

        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);

            // Content height is in CSS pixels, so density converts it, e.g. 2000 × 2.5 = 5000; a
            // 1500-pixel view scrolled to 3400 leaves 100, which is not below 100 and still counts
            // as scrolling.
            float webcontent = getContentHeight()
                    * getResources().getDisplayMetrics().density;
            float webnow = getHeight() + getScrollY();
            float webDelta = webcontent - webnow; // height left to scroll
            // before reaching the bottom

            Log.d(logTag, "webcontent: " + webcontent + ", webnow: " + webnow
                    + ", bottomDistance: " + webDelta);

            if (webDelta < 100)
                scrollListener.onScrolledToBottom(l, t, oldl, oldt);
            else if (getScrollY() == 0)
                scrollListener.onScrolledToTop(l, t, oldl, oldt);
            else
                scrollListener.onScrolling(l, t, oldl, oldt, webDelta);
        }

        /**
         * Installs a client that records scrollRange 500 ms after each page finishes loading.
         */
        public void installPageListener() {
            super.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    new CountDownTimer(500, 500) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            scrollRange = computeVerticalScrollRange()
                                    - computeVerticalScrollExtent();
                        }
                    }.start();

                    super.onPageFinished(view, url);
                }
            });
        }

        public void setScrollListener(ScrollListener scrollListener) {
            this.scrollListener = scrollListener;
        }
    }

    /**
     * Adapter over the static deviceList; each row's clickable views carry their position as a
     * tag, which the listeners below read to find the device.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * Opens device settings in edit_device mode with request code 3, whose result
         * onActivityResult handles.
         */
        private OnClickListener editClick = new OnClickListener() {
            public void onClick(View v) {
                int pos = ((Integer) v.getTag()).intValue();
                if (pos < 0)
                    return;

                Intent myIntent = new Intent(ActivityMain.this,
                        ActivitySetting.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("action", "edit_device");
                myIntent.putExtra("P2PDev_index", pos);
                startActivityForResult(myIntent, 3);
            }
        };
        /**
         * Asks for confirmation; on yes, removes the listeners, deletes the database row, deletes
         * downloaded files unless the checkbox is ticked, removes the device from the list and
         * closes its connection. Deleting the last device leaves edit mode and shows the empty
         * layout after 400 ms. Push registration then runs again.
         */
        private OnClickListener deleteClick = new OnClickListener() {
            public void onClick(final View v) {
                final int pos = ((Integer) v.getTag()).intValue();
                if (pos < 0)
                    return;

                final P2PDev dev = deviceList.get(pos);
                StringBuffer tips = new StringBuffer();
                tips.append(ActivityMain.this.getText(R.string.tips_del2)
                        + " '" + dev.getCam_name() + "' ?");

                View container = View.inflate(ActivityMain.this,
                        R.layout.dlg_del_devices, null);
                TextView msg = (TextView) container
                        .findViewById(R.id.dlg_del_msg);
                final CheckBox chk = (CheckBox) container
                        .findViewById(R.id.dlg_del_checkBox);
                msg.setText(tips.toString());
                chk.setText(R.string.tips_del4);

                dialog = new MessageDialog(ActivityMain.this);
                dialog.setTitle(getResources().getString(R.string.tips_del1));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setView(container);
                dialog.setPositiveButton(
                        getResources().getString(R.string.btn_yes),
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Uses the position captured when the dialog opened, so it relies
                                // on deviceList not changing while the dialog is open.
                                P2PDev dev = deviceList.get(pos);

                                dev.unregAVListener(ActivityMain.this);
                                dev.unregRecvIOCtrlListener(ActivityMain.this);

                                try {
                                    DatabaseHelper.delete(
                                            ActivityMain.this,
                                            (int) dev.get_id());

                                    if (!chk.isChecked()) // delete all saved files
                                        dev.deleteAllDownloadFiles();

                                    deviceList.remove(pos);
                                    dev.stopConn(true);

                                    if (deviceList.size() <= 0) {
                                        editMode = false;
                                        devicesLoaded = false;
                                        setControlsVisible(View.INVISIBLE);
                                        delayedShowNoDevice(400);
                                    }

                                    refreshDeviceList();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                createChannelsAndRegister();
                            }
                        });
                dialog.setNegativeButton(
                        getResources().getString(R.string.btn_no),
                        null);
                dialog.show();
            }
        };
        /**
         * Cloud-capable devices first fetch their drive object behind a non-cancelable progress
         * dialog and open the cloud event list with it; other devices open the local event list
         * directly.
         */
        private OnClickListener eventClick = new OnClickListener() {
            public void onClick(View v) {
                int pos = ((Integer) v.getTag()).intValue();
                if (pos < 0)
                    return;

                P2PDev dev = deviceList.get(pos);
                if (dev.isCloudSupported()) {
                    cloudProgressDialog = ProgressDialog.show(
                            ActivityMain.this,
                            getString(R.string.btn_load), getString(R.string.btn_load)
                                    + "...", true, true);
                    cloudProgressDialog.setCancelable(false);

                    JswOmgWebController controller = JswOmgWebController
                            .getWebController(ActivityMain.this,
                                    getString(R.string.config_cloud_server_domain));
                    controller.setDid(dev.getDev_id1());

                    controller.getDriveObject(new OnGetDriveObjectListener() {
                        @Override
                        public void onResponse(DriveObject object) {
                            Intent intent = new Intent(ActivityMain.this,
                                    ActivityScCloudEventList.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("P2PDev_index", pos);
                            intent.putExtra("DriveObject", object);

                            if (cloudProgressDialog != null
                                    && cloudProgressDialog.isShowing()) {
                                cloudProgressDialog.dismiss();
                            }
                            startActivity(intent);
                        }
                    });
                } else {
                    Intent myIntent = new Intent(ActivityMain.this,
                            ActivityEventList.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("P2PDev_index", pos);
                    startActivity(myIntent);
                }
            }
        };
        /**
         * Toggles the device's quad slot and redraws so the slot icon changes.
         */
        private OnClickListener segmentClick = new OnClickListener() {
            public void onClick(View v) {
                int pos = ((Integer) v.getTag()).intValue();
                if (pos < 0)
                    return;
                toggleQuadDevice(deviceList.get(pos).getDev_id1());
                refreshDeviceList();
            }
        };
        /**
         * A tap on the thumbnail opens live view, unless a connected device that supports password
         * change still has the view password 123456; then a new password is requested first.
         */
        private OnClickListener cameraClick = new OnClickListener() {
            public void onClick(View v) {
                int pos = ((Integer) v.getTag()).intValue();
                if (pos < 0)
                    return;
                final P2PDev dev = deviceList.get(pos);

                dev.regAVListener(ActivityMain.this);
                dev.regRecvIOCtrlListener(ActivityMain.this);

                if (dev != null) {
                    // a camera still using the default password asks for a new one first
                    if (dev.getView_pwd().equalsIgnoreCase("123456")
                            && dev.isChangePasswordSupported()
                            && dev.isConnected()) {
                        showPasswordDialog(dev);
                    } else {
                        startLiveView(pos);
                    }
                }
            }
        };


        /**
         * Row views looked up once per inflated row and reused when Android recycles that row.
         */
        private class ViewHolder {
            public LinearLayout layoutCam;
            public LinearLayout layoutSetting;
            public ImageView screenShot;
            public TextView camNameText;
            public TextView camStatusText;
            public ImageView editIcon;
            public ImageView deleteIcon;
            public ImageView eventIcon;
            public ImageView armIcon;
            public ImageView segmentIcon;
        }

        public DeviceListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return deviceList.size();
        }

        public Object getItem(int position) {
            return deviceList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through ViewHolder, sizes the thumbnail and settings area from
         * thumbnailWidth, tags every clickable view with its position, and draws snapshot, name
         * suffixes and status from device state. Status text is not written while a reconnect
         * countdown runs or the code is 5008, because updateItemStatus writes the countdown
         * directly.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            P2PDev dev = (P2PDev) getItem(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list, null);

                holder = new ViewHolder();
                holder.layoutCam = (LinearLayout) convertView
                        .findViewById(R.id.layout_cam1);
                holder.layoutSetting = (LinearLayout) convertView
                        .findViewById(R.id.layout_cam_setting);
                holder.screenShot = (ImageView) convertView
                        .findViewById(R.id.ivScreenShot);
                holder.camNameText = (TextView) convertView
                        .findViewById(R.id.cam_name1);
                holder.camStatusText = (TextView) convertView
                        .findViewById(R.id.cam_status1);
                holder.armIcon = (ImageView) convertView.findViewById(R.id.dev_list_ArmStatus);
                holder.editIcon = (ImageView) convertView
                        .findViewById(R.id.img_edit1);
                holder.deleteIcon = (ImageView) convertView
                        .findViewById(R.id.img_del1);
                holder.eventIcon = (ImageView) convertView
                        .findViewById(R.id.img_eventlist);
                holder.armIcon = (ImageView) convertView.findViewById(R.id.dev_list_ArmStatus);
                holder.segmentIcon = (ImageView) convertView.findViewById(R.id.img_segment);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            ViewGroup.LayoutParams lpImg = holder.screenShot.getLayoutParams();
            lpImg.width = thumbnailWidth;
            ViewGroup.LayoutParams lpSetting = holder.layoutSetting
                    .getLayoutParams();
            lpSetting.width = thumbnailWidth;
            // Example: thumbnailWidth 1068 gives 600 for 16:9 and 801 for 4:3 with integer
            // division.
            if (dev != null && dev.getParam().isSupportWideScreen()) {
                lpImg.height = thumbnailWidth * 9 / 16;
                lpSetting.height = thumbnailWidth * 9 / 16;
            } else {
                lpImg.height = thumbnailWidth * 3 / 4;
                lpSetting.height = thumbnailWidth * 3 / 4;
            }
            holder.screenShot.setLayoutParams(lpImg);
            holder.screenShot.invalidate();

            holder.layoutSetting.setLayoutParams(lpSetting);
            holder.layoutSetting.invalidate();

            holder.layoutCam.setTag(position);
            holder.screenShot.setTag(position);
            holder.editIcon.setTag(position);
            holder.deleteIcon.setTag(position);
            holder.eventIcon.setTag(position);
            holder.segmentIcon.setTag(position);

            // Connected devices show their last snapshot stretched to fit, or a centered connected
            // icon if none exists yet; disconnected ones show the no-video icon.
            if (dev.isConnected()) {
                if (dev.getSnapshot() == null) {
                    holder.screenShot.setScaleType(ScaleType.CENTER);
                    holder.screenShot.setImageResource(R.drawable.connected);
                } else {
                    holder.screenShot.setScaleType(ScaleType.FIT_XY);
                    holder.screenShot.setImageBitmap(dev.getSnapshot());
                }
            } else {
                holder.screenShot.setScaleType(ScaleType.CENTER);
                holder.screenShot.setImageResource(R.drawable.no_video1);
            }

            // For connected battery devices, mode 1 appends the AC/DC or USB text depending on
            // isDdv, mode 0 the battery text, and other values nothing.
            String textToShow = dev.getCam_name();
            if (dev.isBatterySupported()) {
                if (dev.isConnected()) {
                    if (dev.getBatteryMode() == 1) {
                        if (dev.isDdv())
                            textToShow += " ( "
                                    + ActivityMain.this.getText(
                                    R.string.info_ac_dc_mode)
                                    .toString() + " )";
                        else
                            textToShow += " ( "
                                    + ActivityMain.this.getText(
                                    R.string.info_usb_mode)
                                    .toString() + " )";
                    } else if (dev.getBatteryMode() == 0) {
                        textToShow += " ( "
                                + ActivityMain.this.getText(
                                R.string.info_battery_mode).toString()
                                + " )";
                    }
                }
            }

            if (getResources().getBoolean(R.bool.support_show_camera_type)) {
                if (dev.getParam().isCameraHub()) {
                    textToShow += " (" + getString(R.string.battery_camera) + ")";
                } else {
                    textToShow += " (" + getString(R.string.wifi_camera) + ")";
                }
            }

            holder.camNameText.setText(textToShow);

            if (!dev.getWaitApConnected()) {
                if (dev.getConnInfo() != 5008) {
                    if (dev.getConnInfo() >= 5009) {
                        holder.camStatusText.setTextColor(Color.GREEN);
                        holder.camStatusText.setText(getText(R.string.info_connected));

                        if (mainHelper.isShowArmFunction(dev)) {
                            Ex_IOCTRL_ArmSetting armStatus = mainHelper.getEx_IOCTRL_ArmSetting(dev);
                            if (mainHelper.isArmEnable(armStatus))
                                holder.armIcon.setImageResource(R.drawable.img_arm_devicelist);
                            else
                                holder.armIcon.setImageResource(R.drawable.img_disarm_devicelist);
                            holder.armIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.armIcon.setVisibility(View.GONE);
                        }
                    } else if (dev.getConnInfo() == 5001) {
                        holder.camStatusText.setTextColor(getResources().getColor(R.color.connecting_color));
                        holder.camStatusText.setText(getText(R.string.info_connecting));
                        holder.armIcon.setVisibility(View.GONE);
                    }
                    else {
                        holder.camStatusText.setTextColor(Color.RED);
                        holder.armIcon.setVisibility(View.GONE);
                        if (dev.getConnInfo() == 5003) {
                            holder.camStatusText
                                    .setText(getText(R.string.info_connect_wrong_did));
                        } else if (dev.getConnInfo() == 5004) {
                            holder.camStatusText
                                    .setText(getText(R.string.info_connect_wrong_pwd));
                        } else {
                            // Battery devices show the power-saving text instead of session
                            // closed.
                            if (dev.isBatterySupported())
                                holder.camStatusText.setText(ActivityMain.this
                                        .getText(R.string.info_power_saving_mode));
                            else
                                holder.camStatusText
                                        .setText(getText(R.string.info_session_closed));
                        }
                    }
                }

                if (dev.isViewPwdOK() > 0)
                    holder.camStatusText
                            .setText(getText(R.string.info_connect_wrong_pwd));
            }

            // Edit mode replaces the thumbnail click with the edit, delete, event and quad icons;
            // normal mode hides those icons and clears their listeners so recycled rows do not
            // keep the edit-mode ones.
            if (editMode) {
                holder.screenShot.setOnClickListener(null);
                holder.editIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.eventIcon.setVisibility(dev.isEventListSupported() ? View.VISIBLE
                        : View.GONE);
                holder.editIcon.setOnClickListener(editClick);
                holder.deleteIcon.setOnClickListener(deleteClick);
                holder.eventIcon.setOnClickListener(eventClick);
                holder.segmentIcon.setOnClickListener(segmentClick);
                if (getResources().getBoolean(R.bool.support_4_quads)) {
                    // Sensor cameras never show the quad icon.
                    holder.segmentIcon.setVisibility(dev.isSensorCam() ?
                            View.GONE : View.VISIBLE);
                    setQuadIcon(
                            holder.segmentIcon,
                            deviceList.get((int) (holder.segmentIcon.getTag()))
                                    .getDev_id1());
                }
            } else {
                holder.screenShot.setOnClickListener(cameraClick);
                holder.editIcon.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.eventIcon.setVisibility(View.GONE);
                holder.segmentIcon.setVisibility(View.GONE);
                holder.editIcon.setOnClickListener(null);
                holder.deleteIcon.setOnClickListener(null);
                holder.eventIcon.setOnClickListener(null);
                holder.segmentIcon.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * Shows the numbered selected icon for slots 0 to 3 and the plain icon for unassigned
         * devices.
         */
        private void setQuadIcon(ImageView img, String did) {
            int index = findQuadIndex(did);

            switch (index) {
                case 0:
                    img.setImageResource(R.drawable.btn_four_division_select_01);
                    break;
                case 1:
                    img.setImageResource(R.drawable.btn_four_division_select_02);
                    break;
                case 2:
                    img.setImageResource(R.drawable.btn_four_division_select_03);
                    break;
                case 3:
                    img.setImageResource(R.drawable.btn_four_division_select_04);
                    break;
                default:
                    img.setImageResource(R.drawable.btn_four_division_select);
                    break;
            }

            if (quadIndexMap.size() > 0)
                quadViewButton.setVisibility(View.VISIBLE);
            else
                quadViewButton.setEnabled(false);
        }

        /**
         * True for IDs that start with one of six fixed prefixes; used only to choose the password
         * rule type.
         */
        private boolean isSpecialDeviceId(String did) {
            if (did.startsWith("CGSN") || did.startsWith("DGSN")
                    || did.startsWith("CGLE") || did.startsWith("DGLE")
                    || did.startsWith("CGLA") || did.startsWith("DGLA")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Picks the password rule: the enhanced rule when the resource flag is on, else a separate
         * type for the prefixed IDs, else the default. On change, both passwords are packed into a
         * 64-byte request sent as command 21, and the new view password waits in view_pwd until
         * message 22 confirms it.
         */
        private void showPasswordDialog(final P2PDev dev) {
            if (ActivityMain.this.dialog != null && ActivityMain.this.dialog.isShowing())
                ActivityMain.this.dialog.dismiss();

            AdminPasswordDialog.PasswordDialogType type = AdminPasswordDialog.PasswordDialogType.SECURITY_CODE_DEFAULT;
            boolean enhancePassword = getResources().getBoolean(
                    R.bool.enhance_password_rule);
            if (enhancePassword) {
                type = AdminPasswordDialog.PasswordDialogType.SECURITY_CODE_JUDGMENT2;
            } else if (isSpecialDeviceId(dev.getDev_id1())) {
                type = AdminPasswordDialog.PasswordDialogType.SECURITY_CODE_JUDGMENT1;
            }

            AdminPasswordDialog passwordDialog = new AdminPasswordDialog(
                    ActivityMain.this, type);
            passwordDialog.setPasswordChangeListener(new AdminPasswordDialog.PasswordChangeListener() {
                @Override
                public void onPasswordChanged(String newAdminPassword,
                                              String newViewPassword) {
                    // the new password must fit its 32-byte field
                    if (newViewPassword.getBytes().length > 32) {
                        ToastUtil.show(ActivityMain.this, getText(
                                R.string.tips_fail_set_password).toString());
                        return;
                    }
                    // admin password at offset 0, view password at offset 32
                    byte[] buf = new byte[64];
                    Arrays.fill(buf, (byte) 0);

                    // Example: an admin password "abcd" fills bytes 0 to 3 and a 6-byte view
                    // password fills bytes 32 to 37; every other byte stays 0.
                    byte[] adminPassword = newAdminPassword.getBytes();
                    System.arraycopy(newAdminPassword.getBytes(), 0, buf, 0,
                            adminPassword.length);

                    byte[] viewPassword = newViewPassword.getBytes();
                    System.arraycopy(newViewPassword.getBytes(), 0, buf, 32,
                            viewPassword.length);

                    int ret = dev.sendIOCtrl_outer(
                            21, buf,
                            buf.length);
                    // A positive return means the request went out; zero or less is reported with
                    // the connection-full message.
                    if (ret > 0)
                        view_pwd = newViewPassword;
                    else
                        ToastUtil.show(ActivityMain.this,
                                getText(R.string.tips_connection_full)
                                        .toString());
                }

                @Override
                public void onDismiss() {

                }
            });
            // The old password is taken as the default and its input field is hidden.
            passwordDialog.setDefaultOldPassword(true);
            passwordDialog.setShowOldPasswordLayout(false);
            ActivityMain.this.dialog = passwordDialog.show();
        }

    }

}
