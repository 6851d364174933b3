/*
 * Plays back a recorded clip from a P2P camera chosen by its position in ActivityMain.deviceList,
 * and shows connection status, resolution, viewer count and frame rate around the picture.
 * onCreate reads the intent extras, picks the device and builds the views. onResume registers this
 * activity as the device's AV and IO-control listener, starts AV at the requested playback time
 * and starts a one-second refresh timer. Device callbacks and timer ticks are all turned into
 * messages on messageHandler, whose handleMessage updates the views and reacts to playback-control
 * replies and to the end of the clip. stopPlayback undoes onResume's setup once per resume,
 * guarded by the stopped flag that onResume clears again.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.sdk.general.DateFormat;
import com.lorsatec.sdk.general.DisplayInformation;
import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;

import java.util.Locale;

/**
 * Acts as the device's AV listener, its IO-control listener and the refresh timer's callback, so
 * every asynchronous input of the screen arrives through the overridden methods below.
 */
public class ActivityPlayBack extends Activity implements IAVListener, IRecvIOCtrlListener, TimerRefresh.IUpdate {

	CountDownTimer fallbackTimer = null;
	CountDownTimer secondaryTimer = null;

	/**
	 * View mode passed by the caller. It is copied into ActivityMain.liveViewMode in onResume, and
	 * only mode 2 enables the pause button, the per-second playback-time ticks and the sound
	 * button.
	 */
	private int liveViewType = 1;
	/**
	 * Camera channel on the device, narrowed to a byte when passed to startAV.
	 */
	private int camIndex = 0;

	/**
	 * Counts refresh-timer ticks so that the frame rate and the screen-lock check run on every
	 * second tick only.
	 */
	private int tickCount = 0;

	// 显示布局
	private LinearLayout viewAreaLayout = null;    		// 图像显示区域
	private LinearLayout offlineLayout = null;

	private RelativeLayout viewParent = null;	// 与viewAreaLayout共同控制图像显示范围

	private TouchedView playBackView = null;

	private int deviceIndex = -1;		// Device List传入的ListIndex
	private P2PDev device = null;					// 当前设备

	private LinearLayout titleLayout;
	private LinearLayout cameraInfoLayout;
	private LinearLayout functionsLayout;

	private TextView titleText;
	private TextView cameraNameText = null;
	private TextView connectStatusText = null;
	private TextView resolutionText = null;
	private TextView sessionInfoText = null;
	private ProgressDialog loadingDialog;

	private ImageButton pauseButton = null;
	private ImageButton soundButton = null;
	private ImageButton backButton = null;
	/**
	 * Whether the clip is believed to be running. The pause button toggles it; end-of-clip and
	 * error replies clear it, which also stops the playbackTime ticks in onTimerUpdate.
	 */
	private boolean playing = true;
	/**
	 * Mirrors the sound setting last sent to the device. onResume forces it on, so sound starts
	 * enabled after every resume.
	 */
	private boolean soundOn = false;


	/**
	 * Connection kind reported with the online-count event (arg2). refreshStatus reads 0 as direct
	 * and 1 as relay; any other value leaves the network text empty.
	 */
	private int connectMode = -1;
	/**
	 * Viewer count reported with the online-count event (arg1), shown as N= in the session line.
	 */
	private int onlineNum = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Frames received since the last rate computation. countFrame and updateFps both touch it
	 * while holding this activity's monitor.
	 */
	private int frameCount = 0;
	/**
	 * Text shown for the frame rate. It holds a number such as "25.00" after updateFps, but
	 * refreshStatus overwrites it with a quality word when fpsMode is off.
	 */
	private String fpsText = "0.00";
	/**
	 * Playback position in milliseconds, taken from the intent and passed to startAV. The 6001
	 * message advances it by 1000 for each second the clip plays.
	 */
	private long playbackTime = 0L;
	/**
	 * Set once the end-of-clip message arrives. It is volatile so that the write made in the
	 * handler is seen by onTimerUpdate whatever thread calls it.
	 */
	private volatile boolean playbackEnded = false;

	// 动态刷新帧率
	protected TimerRefresh refreshTimer = new TimerRefresh(this);

	// 更换帧率模式
	public long clickCount = 0;
	/**
	 * Numeric frame rate parsed from fpsText by updateFps. refreshStatus uses it to choose between
	 * the connecting text and the playing text.
	 */
	public float fps = 0;

	/**
	 * True after stopPlayback has run. It makes later calls no-ops, and onResume uses it to
	 * re-attach the camera that stopPlayback detached.
	 */
	public boolean stopped = false;

	/**
	 * Screen edge lengths measured once in onCreate, independent of the current orientation, so
	 * that updateLayout can size the picture for either orientation.
	 */
	private int longSide = 0;
	private int shortSide = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onConfigurationChanged",
				"ActivityPlayBack");
		// Both orientations get the same relayout; any other orientation value is ignored.
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				updateLayout();
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				updateLayout();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//---保持屏幕常亮
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE,"onCreate", "ActivityPlayBack");
		// Lifts every StrictMode thread check, so blocking calls made from the UI thread are not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Shows an indeterminate loading dialog, and the timer below closes it after one second
		// whatever the connection state; onPause also closes it if it is still showing.
		loadingDialog = ProgressDialog.show(this,
				getString(R.string.btn_load), getString(R.string.btn_load) + "...", true);
		new CountDownTimer(1000, 100) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				if (loadingDialog != null && loadingDialog.isShowing()) {loadingDialog.dismiss();}
			}
		}.start();

		// 获取上一个Activity传入的参数
		Intent intent = this.getIntent();
		// The defaults are used when an extra is missing: index -1 leaves device null, so the
		// views are built but onResume returns before starting AV.
		this.deviceIndex = intent.getIntExtra("index", -1);
		this.liveViewType = intent.getIntExtra("LiveViewType", 1);
		this.camIndex = intent.getIntExtra("CamIndex", 0);
		this.playbackTime = intent.getLongExtra("PlaybackTime", 0L);

		// 设备列表为空时返回主界面
		if (ActivityMain.deviceList.size() == 0) {
			Intent intent2 = new Intent();
			intent2.setClass(this, ActivityMain.class);
			startActivity(intent2);
			return;
		}

		DateFormat.getLocalTime(playbackTime);

		// 确保根据Index得到的值与Device List中是同一组对象
		if (this.deviceIndex >= 0) {
			this.device = ActivityMain.deviceList.get(this.deviceIndex);
		}

		// 记录屏幕长边与短边,用于横竖屏时调整图像显示区域
		boolean isPortrait = DisplayInformation.isPortrait(this);
		DisplayMetrics dm = DisplayInformation.geDisplayMetrics(this);
		// For example, a 1080x1920 screen gives longSide 1920 and shortSide 1080 in either
		// orientation.
		this.longSide = isPortrait ? dm.heightPixels : dm.widthPixels;
		this.shortSide = isPortrait ? dm.widthPixels : dm.heightPixels;

		initViews(this.liveViewType);
		// This runs after initViews, so it overrides the visibility that updateLayout chose for
		// the sound button.
		if (this.device != null && !this.device.isAudioSupported()){soundButton.setVisibility(View.INVISIBLE);}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE,"onDestory", "ActivityPlayBack");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Playback is stopped before finish so that the listeners are removed while the activity
		// still exists. The key is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopPlayback();
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE,"onPause", "ActivityPlayBack");
		// onPause always stops playback, so leaving the screen in any way ends the AV session, and
		// onResume starts a new one.
		dismissLoadingDialog();
		stopPlayback();
	}

	@Override
	public void onRecvIOCtrlData(int infoType, Object obj, byte[] data) {
		// 通过Handler，将消息交由UI线程处理
		Message msg = messageHandler.obtainMessage();
		// The IO-control type becomes msg.what, and the raw reply bytes travel in the bundle under
		// "data", where the handler's case 8 reads them.
		msg.what = infoType;
		msg.obj = obj;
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
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE,"onResume", "ActivityPlayBack");
		// With no device, the view fields may never have been set, so nothing below may run.
		if(device == null){return;}
		// stopPlayback detached the view, so it is attached again only when resuming after a stop.
		// On first start the attach comes from updateLayout.
		if (stopped && playBackView != null) {playBackView.attachCamera(device, 0);}
		stopped = false;
		frameCount = 0;
		// The device's pause and end flags are cleared before AV starts, so a resumed session does
		// not inherit a stopped or ended state.
		device.setPlaybackPause(false);
		device.setPlaybackEnd(false);
		device.setEnterLiveView(true);
		ActivityMain.liveViewMode = this.liveViewType;
		device.regAVListener(this);
		device.regRecvIOCtrlListener(this);
		// The session starts at playbackTime, which the 6001 ticks have advanced. A resume
		// therefore continues near the last shown position instead of at the original start.
		device.startAV(ActivityMain.liveViewMode, (byte) camIndex, this.playbackTime, true);
		// Restarts the tick cycle so that the first rate computation covers two full seconds of
		// frames.
		tickCount = 0;
		refreshTimer.startTimer(1000);
		soundOn = true;
		device.setSound(soundOn);
		soundButton.setImageResource(R.drawable.btn_selor_sound_on);
	}

	@Override
	public void onTimerUpdate() {
		tickCount++;

		// With the timer at 1000 ms this branch runs every two seconds, so updateFps(2) divides
		// two seconds' worth of frames by 2.
		if (tickCount % 2 == 0) {
			tickCount = 0;
			this.updateFps(2);

			// 当检测到屏幕锁定,发送通知停止录像播放
			if (isScreenLocked(this)) {
				Message msg = messageHandler.obtainMessage();
				// 6000 is a code used only inside this class, and the handler answers it by
				// stopping playback and finishing the activity.
				msg.what = 6000;
				msg.obj = this.device;
				messageHandler.sendMessage(msg);
			}
		}

		// PlayBack更新定时与帧率、码率更新定时分开
		if (ActivityMain.liveViewMode == 2) {
			if (!playbackEnded && playing) {
				Message msg = messageHandler.obtainMessage();
				msg.what = 6001;
				msg.obj = this.device;
				messageHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void updateAVInfo(int event_type, Object obj, int arg1, int arg2) {
		// 通过Handler，将消息交由UI线程处理
		Message msg = messageHandler.obtainMessage();
		msg.what = event_type;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void updateAVInfo2(int type, Object videoData, int nVideoPts, int nPlayedTime) {
		// 通过Handler，将消息交由UI线程处理
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.arg1 = nVideoPts;
		msg.arg2 = nPlayedTime;
		msg.obj = videoData;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void updateVFrame(Bitmap frameBitmap, Object timeStamp) {
		// Only frames are counted here; the bitmap itself is not used by this activity.
		this.countFrame();
	}

	// 根据横竖屏更新图像显示 图像比例调整 控制栏布局调整
	private void updateLayout() {
		// Portrait keeps the title, info and function bars and fits the picture to the screen
		// width. Landscape hides the bars and fills the whole screen.
		if (DisplayInformation.isPortrait(this)) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			this.titleLayout.setVisibility(View.VISIBLE);
			this.cameraInfoLayout.setVisibility(View.VISIBLE);
			this.functionsLayout.setVisibility(View.VISIBLE);

			viewParent.setBackgroundColor(Color.WHITE);
			ViewGroup.LayoutParams lp = viewAreaLayout.getLayoutParams();
			lp.width = this.shortSide;

			if (this.device != null && this.device.getParam().isSupportWideScreen()) {
				// Integer arithmetic: with shortSide 1080 this gives 1080*9/16 = 607 for wide
				// screens, and 1080*3/4 = 810 for the 4:3 case below.
				lp.height = this.shortSide * 9 / 16;			// 16:9
			} else {
				lp.height = this.shortSide * 3 / 4;			// 4:3
			}

			viewAreaLayout.setLayoutParams(lp);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			this.titleLayout.setVisibility(View.GONE);
			this.cameraInfoLayout.setVisibility(View.GONE);
			this.functionsLayout.setVisibility(View.GONE);

			viewParent.setBackgroundColor(Color.BLACK);
			ViewGroup.LayoutParams lp = viewAreaLayout.getLayoutParams();
			// In landscape the picture takes the full screen, for example 1920x1080, without
			// keeping the video's aspect ratio.
			lp.width = this.longSide;
			lp.height = this.shortSide;
			viewAreaLayout.setLayoutParams(lp);
		}

		String _title = String.format("%s(%s)",
				this.getText(R.string.app_name).toString(),
				this.getText(R.string.liveview_type_playback).toString());
		this.titleText.setText(_title);

		// The button starts hidden, and is shown again below only for mode 2 with a device that
		// reports audio support.
		soundButton.setVisibility(View.INVISIBLE);

		if (this.device != null) {
			this.cameraNameText.setText(device.getCam_name());

			if (this.liveViewType == 2) {
				if (!this.device.isAudioSupported()) {
					soundButton.setVisibility(View.INVISIBLE);
				} else {
					soundButton.setVisibility(View.VISIBLE);
				}
			}

			// Status codes below 5009 are shown through getConnectInfoText, which returns an empty
			// string for codes it does not list.
			if (this.device.getConnInfo() < 5009) {
				this.connectStatusText.setText(getConnectInfoText(this, this.device.getConnInfo()));
			} else {
				this.device.isNewFirmware();
			}

			// Resolution and session text start as unknown until the resolution and online-count
			// events arrive.
			this.resolutionText.setText(getText(R.string.Unknown).toString());
			String _strTxt = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
			this.sessionInfoText.setText(_strTxt);

			this.device.regRecvIOCtrlListener(this);
			this.device.regAVListener(this);

			// The attach runs on a new thread, so it may finish after this method returns;
			// updateLayout runs again on every orientation change.
			new Thread(new Runnable() {
				public void run() {
					playBackView.attachCamera(device, 0);
				}
			}).start();
		}
	}

	// playbackView暂停 停止播放音频 关闭录像播放(程序退出)
	private void stopPlayback() {
		Runnable run = new Runnable() {
			public void run() {
				// 只执行一次
				if (stopped) {
					return;
				}
				stopped = true;

				// Each step checks for null because this can run from onPause when onCreate
				// returned before building the views or picking a device.
				if (fallbackTimer != null) {fallbackTimer.cancel();}
				if (secondaryTimer != null) {secondaryTimer.cancel();}
				if (playBackView != null) {playBackView.detachCamera();}
				if(device == null){return;}

				// 需要先移除,再将SDK所需变量改为false
				if (device != null) {
					device.unregRecvIOCtrlListener(ActivityPlayBack.this);
					device.unregAVListener(ActivityPlayBack.this);
					// refreshTimer is stopped before stopAV, so it stops even if stopAV throws.
					refreshTimer.stopTimer();
					try {
						device.stopAV();
					} catch (Exception ex) {
						Log.e("LiveView", "Fail to stop AV while Back To Device List");
					}
				}

				// The device's live-view flag is cleared last, after the listeners are gone and AV
				// has stopped.
				if (device != null) {device.setEnterLiveView(false);}
			}
		};
		// Runs on the caller's thread, so the listeners are removed and AV is stopped before
		// finish() or onResume can run.
		run.run();
	}

	// 隐藏关闭加载界面
	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	// 同步计算视频帧率
	public synchronized void countFrame() {
		// Called from updateVFrame. Because the method is synchronized, the increment cannot
		// interleave with updateFps reading and clearing the count.
		frameCount++;
		return;
	}

	// 判断手机屏幕是否锁定
	public static final boolean isScreenLocked(Context c) {
		android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c
				.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard is showing; onTimerUpdate uses it every two seconds to end
		// playback on a locked screen.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	// compute the formatted fps over the given interval
	public void updateFps(long interval) {
		long _frameCount = 0;
		// A zero or negative interval would divide by zero or give a negative rate, so such a call
		// changes nothing.
		if (interval <= 0)
			return;
		synchronized (this) {
			// Frames per second in hundredths, as formatFps reads it. With interval 2 and 50 frames
			// counted, 50 * 100 / 2 = 2500, shown as "25.00". Reading and clearing happen under one
			// lock, so frames counted by countFrame meanwhile are not lost.
			_frameCount = this.frameCount * 100 / interval;
			this.frameCount = 0;
		}
		this.fpsText = this.formatFps(_frameCount);
		// Parsing works because formatFps always returns digits with one decimal point, for
		// example "0.50" becomes 0.5f.
		this.fps = Float.valueOf(fpsText);
		return;
	}

	// 设定Views变量初始化
	private void initViews(int liveViewType) {
		// Layout inflation, view lookups and click wiring all come before updateLayout, which
		// needs every one of these fields to be set.
		this.setContentView(R.layout.playback);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.viewParent = (RelativeLayout) findViewById(R.id.relaoutViewParent);
		this.viewAreaLayout = (LinearLayout) findViewById(R.id.linoutViewArea);
		this.offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
		this.functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
		this.cameraNameText = (TextView) findViewById(R.id.txvCameraName);
		this.connectStatusText = (TextView) findViewById(R.id.txvConnectStatus);
		this.resolutionText = (TextView) findViewById(R.id.txvReso);
		this.sessionInfoText = (TextView) findViewById(R.id.txvSessionInfo);
		this.soundButton = (ImageButton) findViewById(R.id.btnSound);
		this.playBackView = (TouchedView) findViewById(R.id.tochvPlayBackView);

		this.backButton = (ImageButton) findViewById(R.id.btnBack);
		this.pauseButton = (ImageButton) findViewById(R.id.btnPause);
		this.titleLayout = (LinearLayout) findViewById(R.id.linoutTitle);
		this.titleText = (TextView) findViewById(R.id.tvTitle);
		this.cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);


		this.soundButton.setOnClickListener(soundClickListener);
		this.backButton.setOnClickListener(backClickListener);
		this.pauseButton.setOnClickListener(pauseClickListener);
		this.cameraInfoLayout.setOnClickListener(cameraInfoClickListener);

		this.updateLayout();
	}

	// get the formatted info of fps
	protected String formatFps(long fps) {
		// Treats the value as hundredths and places the point two digits from the right: 2500
		// gives "25.00", 50 gives "0.50", and 5 or 0 give "0.05" or "0.00".
		StringBuffer fpsStr = new StringBuffer(Long.toString(fps));
		int fpsLen = fpsStr.length();

		if (fpsLen > 2) {
			fpsStr.insert(fpsLen - 2, '.');
		} else if (fpsLen == 2) {
			fpsStr.insert(0, "0.");
		} else {
			fpsStr.insert(0, "0.0");
		}

		return fpsStr.toString();
	}

	// 暂停/继续录像播放
	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkLiveViewMode:
			{
				// Only mode 2 has a pause control; in any other mode the click changes nothing.
				if (ActivityMain.liveViewMode != 2) {
					break checkLiveViewMode;
				}

				// The flag flips first and then decides which command to send: on resume the
				// device is unpaused and sent command 2, on pause it is paused and sent command 1,
				// and the button icon changes to match.
				playing = !playing;

				if (playing) {
					if (device != null) {
						// 继续播放
						device.setPlaybackPause(false);
						device.sendIOCtrl_playback(2);
						pauseButton.setImageResource(R.drawable.btn_selor_playback_pause);
					}
				} else {
					if (device != null) {
						// 暂停播放
						device.setPlaybackPause(true);
						device.sendIOCtrl_playback(1);
						pauseButton.setImageResource(R.drawable.btn_selor_playback_play);
					}
				}
			}
		}
	};

	// 切换声音开关
	private View.OnClickListener soundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (device == null) {
				return;
			}
			checkAudioSupported:
			{
				// The flag flips even though the sound button can be disabled by refreshStatus or
				// by error replies. The device's sound setting and its audio stream are switched
				// together.
				soundOn = !soundOn;
				if (device != null) {device.setSound(soundOn);}

				if (soundOn) {
					soundButton.setImageResource(R.drawable.btn_selor_sound_on);
					if (device != null) {device.startAudio();}
				} else {
					soundButton.setImageResource(R.drawable.btn_selor_sound_off);
					if (device != null) {device.stopAudio();}
				}
			}
		}
	};

	// 按下返回键
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopPlayback();
			finish();
		}
	};

	// 连续点击10次切换帧率显示模式
	private View.OnClickListener cameraInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The count is never cleared by a pause between taps, so any ten taps switch between
			// the numeric frame rate and the quality word in refreshStatus.
			clickCount++;
			if (clickCount == 10) {
				clickCount = 0;
				AppConfig.fpsMode = !AppConfig.fpsMode;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only IO-control messages carry a bundle with "data"; for the others the data stays
			// null.
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {data = bundle.getByteArray("data");}
			// The cases are connection events, AV events, the IO-control reply type 8, and the
			// codes 6000 and 6001 that onTimerUpdate posts. Other codes reach only the call to
			// super.
			switch (msg.what) {

				// 无网络
				case 5002:{
					DebugName.Debug(DebugName.CONNECT_INFO,"handleMessage", "ActivityPlayBack", "NO_NETWORK");
					if (connectStatusText != null) {
						connectStatusText.setText(getText(R.string.tips_no_network));
					}
					refreshStatus();
					break;
				}

				// 已连接
				case 5009:{
					DebugName.Debug(DebugName.CONNECT_INFO,"handleMessage", "ActivityPlayBack","CONNECTED");
					break;
				}

				// 连接失败
				case 5005:{
					DebugName.Debug(DebugName.CONNECT_INFO,"handleMessage", "ActivityPlayBack","CONNECT_FAIL");
					if (connectStatusText != null) {
						connectStatusText.setText(getText(R.string.info_connect_fail));
					}
					refreshStatus();
					break;
				}

				// 会话关闭
				case 5006:{
					DebugName.Debug(DebugName.CONNECT_INFO,"handleMessage", "ActivityPlayBack","SESSION_CLOSED");
					P2PDev dev = (P2PDev) msg.obj;
					if (connectStatusText != null) {
						connectStatusText.setText(getText(R.string.info_session_closed));
						resolutionText.setText(getText(R.string.Unknown).toString());
						String _strTxt = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
						sessionInfoText.setText(_strTxt);
						refreshStatus();
					}
					break;
				}

				// 显示离线布局
				case 5213:{
					// Once shown, the offline layout is not hidden again by any code in this
					// class.
					offlineLayout.setVisibility(View.VISIBLE);
					refreshStatus();
					break;
				}

				// 录像播放结束
				case 5211: {
					// This stops the 6001 ticks even when mode 1 skips the rest of this case.
					playbackEnded = true;
					checkLiveViewMode:
					{
						if (ActivityMain.liveViewMode == 1) {
							break checkLiveViewMode;
						}

						String _pending = "";
						// Only devices where isNewFirmware is false get the formatted playback
						// time added to the status text; for others the text ends with an empty
						// field.
						if (!device.isNewFirmware()) {
							_pending = DateFormat.getLocalTime(playbackTime);
						}
						_pending = String.format("%s, %s", getText(R.string.playback_play_end), _pending);
						connectStatusText.setText(_pending);
						playing = false;
						Toast.makeText(ActivityPlayBack.this, ActivityPlayBack.this.getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
						// After the end message, playback is torn down and the activity closes
						// straight away, so the toast is the lasting notice to the user.
						stopPlayback();
						ActivityPlayBack.this.finish();
					}
				}
				break;

				// 在线人数与连接模式
				case 5111: {
					// The resolution text is refreshed here as well, in case the resolution event
					// arrived before the views could show it.
					onlineNum = msg.arg1;
					connectMode = msg.arg2;
					DebugName.Debug(DebugName.VIDEO_DISPLAY,"handleMessage", "ActivityPlayBack","AV_ONLINENUM onlineNum="+onlineNum + " mode="+ connectMode);

					if (videoWidth != 0 && videoHeight != 0) {
						String resoText = String.format(Locale.getDefault(),"%dX%d", videoWidth, videoHeight);
						if (resolutionText != null) {resolutionText.setText(resoText);}
					}
					refreshStatus();
					break;
				}

				// 视频分辨率
				case 5112: {
					// Width and height arrive in arg1 and arg2. A zero in either keeps the
					// previous resolution text.
					videoWidth = msg.arg1;
					videoHeight = msg.arg2;
					DebugName.Debug(DebugName.VIDEO_DISPLAY,"handleMessage", "ActivityPlayBack","AV_RESOLUTION nVWidth=" + videoWidth + " nVHeigh=" + videoHeight);

					if (videoWidth != 0 && videoHeight != 0) {
						String resoText = String.format(Locale.getDefault(),"%dX%d", videoWidth, videoHeight);
						if (resolutionText != null) {resolutionText.setText(resoText);}
					}
					break;
				}

				// 录像播放控制应答
				case 8: {
					// Replies shorter than 12 bytes are dropped before being parsed into
					// Ex_IOCTRLPlayRecordResp.
					if (data == null || data.length < 12) {
						break;
					}

					Ex_IOCTRLPlayRecordResp playbackResp = new Ex_IOCTRLPlayRecordResp(
							data, 0);
					// Commands 1 and 2 set the paused or playing status text. Command 4 only marks
					// the device's playback as ended. Commands 240, 241 and 255 stop playing and
					// disable both buttons with a message; other values change nothing.
					if (playbackResp.getCmd() == 1) {
						String _timeText = "";
						if (!device.isNewFirmware()) {
							_timeText = DateFormat.getLocalTime(playbackTime);
						}
						_timeText = String.format("%s, %s",
								getText(R.string.playback_paused), _timeText);
						connectStatusText.setText(_timeText);
					} else if (playbackResp.getCmd() == 2) {
						String _timeText = "";
						if (!device.isNewFirmware()) {
							_timeText = DateFormat.getLocalTime(playbackTime);
						}
						connectStatusText.setText(String.format("%s, %s", getText(R.string.playback_playing), _timeText));
					} else if (playbackResp.getCmd() == 4){
						if (device != null) {device.setPlaybackEnd(true);}
					} else if (playbackResp.getCmd() == 240){
						playing = false;
						if (pauseButton != null) {pauseButton.setEnabled(false);}
						if (soundButton != null) {soundButton.setEnabled(false);}
						connectStatusText.setText(ActivityPlayBack.this.getText(R.string.playback_void_file));
					} else if (playbackResp.getCmd() == 241){
						playing = false;
						if (pauseButton != null) {pauseButton.setEnabled(false);}
						if (soundButton != null) {soundButton.setEnabled(false);}
						connectStatusText.setText(ActivityPlayBack.this.getText(R.string.tips_connection_full));
						connectStatusText.setTextColor(Color.RED);	// 字体改为红色
						// Besides the red status text, a dialog is shown, and its OK button stops
						// playback without finishing the activity.
						MessageDialog dialog = new MessageDialog(ActivityPlayBack.this);
						dialog.setMessage(ActivityPlayBack.this.getText((R.string.tips_connection_full)));
						dialog.setPositiveButton(ActivityPlayBack.this.getText(R.string.btn_ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										stopPlayback();
									}
								});
						dialog.show();
					} else if (playbackResp.getCmd() == 255){
						playing = false;
						if (pauseButton != null) {pauseButton.setEnabled(false);}
						if (soundButton != null) {soundButton.setEnabled(false);}
						connectStatusText.setText(ActivityPlayBack.this.getText(R.string.playback_unknow_error));
					}
				}
				break;

				// 屏幕锁定时停止录像播放
				case 6000: {
					// Reached from the two-second screen-lock check; the screen closes and a later
					// return starts from ActivityMain's flow.
					stopPlayback();
					ActivityPlayBack.this.finish();
				}
				break;

				// 更新播放录像时间点
				case 6001: {
					// Adds one second per tick. When isNewFirmware is false the time is also
					// formatted, but nothing uses the result here.
					playbackTime += 1000;
					if (!device.isNewFirmware()) {
						DateFormat.getLocalTime(playbackTime);
					}
				}
				break;
			}
			// Every message, handled or not, is passed on to the base Handler after the switch.
			super.handleMessage(msg);
		}
	};

	// 刷新连接状态显示
	public void refreshStatus() {
		String netType = "";
		// The network label is built before the null check, so it is ready for both the failure
		// and the playing branches.
		if (connectMode == 0) {
			netType = this.getText(R.string.Direct_Connection).toString();
		} else if (connectMode == 1) {
			netType = this.getText(R.string.Relay_Connection).toString();
		}

		if(device == null){return;}
		// For these three failure codes the info is reset to unknown with zero frames and both
		// buttons are disabled. A later call with a healthy status enables them again.
		if (device.getConnInfo() == 5005
				|| device.getConnInfo() == 5006
				|| device.getConnInfo() == 5213) {
			this.resolutionText.setText(this.getText(R.string.Unknown).toString());
			String _strTxt = this.getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
			this.sessionInfoText.setText(_strTxt);
			this.pauseButton.setEnabled(false);
			this.soundButton.setEnabled(false);
			return;
		}

		// Uses the rate computed by the last one-second timer tick.
		{
			// 根据帧率显示播放状态
			if (this.fps >= 0.00f && this.fps <= 5f){
				this.connectStatusText.setText(R.string.info_connecting);
			} else if (this.fps > 5f && this.fps <= 15f){
				String _pending = DateFormat.getLocalTime(this.playbackTime);
				_pending = String.format("%s, %s", getText(R.string.playback_playing), _pending);
				this.connectStatusText.setText(_pending);
			} else if (this.fps > 15f) {
				String _pending = DateFormat.getLocalTime(this.playbackTime);
				_pending = String.format("%s, %s", getText(R.string.playback_playing), _pending);
				this.connectStatusText.setText(_pending);
			}

			if (AppConfig.fpsMode) {
				String _strTxt = String.format(Locale.getDefault(), "%s, N=%d, %sFPS", netType, this.onlineNum, fpsText);
				if (this.sessionInfoText != null) {this.sessionInfoText.setText(_strTxt);}
			} else {
				// Quality bands: 0 to 5 is Poor, above 5 up to 15 is Normal, above 15 is Good. For
				// example, 25.00 FPS shows Good.
				if (this.fps >= 0.00f && this.fps <= 5f) {
					fpsText = this.getText(R.string.Poor).toString();
				} else if (this.fps > 5f && this.fps <= 15f) {
					fpsText = this.getText(R.string.Normal).toString();
				} else if (this.fps > 15f) {
					fpsText = this.getText(R.string.Good).toString();
				}

				String _strTxt = String.format(Locale.getDefault(), "%s, N=%d, %s", netType, this.onlineNum, fpsText);
				this.sessionInfoText.setText(_strTxt);
			}
			// Reaching this point means the status is not one of the failure codes, so both
			// controls are usable again.
			this.pauseButton.setEnabled(true);
			this.soundButton.setEnabled(true);
		}
	}

	// get the text of the connection status
	private String getConnectInfoText(Context context, int connInfo) {
		String connectionInfo = "";
		// Only five status codes have text. Any other code, including ones below 5009 such as no
		// network, gives an empty string and blanks the status line.
		switch (connInfo) {
			case 5003: {
				connectionInfo = context
						.getString(R.string.info_connect_wrong_did);
				break;
			}
			case 5004: {
				connectionInfo = context
						.getString(R.string.info_connect_wrong_pwd);
				break;
			}
			case 5005: {
				connectionInfo = context.getString(R.string.info_connect_fail);
				break;
			}
			case 5001: {
				connectionInfo = context.getString(R.string.info_connecting);
				break;
			}
			case 5009:{
				connectionInfo = context.getString(R.string.info_connected);
				break;
			}
			default: {
				break;
			}
		}

		return connectionInfo;
	}

}
