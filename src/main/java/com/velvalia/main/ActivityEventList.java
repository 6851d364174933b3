/*
 * Lists recorded events fetched from a P2P camera device for a chosen time range and camera
 * channel, and lets the user play, download, share or delete them. onCreate resolves the device
 * from ActivityMain.deviceList, registers this activity for the device's callbacks and opens the
 * search dialog. queryEvents sends the list request, and device callbacks are posted as Messages
 * to one Handler that fills the shared events list and drives download progress and deletion.
 * EventListAdapter draws each event, and its per-row buttons find their item through a position
 * tag. While a download runs, the static ActivityMain.liveViewMode is 3, which blocks item clicks
 * until cancelDownload sets it back to 1.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorsatec.sdk.activity.helper.EventListHelper;
import com.lorsatec.sdk.general.DateFormat;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_DayTime_t;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLListEventReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLRemoveEventListReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLRemoveEventReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLRemoveEventResq;
import com.luda.farmcam.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device callbacks arrive through IRecvIOCtrlListener and IAVListener, registered in onCreate, and
 * TimerRefresh.IUpdate delivers the ticks used for the download speed text.
 */
public class ActivityEventList extends Activity implements IRecvIOCtrlListener, IAVListener, TimerRefresh.IUpdate {
    private View footerView = null;
    private ListView eventList = null;
    private EventListAdapter listAdapter;
    private ProgressDialog progressDialog = null;

    private MessageDialog dialog;

    private TextView systemNameText;
    private Spinner cameraSpinner;

    private Calendar startCal, endCal;
    /**
     * Both formats use Locale.US, so labels keep English digits and AM/PM markers; timeFormat is
     * 12-hour, so 14:05 shows as 02:05 PM.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    private Button startDateBtn, startTimeBtn, endDateBtn, endTimeBtn;
    private TextView filterText;
    /**
     * The adapter and the list listeners read these flags to pick the row layout and the delete
     * path; selectAll is cleared when select mode ends or when any single box is unchecked.
     */
    private volatile boolean selectMode = false;//是否為刪除選擇模式
    private volatile boolean selectAll = false;//削除ファイルのチェック状態
    private int camIndex = 0;
    /**
     * Copied from byte 9 of each event list response: 1 stops the next-page offer when scrolling,
     * and -1 opens the system-busy dialog.
     */
    private int endFlag = 0;

    /**
     * Index into ActivityMain.deviceList taken from the P2PDev_index extra; -1 or an index out of
     * range leaves dev null and onCreate finishes.
     */
    private int devIndex = -1;
    /**
     * totalCount is the file packet count from the download start response and feeds the
     * remaining-time estimate; expectedRemoveCount and removedCount match per-item delete requests
     * to their responses.
     */
    private int totalCount = 0;
    private int expectedRemoveCount = 0;
    private int removedCount = 0;

    /**
     * Range of the last query, kept so that delete-all removes exactly the range that was
     * searched.
     */
    private long queryStart = 0L, queryEnd = 0L;
    private MessageDialog downloadDialog;
    private TimerRefresh refreshTimer;
    private int timerTicks = 0;
    /**
     * Download speed counters: framesSinceTick counts progress responses since the last tick,
     * elapsedTicks adds them up, and kbpsSum with sampleCount gives the running average.
     */
    private long framesSinceTick = 0L, elapsedTicks = 0L, kbpsSum = 0L, sampleCount = 0L;

    private LinearLayout barLayout;
    private View searchBtn;
    private View deleteBtn, confirmBtn, cancelBtn, selectAllBtn;

    private P2PDev dev = null;
    private String tag = ActivityEventList.class.getSimpleName();
    private EventItem selectedItem = null;

    /**
     * Synchronized LinkedList shared by the handler, the adapter and the listeners; a ListView
     * position indexes it directly.
     */
    private List<EventItem> events;

    /**
     * Holds the events not chosen for per-item deletion; it replaces events once all expected
     * remove responses have arrived.
     */
    private LinkedList<EventItem> keptEvents = null;

    private int pickerTheme = 4;

    private EventListHelper helper;

    @Override
    public void onBackPressed() {

        // In select mode, Back only leaves that mode and the screen stays open.
        if(selectMode){
            selectMode = false;
            updateSelectMode(selectMode);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.event_view);

        refreshTimer = new TimerRefresh(this);
        // Must exist before setAdapter below, because the adapter's getCount reads it.
        events = Collections.synchronizedList(new LinkedList<EventItem>());
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listAdapter = new EventListAdapter(this);
        eventList = (ListView) this.findViewById(R.id.lstEventList);
        eventList.setOnItemClickListener(itemClickListener);
        eventList.setOnScrollListener(scrollListener);
        eventList.setAdapter(listAdapter);

        barLayout = (LinearLayout) findViewById(R.id.layout_bar_text);
        searchBtn = findViewById(R.id.search_btn);
        deleteBtn = findViewById(R.id.del_recfile_btn);
        confirmBtn = findViewById(R.id.del_confirm_btn);
        cancelBtn = findViewById(R.id.del_cancel_btn);
        selectAllBtn = findViewById(R.id.del_selall_btn);
        searchBtn.setOnClickListener(searchClickListener);
        deleteBtn.setOnClickListener(selectModeListener);
        confirmBtn.setOnClickListener(deleteListener);
        cancelBtn.setOnClickListener(cancelListener);
        selectAllBtn.setOnClickListener(selectAllListener);

        // Footer shown while a query is pending; the handler removes it at the start of every
        // message it handles.
        footerView = getLayoutInflater().inflate(R.layout.loading_grid, null);
        systemNameText = (TextView) this.findViewById(R.id.txt_system_name);
        filterText = (TextView) this.findViewById(R.id.txt_filter);

        Intent intent = getIntent();
        devIndex = intent.getIntExtra("P2PDev_index", -1);
        // Guarded lookup: without a valid index dev stays null, and the else branch below finishes
        // the activity.
        if (devIndex >= 0 && ActivityMain.deviceList.size() > devIndex)
            dev = ActivityMain.deviceList.get(devIndex);

        helper = new EventListHelper(this, dev);

        if (dev != null) {
            StringBuffer sb = new StringBuffer(dev.getCam_name()).append('(').append(dev.getDev_id1()).append(')');
            systemNameText.setText(sb.toString());
            // Listeners are registered before the search dialog can send a query, so every list
            // response reaches this activity.
            dev.regAVListener(this);
            dev.regRecvIOCtrlListener(this);
            showSearchDialog();

            byte[] data = new byte[4];
            Arrays.fill(data, (byte) 0x00);
            dev.sendIOCtrl_outer(5, data, data.length);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Only a running download is cancelled: liveViewMode may be the playback's by now.
        if (downloadDialog != null)
            cancelDownload();
        if (dev != null) {
            dev.unregAVListener(this);
            dev.unregRecvIOCtrlListener(this);
        }
        super.onDestroy();
    }

    public void onRecvIOCtrlData(final int type, final Object object, final byte[] data) {
        // May run on the device's own thread; type goes in what, the sender in obj and the payload
        // under the data key, so handleMessage can parse them on the main thread.
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = object;

        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }

        handler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        // Rebinding rows runs hasLocalFile again, so an event saved while another screen was in
        // front now shows as downloaded.
        super.onResume();

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    public void updateAVInfo(final int what, final Object uid, final int bps, final int fps) {
        // UI 更新処理をメインスレッドへ運ぶ
        final Message msg = handler.obtainMessage();
        // Uses the same handler as onRecvIOCtrlData, so AV status codes and IOCTRL types share one
        // switch; the sender goes in obj because handleMessage casts obj to P2PDev.
        msg.what = what;
        msg.arg1 = bps;
        msg.arg2 = fps;
        msg.obj = uid;
        handler.sendMessage(msg);
    }

    @Override
    public void updateAVInfo2(int avChannel, Object uid, int ch2, int unused) {
    }

    @Override
    public void updateVFrame(Bitmap bmp, Object uid) {
    }

    public void onFrameReceived() {
        synchronized (this) {
            // Called by command 15 progress responses; updateSpeed reads and resets the count
            // under the same lock.
            this.framesSinceTick += 1;
        }
    }

    public void updateSpeed(long seconds) {
        // Each call counts one sample and adds the frames since the last tick to the total before
        // the zero guard, so even a zero interval advances both.
        sampleCount += 1;
        elapsedTicks += framesSinceTick;
        if (seconds <= 0)
            return;

        synchronized (this) {
            // Example: 10 progress responses in a 1-second tick give 10*8*4/1 = 320 Kbps; after
            // ticks of 320 and 160 the average is 480/2 = 240.
            long kbps = (((framesSinceTick * 8) * 4) / seconds);
            kbpsSum += kbps;
            long avg = kbpsSum / sampleCount;
            int remainingSec = 60;
            // The estimate stays 60 while the average is zero. With totalCount 1000, elapsedTicks
            // 40 and an average of 320, (1000-40)*32/320 = 96 seconds, which the minute branch
            // shows as 96/60 = 1.
            if (avg != 0)
                remainingSec = (int) (((totalCount - elapsedTicks) * 4 * 8) / avg);

            String infoText;
            // At 60 seconds or more the estimate is shown in whole minutes, below that in seconds;
            // both texts show the current and the average rate.
            if (remainingSec >= 60) {
                infoText = String.format(Locale.getDefault(), "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                        this.getResources().getString(R.string.tips_waiting),
                        kbps, " Kbps",
                        "(avg. ", avg, " Kbps)",
                        getText(R.string.txt_RemainingTime), remainingSec / 60, getText(R.string.txt_minute));
            } else {
                infoText = String.format(Locale.getDefault(), "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                        this.getResources().getString(R.string.tips_waiting),
                        kbps, " Kbps",
                        "(avg. ", avg, " Kbps)",
                        getText(R.string.txt_RemainingTime), remainingSec, getText(R.string.txt_seconds));
            }

            if (downloadDialog != null)
                downloadDialog.setMessage(infoText);

            // The frame count starts again each tick; a tick at zero rate also clears the average,
            // so it starts fresh from the next sample.
            framesSinceTick = 0;
            if (kbps == 0) {
                kbpsSum = 0;
                sampleCount = 0;
            }
        }
    }

    @Override
    public void onTimerUpdate() {
        // The modulo by 1 is always zero, so every timer tick calls updateSpeed with a one-second
        // interval.
        if (++timerTicks % 1 == 0) {
            timerTicks = 0;
            updateSpeed(1);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            System.out.println("listViewOnItemClickListener");
            // Rejects positions past the last event, such as the loading footer, whose position
            // equals events.size().
            if (events.size() == 0 || events.size() <= arg2)
                return;

            // No navigation while a download runs: startDownload sets mode 3 and cancelDownload
            // resets it.
            if (ActivityMain.liveViewMode == 3)
                return;
            final EventItem item = events.get(arg2);
            // A saved copy opens in an external video viewer; otherwise the event is streamed
            // through ActivityPlayBack.
            if (hasLocalFile(item.time)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                File file = new File(dev.getStoragePath() + dev.parseVideoName(item.time) + dev.getVideoSubName());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkURI = FileProvider.getUriForFile(ActivityEventList.this,
                            "com.luda.farmcam.fileprovider",
                            file);
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setDataAndType(apkURI, "video/*");
                } else {
                    i.setDataAndType(Uri.fromFile(file), "video/*");
                }
                startActivity(i);
            } else {
                Intent i = new Intent();
                i.putExtra("index", devIndex);
                i.putExtra("LiveViewType", 2);
                i.putExtra("CamIndex", camIndex);
                i.putExtra("PlaybackTime", item.time);
                // The playback length depends on the device: 00:15 for a camera hub, 1:00 for any
                // other.
                i.putExtra("PlaybackLength", dev.getParam().isCameraHub() ? "00:15" : "1:00");
                i.setClass(ActivityEventList.this, ActivityPlayBack.class);
                startActivity(i);
            }
        }
    };

    private OnScrollListener scrollListener = new OnScrollListener() {
        // Set when the last row becomes visible and cleared after the idle check, so one scroll to
        // the end offers one next-page dialog.
        boolean atEnd = false;

        public void onScroll(AbsListView view, int FirstItem, int VisibleItems, int totalItems) {
            if (FirstItem + VisibleItems == totalItems && totalItems > 0)
                atEnd = true;
        }

        public void onScrollStateChanged(AbsListView arg0, int arg1) {
            // ListView.getCount includes the footer, so while the loading footer is attached
            // getCount()-1 equals events.size() and nothing happens; without the footer the last
            // row is the last event.
            if (events.size() == 0 || events.size() <= arg0.getCount() - 1)
                return;

            final EventItem item = events.get(arg0.getCount() - 1);
            // Acts only when scrolling stops with the last row on screen and the device hasn't
            // flagged the end of the results.
            if (arg1 == OnScrollListener.SCROLL_STATE_IDLE && arg0.getLastVisiblePosition() == arg0.getCount() - 1) {
                if (atEnd) {
                    if (endFlag != 1) {
                        String title = "Start Time: " + dateFormat.format(startCal.getTime())
                                + " " + timeFormat.format(startCal.getTime()) +
                                "\n" + "Stop Time: " + dateFormat.format(item.time)
                                + " " + timeFormat.format(item.time);
                        dialog = new MessageDialog(ActivityEventList.this);
                        dialog.setTitle(getResources().getString(R.string.dialog_next_page));
                        dialog.setMessage(title);
                        dialog.setCancelable(false);
                        dialog.setNegativeButton(getText(R.string.btn_back), null);
                        dialog.setPositiveButton(getText(R.string.btn_ok), new View.OnClickListener() {

                            public void onClick(View v) {
                                filterText.setText(dateFormat.format(startCal.getTime())
                                        + " " + timeFormat.format(startCal.getTime()) + "~" + dateFormat.format(item.time)
                                        + " " + timeFormat.format(item.time));

                                // The next page keeps the start and ends at the time of the last
                                // listed event; queryEvents clears the list and queries that
                                // range.
                                endCal.setTimeInMillis(item.time);
                                endCal.setTimeZone(TimeZone.getTimeZone("gmt"));
                                queryEvents(startCal.getTimeInMillis(), endCal.getTimeInMillis(), 0, camIndex);
                            }
                        });
                        dialog.show();
                    }
                    atEnd = false;
                }
            }
        }
    };

    private OnClickListener searchClickListener = new OnClickListener() {
        public void onClick(View v) {
            System.out.println("searchOnClickListene");
            showSearchDialog();
        }
    };

    private OnClickListener startDateListener = new OnClickListener() {
        public void onClick(View v) {
            new DatePickerDialog(ActivityEventList.this, pickerTheme, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                    // Only the date fields change; the time chosen in the other picker is kept.
                    startCal.set(arg1, arg2, arg3);
                    startDateBtn.setText(dateFormat.format(startCal.getTime()));
                }
            }, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    private OnClickListener startTimeListener = new OnClickListener() {
        public void onClick(View v) {
            new TimePickerDialog(ActivityEventList.this, pickerTheme, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Only hour and minute change; the date and the seconds stay as they were.
                    startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    startCal.set(Calendar.MINUTE, minute);
                    startTimeBtn.setText(timeFormat.format(startCal.getTime()));
                }
            }, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), false).show();
        }
    };

    private OnClickListener endDateListener = new OnClickListener() {
        public void onClick(View v) {
            new DatePickerDialog(ActivityEventList.this, pickerTheme, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                    endCal.set(arg1, arg2, arg3);
                    endDateBtn.setText(dateFormat.format(endCal.getTime()));
                }
            }, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    private OnClickListener endTimeListener = new OnClickListener() {
        public void onClick(View v) {
            new TimePickerDialog(ActivityEventList.this, pickerTheme, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // As for the start, the end date and seconds are kept when only the time is
                    // picked.
                    endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    endCal.set(Calendar.MINUTE, minute);
                    endTimeBtn.setText(timeFormat.format(endCal.getTime()));
                }
            }, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), false).show();
        }
    };

    private OnClickListener selectModeListener = new OnClickListener() {
        public void onClick(View v) {
            selectMode = true;
            updateSelectMode(selectMode);
        }
    };

    private OnClickListener deleteListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at the first selected item; when none is selected, a toast asks for a
            // selection and no dialog opens.
            boolean anySelected = false;
            Iterator<EventItem> iter = events.iterator();
            while (iter.hasNext()) {
                EventItem item = iter.next();
                anySelected = item.selected;
                if (anySelected) {
                    break;
                }
            }

            if (!anySelected) {
                Toast.makeText(ActivityEventList.this, getText(R.string.tips_sel_events),
                        Toast.LENGTH_SHORT).show();
            } else {
                dialog = new MessageDialog(ActivityEventList.this);
                dialog.setMessage(getText(R.string.tips_del_events));
                dialog.setPositiveButton(getText(R.string.btn_yes), new OnClickListener() {
                    public void onClick(View v) {
                        // Delete-all sends one range request over the last query's start and stop
                        // and clears the list at once; the 107 response only dismisses the
                        // progress dialog.
                        if (selectAll) {
                            //刪除全部
                            byte[] cmd = Ex_IOCTRLRemoveEventListReq.parseConent(camIndex, queryStart, queryEnd, (byte) 0, (byte) 1);
                            dev.sendIOCtrl_outer(106, cmd, 24);
                            events.clear();
                            listAdapter.notifyDataSetChanged();
                        } else {
                            // Per-item path: each selected event gets its own remove request and
                            // unselected ones go to keptEvents, which the handler swaps in after
                            // expectedRemoveCount responses.
                            removedCount = 0;
                            expectedRemoveCount = 0;
                            keptEvents = null;
                            keptEvents = new LinkedList<EventItem>();
                            Iterator<EventItem> iter = events.iterator();
                            while (iter.hasNext()) {
                                EventItem item = iter.next();
                                if (item.selected) {
                                    expectedRemoveCount++;
                                    byte[] cmd = Ex_IOCTRLRemoveEventReq.parseConent(camIndex, item.time, (byte) 1, 1);
                                    dev.sendIOCtrl_outer(108, cmd, 16);
                                    // A 4 ms pause separates successive requests on this thread.
                                    try {
                                        Thread.sleep(4);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    keptEvents.add(item);
                                }
                            }
                        }
                        selectMode = false;
                        // The progress dialog appears after the requests are sent, but responses
                        // are handled on this same main thread, so none is processed before the
                        // dialog exists.
                        showDeleteProgress();
                        updateSelectMode(selectMode);
                    }
                });
                dialog.setNegativeButton(getText(R.string.btn_no), new OnClickListener() {
                    public void onClick(View v) {
                        selectMode = false;
                        updateSelectMode(selectMode);
                    }
                });
                dialog.show();
            }
        }
    };

    private OnClickListener cancelListener = new OnClickListener() {
        public void onClick(View v) {
            if (selectMode) {
                selectMode = false;
                updateSelectMode(selectMode);
            } else {
                onBackPressed();
            }
        }
    };

    private OnClickListener selectAllListener = new OnClickListener() {
        public void onClick(View v) {
            // Toggles every item; unchecking one box later clears selectAll, so confirming then
            // removes items one by one.
            selectAll = !selectAll;
            Iterator<EventItem> iter = events.iterator();
            while (iter.hasNext()) {
                EventItem item = iter.next();
                item.selected = selectAll;
            }
            System.out.println("delSelAllOnClickListener, m_bSelAll=" + selectAll);
            listAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Created in a field initializer on the main thread, so it uses the main looper and every
     * branch may touch views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            int event_num;
            final P2PDev p2pDev = (P2PDev) msg.obj;
            Bundle bundle = msg.getData();
            final byte[] tmpData = (bundle != null) ? bundle.getByteArray("data") : null;
            // Any message ends the pending-query state, so the loading footer is removed before
            // the switch.
            eventList.removeFooterView(footerView);

            switch (msg.what) {
                // Session-closed codes: the device's resources are released, any download is
                // dropped and the screen closes.
                case 5002:
                case 5006: {
                    System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, "
                            + p2pDev.getDev_id1());
                    if (p2pDev != null) {
                        // 即開放資源
                        p2pDev.abnormalDisconn();
                        System.out.println("ActivityEventList, will abnormalDisconn, "
                                + p2pDev.getDev_id1());
                    }
                    Toast.makeText(ActivityEventList.this,
                            getText(R.string.toast_sys_offline), Toast.LENGTH_LONG).show();
                    cancelDownload();
                    closeAndFinish();
                }
                break;
                // Other connection failures only warn and close the delete progress, and the
                // screen stays open; queryEvents also posts 5005 when the device isn't connected.
                case 5003:
                case 5004:
                case 5005: {
                    Toast.makeText(ActivityEventList.this,
                            getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT).show();
                    dismissProgress();

                }
                break;
                // Playback-control responses drive downloads; payloads shorter than 12 bytes are
                // ignored.
                case 8: {
                    Log.d(tag, "IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP: ");
                    if (tmpData == null || tmpData.length < 12)
                        break;

                    Ex_IOCTRLPlayRecordResp playRecordResp = new Ex_IOCTRLPlayRecordResp(tmpData, 0);
                    // Command 16 starts a download and gives the packet count used for the
                    // remaining-time estimate.
                    if (playRecordResp.getCmd() == 16) {
                        totalCount = playRecordResp.getFilePacket();
                        System.out.println("ActivityEventList, download start totalcount=" + totalCount);
                        break;
                    } else if (playRecordResp.getCmd() == 20) {

                        listAdapter.notifyDataSetChanged();
                        cancelDownload();
                        Toast.makeText(ActivityEventList.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
                        break;
                    } else if (playRecordResp.getCmd() == 19) {
                        cancelDownload();
                        Toast.makeText(ActivityEventList.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
                        break;
                    } else if (playRecordResp.getCmd() == 15) {
                        if (downloadDialog != null) {
                            downloadDialog.setMaxAndProgress(100, playRecordResp.getPercentage());
                            downloadDialog.setProgressAndMax(playRecordResp.getPercentage(), 100);
                            downloadDialog.setProgress(playRecordResp.getPercentage());
                            onFrameReceived();
                        }
                        break;
                    } else if (playRecordResp.getCmd() == 240) {
                        cancelDownload();
                        Toast.makeText(ActivityEventList.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
                        closeAndFinish();
                        break;
                    } else if (playRecordResp.getCmd() == 241) {
                        cancelDownload();
                        Toast.makeText(ActivityEventList.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
                        break;
                    } else if (playRecordResp.getCmd() == 255) {
                        cancelDownload();
                        Toast.makeText(ActivityEventList.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        break;
                    }
                }

                // Response to delete-all: the list was already cleared when the request was sent.
                case 107: {
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
                    dismissProgress();
                }
                break;
                case 109: {
                    Log.v("ssssssssssssssssssssss", "ssssssssssssssssssssss");
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 1");
                    // Counts responses, not successes; the result, file and directory counts below
                    // are only logged.
                    removedCount++;
                    // With expectedRemoveCount 3, the third response rebuilds the list from
                    // keptEvents; the second test keeps a stray response with no pending requests
                    // from clearing the list.
                    if (removedCount >= expectedRemoveCount && expectedRemoveCount > 0) {
                        events.clear();
                        if (keptEvents != null)
                            events.addAll(keptEvents);
                        System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + events.size());
                        listAdapter.notifyDataSetChanged();
                        if (progressDialog != null) {
                            dismissProgress();
                        }
                    }
                    if (tmpData != null && tmpData.length >= 16) {
                        Ex_IOCTRLRemoveEventResq ex = new Ex_IOCTRLRemoveEventResq();
                        ex.setData(tmpData, 0);
                        System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 2, result=" + ex.getResult()
                                + ",files=" + ex.getRemovedFiles() + ",dirs=" + ex.getRemovedDirs());
                    }
                }
                break;
                case 11: {
                    // The header is 12 bytes: channel as a little-endian int at 0, end flag at 9,
                    // record count at 10 and a UTC flag at 11.
                    if (tmpData != null && tmpData.length >= 12) {
                        int channel = Packet.byteArrayToInt_Little(tmpData, 0);
                        // The byte is signed, so 0xFF arrives as -1, the busy value tested below.
                        endFlag = tmpData[9];
                        // The declared count is capped by what the buffer holds: a 48-byte payload
                        // fits (48-12)/12 = 3 records even if byte 10 says 5.
                        event_num = Math.min(tmpData[10] & 0xFF, (tmpData.length - 12) / 12);
                        boolean bUTCTime = ((tmpData[11] & 0xFF) == 1);
                        System.out.println(" Handler(), num=" + event_num
                                + ", bUTCTime=" + bUTCTime + ", endFlag=" + endFlag);
                        if (event_num > 0) {
                            for (int i = 0; i < event_num; i++) {
                                byte[] timeData = new byte[8];
                                // 每筆記錄 12 bytes，跟在 12 bytes 的標頭之後
                                int offset = (i * 12) + 12;
                                // Each record has 8 time bytes, then the event type at +8 and the
                                // status at +9; for i = 1 the record starts at offset 24.
                                System.arraycopy(tmpData, offset, timeData, 0, timeData.length);
                                Ex_DayTime_t timeArea = new Ex_DayTime_t(timeData);
                                timeArea.month -= 1;
                                int evtType = tmpData[offset + 8];
                                int status_1 = tmpData[offset + 9];
                                System.out.println(" cam:" + channel + ", event:" + evtType +
                                        ", status: " + status_1 + " -> " +
                                        +timeArea.year + "/" + timeArea.month + "/" + timeArea.day +
                                        " " + timeArea.hour + ":" + timeArea.minute + ":" + timeArea.second + ") ");
                                EventItem item = new EventItem(channel, evtType, timeArea.getTimeInMillis(bUTCTime), status_1);
                                // Records are appended, so a result split over several responses
                                // builds up until the next query clears the list.
                                events.add(item);
                            }
                            // 只在有記錄時才顯示提示文字
                            filterText.setVisibility(View.VISIBLE);
                        }

                        //System Busy
                        if (endFlag == -1) {
                            // Any earlier dialog is dismissed first, so only the busy notice
                            // remains.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = new MessageDialog(ActivityEventList.this);
                            dialog.setMessage(getText(R.string.toast_systembusy));
                            dialog.setPositiveButton(getText(R.string.btn_ok), new OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog = dialog.show();
                        } else {
                            // A completed query with no events hides the range text and reports
                            // that nothing was found.
                            if (events.size() == 0) {
                                // 指示文字隐藏
                                filterText.setVisibility(View.GONE);
                                Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
                            }
                            // Every completed query returns to normal mode and clears selections.
                            selectMode = false;
                            updateSelectMode(selectMode);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            }
            return true;
        }
    });

    private void startDownload() {
        // Mode 3 blocks item clicks until cancelDownload restores 1.
        ActivityMain.liveViewMode = 3;
        downloadDialog = new MessageDialog(this);
        // eventType 0 gets the video title; any other type gets the photo title.
        int msgId = (selectedItem.eventType == 0) ? R.string.dialog_video_download : R.string.dialog_photo_download;
        downloadDialog.setTitle(getText(msgId));
        downloadDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new OnClickListener() {
            public void onClick(View v) {
                refreshTimer.stopTimer();
                dev.manuel_stopDownload(true);
            }
        });
        downloadDialog.show();
        timerTicks = 0;
        // Counters start again so the average and remaining time describe this download only.
        elapsedTicks = kbpsSum = sampleCount = 0;
        refreshTimer.startTimer(1000);
    }

    private void showDeleteProgress() {
        progressDialog = null;
        progressDialog = ProgressDialog.show(this, "", getText(R.string.tips_deleting));
        System.out.println("ProgressDialog.show");
    }

    private void downloadIfStorageReady() {
        // The download needs mounted external storage; otherwise only a toast is shown and nothing
        // is sent to the device.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The stream is requested before the dialog opens; progress then arrives as command 8
            // responses.
            dev.startAV(3, camIndex, selectedItem.time, true);
            startDownload();
        } else {
            Toast.makeText(ActivityEventList.this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
        }
    }

    private synchronized void cancelDownload() {
        // Synchronized on the activity like dismissProgress and updateSpeed's block, so the dialog
        // isn't cleared during a speed update; the timer is stopped only when a dialog was open.
        ActivityMain.liveViewMode = 1;
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
            refreshTimer.stopTimer();
        }
    }

    private synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void closeAndFinish() {
        // With a null device nothing happens, not even finish.
        if (dev != null) {
            dev.unregAVListener(this);
            dev.unregRecvIOCtrlListener(this);
            this.finish();
        }
    }

    private void showSearchDialog() {
        // Each opening resets both calendars to the last hour, so an earlier range isn't kept,
        // while camIndex keeps the previous camera choice.
        View parent = View.inflate(this, R.layout.event_search, null);
        dialog = new MessageDialog(this);
        dialog.setTitle(getResources().getString(R.string.dialog_event_filter));
        dialog.setView(parent);
        dialog.setCancelable(false);
        dialog.setNegativeButton(getText(R.string.btn_cancel), null);
        dialog.setPositiveButton(getText(R.string.btn_ok), new OnClickListener() {
            public void onClick(View v) {
                // A start later than the stop is rejected with a toast and no query is sent.
                if (startCal.getTimeInMillis() > endCal.getTimeInMillis()) {
                    Toast.makeText(ActivityEventList.this,
                            getText(R.string.tips_start_time_must_occur_earlier_than_stop_time).toString(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                filterText.setText(dateFormat.format(startCal.getTime())
                        + " " + timeFormat.format(startCal.getTime()) + "~" + dateFormat.format(endCal.getTime()) + " "
                        + timeFormat.format(endCal.getTime()));

                // The range text above is formatted in local time before the calendars switch to
                // GMT for the query values.
                startCal.setTimeZone(TimeZone.getTimeZone("gmt"));
                endCal.setTimeZone(TimeZone.getTimeZone("gmt"));
                queryEvents(startCal.getTimeInMillis(), endCal.getTimeInMillis(), 0, camIndex);
            }
        });

        cameraSpinner = (Spinner) parent.findViewById(R.id.spinner_cam_index);
        startDateBtn = (Button) parent.findViewById(R.id.btn_event_startdate);
        startTimeBtn = (Button) parent.findViewById(R.id.btn_event_starttime);
        endDateBtn = (Button) parent.findViewById(R.id.btn_event_enddate);
        endTimeBtn = (Button) parent.findViewById(R.id.btn_event_endtime);

        startDateBtn.setOnClickListener(startDateListener);
        startTimeBtn.setOnClickListener(startTimeListener);
        endDateBtn.setOnClickListener(endDateListener);
        endTimeBtn.setOnClickListener(endTimeListener);

        startCal = Calendar.getInstance(TimeZone.getDefault());
        endCal = Calendar.getInstance(TimeZone.getDefault());
        // Default range: from one hour ago until now, in the device's default zone.
        startCal.add(Calendar.HOUR, -1);
        startDateBtn.setText(dateFormat.format(startCal.getTime()));
        startTimeBtn.setText(timeFormat.format(startCal.getTime()));
        endDateBtn.setText(dateFormat.format(endCal.getTime()));
        endTimeBtn.setText(timeFormat.format(endCal.getTime()));

        //依機型顯示或隱藏下拉式選單
        if (dev.getParam().getModel() == 2 || dev.getParam().isCameraHub()) {
            // The channel spinner is shown only for model 2 or a camera hub; other devices keep
            // the current camIndex.
            cameraSpinner.setVisibility(View.VISIBLE);
        } else {
            cameraSpinner.setVisibility(View.GONE);
        }

        //下拉式選單監聽
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                // The spinner position is used directly as the channel index for queries and
                // playback.
                camIndex = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Entries come from the device's channel list with the localized prefix; setSelection
        // below restores the previous choice.
        String[] channelList = helper.parseCameraChannelList(getText(R.string.camera_channel_prefix_name).toString(), dev.getParam().getCameraChannelList());

        ArrayAdapter<String> arraydapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channelList);
        arraydapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraSpinner.setAdapter(arraydapter);
        cameraSpinner.setSelection(camIndex);
        dialog.show();
    }

    //使用行動網路下載前的提示
    private void showMobileWarning() {
        // Shown before a download over mobile data; OK goes on to the storage check and download,
        // and Cancel only closes the dialog.
        View parent = View.inflate(this, R.layout.check_box, null);
        dialog = new MessageDialog(this);
        dialog.setView(parent);
        dialog.setCancelable(false);

        TextView alertMsg = (TextView) parent.findViewById(R.id.textView_alert_msg);
        CheckBox dontShowAgain = (CheckBox) parent.findViewById(R.id.checkBox_dontShowAgain);
        dontShowAgain.setText(R.string.tips_dont_show_again);
        alertMsg.setText(R.string.tips_mobile_download);

        dontShowAgain.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, even if the user then cancels, so the downloadListener
                // check sees the choice next time.
                SharedPreferences sharedPreferences = getSharedPreferences("tips",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("mobile_download", isChecked);
                editor.commit();
            }
        });

        //Ok to download
        dialog.setPositiveButton(getResources().getString(R.string.btn_ok),
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        downloadIfStorageReady();
                    }
                });

        //cancel
        dialog.setNegativeButton(getResources().getString(R.string.btn_cancel),
                null);

        dialog.show();
    }

    //取得目前網路類型名稱
    private String getNetworkTypeName() {
        // Stays null when there is no active network; the caller compares the name with mobile.
        String typeName = null;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            typeName = info.getTypeName();

        }

        return typeName;
    }


    private void queryEvents(long start, long stop, int eventType, int camIndex) {
        // 目前イベントを取得
        if (dev != null) {
            // Remembered for delete-all.
            queryStart = start;
            queryEnd = stop;

            // A new query always starts from an empty list, and responses append to it.
            events.clear();

            // The footer is added only if none is attached and stays until the next handler
            // message; setAdapter then rebinds the list.
            if (eventList.getFooterViewsCount() == 0) {
                eventList.addFooterView(footerView);
            }
            eventList.setAdapter(listAdapter);

            // システムが正常に接続されているかを確認します。
            if (dev.getConnInfo() >= 5001 &&
                    dev.getConnInfo() < 5009) {
                // For connection codes 5001 to 5008 no request is sent; a 5005 message is posted
                // instead, which shows the offline toast and removes the footer. A code of 5009 or
                // more sends the request as type 10.
                Message msg = handler.obtainMessage();
                msg.what = 5005;
                msg.obj = dev;
                handler.sendMessage(msg);
            } else {
                byte[] data = Ex_IOCTRLListEventReq.parseConent(
                        camIndex, start, stop, (byte) 0, (byte) eventType);
                dev.sendIOCtrl_outer(10, data, 24);
            }
        }
    }

    private boolean hasLocalFile(long eventTime) {
        // A local copy counts only if the helper's file exists; the result decides row styling,
        // the click action, share and download.
        return helper.getVideoFile(eventTime).exists();
    }

    /**
     * time is in milliseconds; selected is set by the checkboxes and select-all and cleared when
     * select mode ends.
     */
    public class EventItem {
        private int cameraIndex = 0;
        private int eventType = 0;
        private long time = 0;
        private int status = 0;
        private boolean selected = false;

        public EventItem(int index, int eventType, long time, int status) {
            this.cameraIndex = index;
            this.eventType = eventType;
            this.time = time;
            this.status = status;
            this.selected = false;
        }
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        public TextView eventText;
        public TextView timeText;
        public CheckBox checkBox;
        public View shareBtn;
        public View downloadBtn;
        public ImageView channelImage;

    }

    /**
     * true shows confirm, cancel and select-all and hides delete; false also clears every
     * selection and selectAll.
     */
    private void updateSelectMode(boolean btn) {
        if (btn) {
            //selection status
            deleteBtn.setVisibility(View.GONE);
            searchBtn.setVisibility(View.VISIBLE);
            confirmBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
            selectAllBtn.setVisibility(View.VISIBLE);

        } else {
            //Normal status
            selectAll = false;
            for (EventItem item : events) {
                item.selected = false;
            }

            barLayout.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
            searchBtn.setVisibility(View.VISIBLE);
            confirmBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            selectAllBtn.setVisibility(View.GONE);
        }
        // Rows rebind so the checkboxes appear or hide with the mode.
        listAdapter.notifyDataSetChanged();
    }

    public class EventListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public EventListAdapter(Context c) {
            this.inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return events.size();
        }

        public Object getItem(int position) {
            return events.get(position);
        }

        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are disabled while the list is empty.
            if (events.size() == 0)
                return false;
            else
                return super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            EventItem item = (EventItem) getItem(position);
            if (row == null) {
                row = inflater.inflate(R.layout.event_list, null);
                holder = new ViewHolder();
                holder.eventText = (TextView) row.findViewById(R.id.event);
                holder.channelImage = (ImageView) row.findViewById(R.id.iv_channel);
                holder.timeText = (TextView) row.findViewById(com.lorsatec.sdk.R.id.time);
                holder.checkBox = (CheckBox) row.findViewById(R.id.check_del);
                holder.checkBox.setOnClickListener(checkListener);

                holder.downloadBtn = row.findViewById(R.id.eventDownload);
                holder.shareBtn = row.findViewById(R.id.eventShare);
                holder.downloadBtn.setOnClickListener(downloadListener);
                holder.shareBtn.setOnClickListener(shareListener);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // Rows are recycled, so the position tags are set again on every bind; the listeners
            // read them to find their event.
            holder.shareBtn.setTag(Integer.valueOf(position));
            holder.downloadBtn.setTag(Integer.valueOf(position));
            holder.checkBox.setTag(Integer.valueOf(position));
            holder.checkBox.setChecked(item.selected);

            StringBuffer sb = new StringBuffer();
            // Models 1 and 2 add a 1-based channel prefix: cameraIndex 0 shows as camera 1.
            if (dev != null && (dev.getParam().getModel() == 2 || dev.getParam().getModel() == 1)) {
                sb.append("camera ").append(item.cameraIndex + 1).append(", ");
            }
            sb.append(DateFormat.getLocalTime(item.time));

            holder.eventText.setText(eventTypeName(ActivityEventList.this, item.eventType));
            holder.timeText.setText(sb.toString());
            //依狀態設定事件文字顏色
            if (item.status == 0) {
                // Status 0 is shown in black and any other status in gray; the typeface is normal
                // either way.
                holder.eventText.setTypeface(null, Typeface.NORMAL);
                holder.eventText.setTextColor(Color.BLACK);
            } else {
                holder.eventText.setTypeface(null, Typeface.NORMAL);
                holder.eventText.setTextColor(0xFF999999);
            }

            // Select mode hides download and share. Outside it, a saved file gets a bold time and
            // a share button if the resource allows it; otherwise download shows when the device
            // supports file download.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.downloadBtn.setVisibility(View.INVISIBLE);
                holder.shareBtn.setVisibility(View.INVISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                if (hasLocalFile(item.time)) {
                    holder.timeText.setTypeface(null, Typeface.BOLD);
                    holder.timeText.setTextColor(getResources().getColor(R.color.event_list_downloaded));
                    holder.shareBtn.setVisibility(getResources().getBoolean(R.bool.support_share_playback_video) ? View.VISIBLE : View.GONE);
                    holder.downloadBtn.setVisibility(View.GONE);
                } else {
                    holder.timeText.setTypeface(null, Typeface.NORMAL);
                    holder.timeText.setTextColor(getResources().getColor(R.color.event_list_normal));
                    holder.shareBtn.setVisibility(View.GONE);
                    holder.downloadBtn.setVisibility(dev.getParam().isSupportDownloadVideoFile() ? View.VISIBLE : View.GONE);
                }
            }
            //如果是 camera hub 就顯示頻道的圖
            if(dev.getParam().isCameraHub()){
                // Channel 0 uses one icon and every other channel the second.
                holder.channelImage.setImageResource((item.cameraIndex == 0) ? R.drawable.app_switch : R.drawable.app_switch_2);
                holder.channelImage.setVisibility(View.VISIBLE);
            }else{
                holder.channelImage.setVisibility(View.GONE);
            }
            return row;
        }

        /**
         * Type codes 0 to 5 map to labels; any other code gives an empty string.
         */
        private String eventTypeName(Context c, int index) {
            String s = "";
            switch (index) {
                case 0:
                    s = c.getString(R.string.evttype_all);
                    break;
                case 1:
                    s = c.getString(R.string.evttype_motion_detection);
                    break;
                case 2:
                    s = c.getString(R.string.evttype_io_alarm);
                    break;
                case 3:
                    s = c.getString(R.string.evttype_video_lost);
                    break;
                case 4:
                    s = c.getString(R.string.evttype_video_resume);
                    break;
                case 5:
                    s = c.getString(R.string.evttype_sd_fault);
                    break;
            }
            return s;
        }

        private OnClickListener checkListener = new OnClickListener() {
            public void onClick(View v) {
                // The tag is the position set in getView.
                int i = (Integer) v.getTag();

                if (i < 0)
                    return;

                CheckBox cb = (CheckBox) v;
                EventItem item = events.get(i);
                item.selected = cb.isChecked();

                // Unchecking any box ends select-all, so confirming deletes item by item.
                if (!cb.isChecked()) {
                    selectAll = false;
                }
            }
        };

        private OnClickListener shareListener = new OnClickListener() {
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                Log.d(tag, "shareOnClickListener onClick: index = " + index);
                selectedItem = events.get(index);

                // Share does nothing without a local copy; getView shows the button only when one
                // existed at bind time.
                if (hasLocalFile(selectedItem.time)) {
                    Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
                    shareVideoIntent.setType("video/mp4");
                    shareVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    File f = helper.getVideoFile(selectedItem.time);

                    // Same Uri choice as the item click: FileProvider from Android N on, a file
                    // Uri before.
                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            FileProvider.getUriForFile(ActivityEventList.this,
                                    "com.luda.farmcam.fileprovider", f)
                            : Uri.fromFile(f);

                    shareVideoIntent.putExtra(Intent.EXTRA_STREAM,
                            uri
                    );
                    startActivity(Intent.createChooser(shareVideoIntent, getText(R.string.share_video_by)));
                }
            }
        };

        private OnClickListener downloadListener = new OnClickListener() {
            public void onClick(View v) {
                int index = (Integer) v.getTag();

                if (index < 0)
                    return;

                selectedItem = events.get(index);

                // An event that is already saved only gets a toast, and no download starts.
                if (hasLocalFile(selectedItem.time)) {
                    Toast.makeText(ActivityEventList.this, getText(R.string.file_exists_already).toString(),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("tips", Activity.MODE_PRIVATE);
                    // getNetworkTypeName returns null without an active network, and
                    // equalsIgnoreCase treats that as no match. The warning is skipped only while
                    // the stored don't-show-again value is true.
                    if ("mobile".equalsIgnoreCase(getNetworkTypeName()) && !sharedPreferences.getBoolean("mobile_download", false)) {
                        showMobileWarning();
                    } else {
                        downloadIfStorageReady();
                    }
                }
            }
        };
    }
}
