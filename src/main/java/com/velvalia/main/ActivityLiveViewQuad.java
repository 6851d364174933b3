/*
 * Shows up to four camera streams in a grid and lets a single tap expand one cell into a full view
 * with its control bars. onCreate builds one LiveCell per grid cell and reads each cell's device
 * index from the launching intent. onResume binds each cell to its device and starts the stream,
 * with the activity registered as that device's AV and IO-control listener. Device callbacks
 * arrive on other threads and are re-posted as Messages to handler, which finds the owning cell by
 * device identity and updates it on the UI thread. A one-second timer refreshes the stream
 * statistics, and onPause stops every cell again, so binding and unbinding follow the resume/pause
 * pairing.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import common.util.DidConfig;
import lib.quickaction.menu.ActionMenu;
import lib.quickaction.menu.ActionMenuItem;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.lorsatec.sdk.activity.helper.LiveViewQuadHelper;
import com.lorsatec.sdk.database.AutoLoginPreferenceHelper;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.EX_IOCTRL_PTAction;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLLightSwitch;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_InstantAlarm;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.HubCameraHelper;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.lorsatec.sdk.ui.TouchedTextureView;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity is the one listener for every bound device's AV updates, IO-control replies and
 * battery reports, and it is also the timer target. Cells share the handler, the PTZ action
 * object, the light-switch and instant-alarm decoders and the PTZ menus, so whichever cell used
 * them last determines their device.
 */
@SuppressWarnings("deprecation")
public class ActivityLiveViewQuad extends Activity implements IAVListener,
		TimerRefresh.IUpdate, IRecvIOCtrlListener, LiveViewQuadHelper.OnLiveViewHelperListener 
{
	private String logTag = ActivityLiveViewQuad.class.getSimpleName();
	/**
	 * Stays false here. It gates debug logging, the long-click toggle on the session info in
	 * createCell and the progress updates during PTZ calibration.
	 */
	private boolean debug = false;
	/**
	 * Replaced in onResume by the application-wide setting. It selects the texture or software
	 * view in attachCamera, the views detached in stopCell, and a flag passed to startAV.
	 */
	private boolean useHwDecode = true;

	// true while a single cell is shown in full
	private boolean singleView = false;

	/**
	 * Counts one-second timer ticks. onTimerUpdate acts on every even tick and resets the counter
	 * to 0, so statistics refresh every two seconds, which is the divisor used for fps and data
	 * rate.
	 */
	private int timerTick = 0;

	/**
	 * Index into cells of the cell expanded by the last single tap, or -1 if none has been
	 * expanded yet. updateCameraBattery reads it to decide which cell a battery report belongs to.
	 */
	private int selectedIndex = -1;

	/**
	 * Set to this activity in onCreate. Used for dialogs, toasts and media scanning.
	 */
	private Context context;

	/**
	 * Button the basic PTZ menu was opened from. The record and reset sub-menus are shown at the
	 * same anchor.
	 */
	private View menuAnchor;

	/**
	 * The door-lock password dialog currently shown, if any. showPasswordDialog closes the
	 * previous one first, so no more than one is open through this field.
	 */
	private AuthAdminPasswordDialog passwordDialog = null;

	/**
	 * Built by initPtzMenus of the cell whose device supports basic PTZ. A later cell's setup
	 * replaces it, together with the two sub-menus.
	 */
	private ActionMenu ptzMenu = null;

	private ActionMenu recordPointMenu = null;

	private ActionMenu resetPointMenu = null;

	/**
	 * Created in initHelper after the views exist. Cells use it to save last frames, request
	 * sub-camera battery data and store or read the remembered sub-camera index.
	 */
	private LiveViewQuadHelper helper = null;

	/**
	 * Holds four cells in layout order. A position in this list matches the intent extra "segment"
	 * plus that position and the cell index reported in touch messages.
	 */
	private List<LiveCell> cells = null;

	/**
	 * Started with a 1000 ms period in onResume and stopped in onPause, so statistics are
	 * refreshed only while the activity is in the foreground.
	 */
	protected TimerRefresh timerRefresh = new TimerRefresh(this);

	/**
	 * Recreated for a cell's device each time a PTZ button is pressed. gotoPoint, recordPoint,
	 * calibration and the menu handlers all send through whichever device it was last bound to.
	 */
	private EX_IOCTRL_PTAction ptAction;

	/**
	 * Created in initFunctionBars when the model supports a light switch. Handler case 193 parses
	 * replies into it.
	 */
	private Ex_IOCTRLLightSwitch lightSwitch;

	/**
	 * Decoder shared by the alarm notification (case 12) and the status reply (case 214). Created
	 * on first need if initFunctionBars did not create it.
	 */
	private Ex_IOCTRL_InstantAlarm instantAlarm;

	/**
	 * Light panel taken from the right bar of the most recently initialized cell. It is visible
	 * only in single view when both lighting modes are supported.
	 */
	private LinearLayout lightController;

	/**
	 * Grid image shown in quad view and hidden while one cell is expanded.
	 */
	private ImageView quadImage;

	/**
	 * State of one grid cell: the device bound to it, the views found by createCell, function bars
	 * inflated lazily from view stubs, and counters fed by the handler and the timer. A cell whose
	 * device is null is unbound, either never started or stopped by stopCell.
	 */
	private class LiveCell {

		/**
		 * Passed to startAV and reset to 1 on every bindCamera.
		 */
		private int streamType = 1;

		// 0: direct connection, 1: relay connection
		private int connectionMode = -1;

		/**
		 * Taken from arg1 of message 5111 and shown as "N=" in the session text.
		 */
		private int sessionNumber = 0;

		/**
		 * Width and height change only through message 5112 and are shown as for example
		 * "1920X1080" once both are non-zero.
		 */
		private int videoWidth = 0;

		private int videoHeight = 0;
		
		/**
		 * Index into ActivityMain.deviceList taken from the intent, -1 when the extra is absent.
		 * startLiveView skips cells whose value is outside the list.
		 */
		private int deviceIndex = -1;

		/**
		 * Sub-camera channel on hub devices. bindCamera resets it to 0, the hub list reply picks
		 * the saved or first channel, and cameraSwitchListener cycles it.
		 */
		private int channel = 0;
		
		/**
		 * Incremented for each 5115 message and reset to 0 by updateFrameRate every two seconds.
		 */
		private int frameCount = 0;
		
		/**
		 * Frames per second over the last two-second window. For example, 24 counted frames give
		 * 12.0.
		 */
		private double fps = 0;

		/**
		 * Bytes per second over the last two-second window, computed in onTimerUpdate from the
		 * device's running total.
		 */
		private long dataRate = 0;

		private long totalReceived;
		
		private long lastReceived = 0;
		
		/**
		 * Passed as the start time to startAV. bindCamera resets it to 0.
		 */
		private long startTime = 0;
	
		/**
		 * SD-card state from arg2 of message 5114. toggleRecord shows a toast instead of recording
		 * for values 1, 2, 3 and 15.
		 */
		private int sdStatus = 0;
		
		/**
		 * Also sent with every sub-camera switch, so the device keeps the audio state on the new
		 * channel.
		 */
		private boolean audioOn = false;

		private boolean lightOn = false;

		/**
		 * Set when a light-status fetch is sent. onLightStatus applies the first reply and clears
		 * the flag, so later replies are ignored until the next fetch.
		 */
		private boolean lightStatusPending = false;

		/**
		 * True when the model has a fisheye lens and the platform API level is above 21. It routes
		 * rendering through sphericalPlayer instead of the two live views.
		 */
		private boolean fishEye = false;
		
		/**
		 * Set by startCell and by entering single view on a hub cell, and cleared for the cells
		 * hidden by single view. onPause saves last frames only of playing hub cells, and
		 * restoreLastFrame shows a saved frame only for non-playing ones.
		 */
		private boolean playing = false;
		
		/**
		 * Stored PTZ positions parsed in handler case 181. showPtzDialog does nothing while it is
		 * null.
		 */
		private List<SensorInfo> sensorList = null;

		/**
		 * Null until bindCamera and again after stopCell. findCell matches messages to cells by
		 * comparing against this reference.
		 */
		private P2PDev device = null;

		private View cellView = null;
		
		private TouchedView liveView = null;

		private TouchedTextureView hwLiveView = null;

		private SphericalVideoPlayer sphericalPlayer;

		private RelativeLayout frameRoot = null;

		private LinearLayout offlineLayout = null;

		private LinearLayout sessionInfoSet;

		private LinearLayout remoteCameraInfoSet;

		private ImageView intercomIcon = null;

		private ImageView recordingIcon = null;

		private ImageView wifiIcon = null;

		private ImageView powerIcon = null;

		private ImageView playButton = null;

		private TextView resolutionText = null;

		private TextView sessionInfoText = null;

		private TextView connectStatusText = null;

		private TextView offlineTipsText = null;

		/**
		 * The stubs are inflated once. Later initFunctionBars calls reuse bottomBar and rightBar
		 * because a stub cannot be inflated twice.
		 */
		private ViewStub bottomStub = null;

		private ViewStub rightStub = null;

		private View bottomBar = null;

		private View rightBar = null;

		private ImageButton snapshotButton = null;

		private ImageButton soundButton = null;

		private ImageButton recordButton = null;

		private ImageButton ptzButton = null;

		private ImageButton intercomButton = null;

		private ImageButton lightSwitchButton = null;

		private ImageButton doorLock1Button = null;

		private ImageButton doorLock2Button = null;

		private ImageButton instantAlarmButton = null;

		private ImageButton cameraSwitchButton = null;

		/**
		 * Non-null while a connecting dialog is open. showConnectingDialog does nothing while one
		 * exists, and its 5-second timer closes it.
		 */
		private ProgressDialog connectingDialog = null;

		private SeekBar brightnessBar;
		
		private ImageButton lightingButton;
		
		private ProgressBar loadingBar;

		/**
		 * Created in initFunctionBars only when both lighting modes are supported. The lighting
		 * button, the brightness bar and handler case 211 all read it.
		 */
		private Ex_IOCTRL_LIGHTING lighting;

		/**
		 * View id of the door-lock button last used by openDoorLock, or 0. A rejected reply in
		 * handler case 143 uses it to replay the matching button click.
		 */
		private int doorLockId;

		/**
		 * Created once per hub cell in startCell. Its list reply selects the channel and starts
		 * playback, and onDestroy finishes it.
		 */
		private HubCameraHelper hubHelper;

		/**
		 * Refilled from each hub list reply. It is cleared first, so an empty reply leaves it
		 * empty.
		 */
		private List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subCameraList = new ArrayList<>();

		/**
		 * Set by battery reports for the selected sub-camera. updateConnectionState hides the
		 * offline overlay only while this is false.
		 */
		private boolean offline = false;

		/**
		 * Kept so initSphericalPlayer can remove the previous layout listener before adding a new
		 * one, which stops listeners piling up across rebinds.
		 */
		private View.OnLayoutChangeListener layoutListener = null;

		/**
		 * Given to sphericalPlayer.startRendering. On a message with what 1 it hands the player's
		 * decode surface to the device, so decoded video is drawn by the spherical player.
		 */
		private Handler surfaceHandler = new Handler(new Handler.Callback() 
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				if (msg.what == 1) {
					device.setSurface(sphericalPlayer.getVideoDecodeSurface());
				}
				return true;
			}
		});

		/**
		 * Advances the hub sub-camera channel and wraps to 0 after the last one. For example, with
		 * two channels the sequence is 0, 1, 0. It then updates the icon, tells the device,
		 * requests the new channel's battery, clears the offline overlay and shows the connecting
		 * dialog.
		 */
		private View.OnClickListener cameraSwitchListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(device == null)
					return;
				
				channel++;
	
				if( channel == device.mParam.getCameraChannelList().length )
				{
					channel = 0;
				}
	
				// The tag is the cell itself, set in initFunctionBars, so the icon updates on the
				// cell that owns the button.
				LiveCell tag = (LiveCell)v.getTag();
				
				if( tag != null )
				{
					tag.updateCameraSwitchIcon(channel);
				}
	
				device.sendIOCtrl_chgCamIndex(channel, audioOn);
	
				ActivityLiveViewQuad.this.helper.getRemoteCameraBatteryInfo(device, channel);
	
				// Hides any offline overlay left from the previous channel before the new stream
				// connects.
				ActivityLiveViewQuad.this.setOfflineVisible(tag, false);
				showConnectingDialog(channel);
			}
		};

		private View.OnClickListener snapshotListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Every function-bar button carries its cell as the tag, so shared listeners act
				// on the cell whose button was pressed.
				LiveCell tag = (LiveCell)v.getTag();
				tag.takeSnapshot();
			}
		};

		private View.OnClickListener soundListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				if( tag.device == null )
					return;
				tag.toggleSound();
			}
		};

		private View.OnClickListener recordListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				
				if( tag.device == null )
					return;
	
				tag.toggleRecord();
			}
		};

		private View.OnClickListener ptzAdvancedListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				
				if( tag.device == null )
					return;
				
				// The shared PTZ action is rebound to this cell's device before the dialog opens,
				// because the dialog's buttons send through it.
				ActivityLiveViewQuad.this.ptAction = new EX_IOCTRL_PTAction(tag.device);
				tag.showPtzDialog();
			}
		};

		private View.OnClickListener ptzMenuListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Remembered so the record and reset sub-menus open at the same button.
				ActivityLiveViewQuad.this.menuAnchor = v;
				ActivityLiveViewQuad.this.ptAction = new EX_IOCTRL_PTAction(device);
				ActivityLiveViewQuad.this.ptzMenu.show(v);
				ActivityLiveViewQuad.this.ptzMenu.setAnimStyle(4);
			}
		};

		/**
		 * Press-and-hold intercom: a down event starts it, and an up or cancel event stops it.
		 * Returning true keeps the later events of the gesture coming to this listener, and
		 * performClick still reports the click.
		 */
		private View.OnTouchListener intercomTouchListener = new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				if( tag.device == null )
					return false;

				if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					tag.onIntercomPress();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
				{
					tag.onIntercomRelease();
				}
				v.performClick();
				return true;
			}
		};

		/**
		 * The state and icon change only when the device accepts the command with a non-negative
		 * result, so a failed send leaves the button unchanged.
		 */
		private View.OnClickListener lightSwitchListener = new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				if( device == null )
					return;
				boolean new_status = !lightOn;

				if (device.sendIOCtrl_LightControl(new_status) >= 0) {
					lightOn = new_status;
					updateLightSwitchIcon();
				}
			}
		};

		private View.OnClickListener doorLock1Listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				
				if( tag.device == null )
					return;
	
				tag.onDoorLock1(v);
			}
		};

		private View.OnClickListener doorLock2Listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				if( tag.device == null )
					return;
				tag.onDoorLock2(v);
			}
		};

		private View.OnClickListener instantAlarmListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				if( tag.device == null )
					return;
				// This only asks for the current alarm status. Handler case 214 reads the reply
				// and then sends start or stop, which makes the button a toggle.
				device.sendIOCtrl_fetchInstantAlarmStatus();
			}
		};

		private View.OnClickListener lightingListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				LiveCell tag = (LiveCell)v.getTag();
				
				// Cycles the status through 0, 1, 2 and back to 0. Any other value is sent back
				// unchanged. The new status is then sent and the icon refreshed.
				int status = lighting.getStatus();
				// ON_AUTO => OFF
				// OFF => ON_ALWAYS
				// ON_ALWAYS => ON_AUTO
				switch (status) {
				case 0:
					status = 1;
					break;
				case 1:
					status = 2;
					break;
				case 2:
					status = 0;
					break;
				default:
					break;
				}
				lighting.setStatus(status);
	
				sendLightingSetting();

			}
		};

		/**
		 * Flips audioOn and the icon, then starts or stops audio on a new thread so the UI thread
		 * does not wait on the device call. With no sound button, meaning the bars were never
		 * inflated, nothing changes.
		 */
		private void toggleSound() {
			ImageButton button = soundButton;
			if (button == null) {
				return;
			}

			audioOn = !audioOn;

			if (audioOn) {
				button.setImageResource(R.drawable.btn_selor_sound_on);
				if( device != null )
				{
					new Thread(new Runnable() {
	
						@Override
						public void run() {
							device.startAudio();
						}
					}).start();
				}
			} else {
				button.setImageResource(R.drawable.btn_selor_sound_off);
				if( device != null )
				{
					new Thread(new Runnable() {
	
						@Override
						public void run() {
							device.stopAudio();
						}
					}).start();
				}
			}

		}

		/**
		 * Runs on the onPause worker thread. It takes the frame from the spherical player, texture
		 * view or software view according to the render mode, and has the helper store it under
		 * the device id. Any missing piece only logs an error.
		 */
		private void saveLastFrame() {
			Bitmap bm = null;
			if (fishEye) {
				if (sphericalPlayer != null) {
					bm = sphericalPlayer.getBitmap();
				}
			} else {
				if (HwH264Decoder.isUseHardwareDecoer()) {
					if (hwLiveView != null) {
						bm = hwLiveView.getBitmap();
					}
				} else {
					if (liveView != null) {
						bm = liveView.getLastFrame();
					}
				}
			}
			if (bm == null || device == null || !ActivityLiveViewQuad.this.helper.saveImage(bm, device.getDev_id1())) {
				Log.e(ActivityLiveViewQuad.this.logTag, "**saveLastFrame: save fail");
			}
		}

		private void updateLightSwitchIcon() {
			if (lightOn) {
				lightSwitchButton.setImageResource(R.drawable.btn_lighton_liveview);
			} else {
				lightSwitchButton.setImageResource(R.drawable.btn_lightoff_liveview);
			}
		}

		/**
		 * Sends the whole lighting setting and then refreshes the icon. Without a bound device
		 * nothing is sent and the icon stays as it was.
		 */
		private void sendLightingSetting(){
			
			if (device != null) {
				device.sendIOCtrl_LightingControl(lighting.getBytes());
				updateLightingIcon();
			}
				
		}
		
		/**
		 * Status 2 and status 0 each have their own image. Every other value, including 1, shows
		 * the plain power image.
		 */
		private void updateLightingIcon(){
			
			if (lighting.getStatus() == 2) {
				lightingButton.setImageResource(R.drawable.light_a);
			} else if (lighting.getStatus() == 0) {
				lightingButton.setImageResource(R.drawable.light_power_off);
			} else {
				lightingButton.setImageResource(R.drawable.light_power);
			}
				
		}

		/**
		 * Clears the field only when the dialog was still showing. A dialog that was already
		 * closed stays referenced until the next showPasswordDialog.
		 */
		private void dismissPasswordDialog()
		{
			if( ActivityLiveViewQuad.this.passwordDialog != null )
			{
				if(ActivityLiveViewQuad.this.passwordDialog.isShowing())
				{
					ActivityLiveViewQuad.this.passwordDialog.dismiss();
					ActivityLiveViewQuad.this.passwordDialog = null;
				}
			}
		}

		/**
		 * Sends PT action 12 with the point index through the shared PTZ action, which
		 * ptzAdvancedListener bound to this cell's device before opening the dialog.
		 */
		private void gotoPoint(int index)
		{
			if( device == null )
				return;

			ActivityLiveViewQuad.this.ptAction.sendIOCtrl_PTAction(12, index);
		}

		/**
		 * Builds the advanced PTZ dialog at 80% of the screen height; for example, 1920 px gives a
		 * 1536 px dialog. The three record buttons are always wired, but a go-to row is activated
		 * only when the stored position list has that entry and it is enabled.
		 */
		private void showPtzDialog()
		{
			if( sensorList == null )
				return;
			final int cl = ActivityLiveViewQuad.this.getResources().getColor(R.color.black);
			final Dialog dialog = new Dialog(ActivityLiveViewQuad.this.context, R.style.ptzDialog);
			dialog.setContentView(R.layout.ptz_control);
			
			// get screen height.
			Display screen_d = getWindowManager().getDefaultDisplay();
			
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
	        params.height = (int) (screen_d.getHeight() * 0.8); 
	        dialog.getWindow().setAttributes(params);
			
			dialog.findViewById(R.id.btnRecordPoint1).setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) 
				{
					int index = 0;
					
					recordPoint(index);
					
					dialog.dismiss();
				}
			});
			
			dialog.findViewById(R.id.btnRecordPoint2).setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) 
				{
					int index = 1;
					
					recordPoint(index);
					
					dialog.dismiss();
				}
			});
			
			dialog.findViewById(R.id.btnRecordPoint3).setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					int index = 2;
					
					recordPoint(index);
					
					dialog.dismiss();
				}
			});
			
			// The size check lets a short position list leave the remaining go-to rows inactive
			// and greyed.
			if( sensorList.size() > 0 )
			{
				if( sensorList.get(0).isEnable() )
				{

					((ImageView)dialog.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
					((TextView)dialog.findViewById(R.id.tvPtzPoint1)).setTextColor(cl);
					dialog.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(new View.OnClickListener(){
					
						@Override
						public void onClick(View v)
						{
							int index = 0;
						
							gotoPoint(index);
						
							dialog.dismiss();
						}
					});
				}
			}
			
			if( sensorList.size() > 1 )
			{
				if( sensorList.get(1).isEnable() )
				{
					((ImageView)dialog.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
					((TextView)dialog.findViewById(R.id.tvPtzPoint2)).setTextColor(cl);
					dialog.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(new View.OnClickListener(){
					
						@Override
						public void onClick(View v)
						{
							int index = 1;
						
							gotoPoint(index);
						
							dialog.dismiss();
						}
					});
				}
			}
			
			if( sensorList.size() > 2 )
			{
				if( sensorList.get(2).isEnable() )
				{
					((ImageView)dialog.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
					((TextView)dialog.findViewById(R.id.tvPtzPoint3)).setTextColor(cl);
					dialog.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(new View.OnClickListener(){
					
						@Override
						public void onClick(View v)
						{
							int index = 2;
						
							gotoPoint(index);
						
							dialog.dismiss();
						}
					});
				}
			}
			
			// Sends PT action 16 with value 0 and then shows a non-cancelable progress dialog for
			// ten seconds. The progress bar moves only when debug is true; otherwise it stays at 1
			// until the timer closes it.
			dialog.findViewById(R.id.btnCalibration).setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					
					if( device != null )
					{
						int type = 16;
						int value = 0;
						
						ActivityLiveViewQuad.this.ptAction.sendIOCtrl_PTAction(type, value);
						
						final ProgressDialog progress = new ProgressDialog(ActivityLiveViewQuad.this.context, 3);
						
						progress.setMessage(ActivityLiveViewQuad.this.getText(R.string.please_wait_a_moment));
						progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progress.setMax(10);
						progress.setProgress(1);
						progress.setCancelable(false);
						progress.setProgressNumberFormat(null);
						progress.setProgressPercentFormat(null);
						progress.show();
						
						// A 10000 ms timer with 1000 ms ticks runs about ten onTick calls, moving
						// tick from 1 toward the maximum of 10.
						CountDownTimer timer = new CountDownTimer(10000, 1000) {
							
							int tick = 1;
							
							@Override
							public void onFinish() {
								progress.dismiss();
							}
							
							@Override
							public void onTick(long millisUntilFinished) {
								tick++;
								if( ActivityLiveViewQuad.this.debug )
								{
									progress.setProgress(tick);
								}
							}
						};
						
						timer.start();
					}
				}
			});
				
			dialog.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) 
				{
					
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		/**
		 * A return code of -5004 shows the busy toast and leaves the intercom icon hidden. Any
		 * other code shows the icon. device must be bound, which intercomTouchListener checks.
		 */
		private void onIntercomPress()
		{
			int retCode = device.startIntercom();
			if(retCode == -5004)
				Toast.makeText(ActivityLiveViewQuad.this.context, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
			else
				intercomIcon.setVisibility(View.VISIBLE);
	
			DebugName.Debug(DebugName.INTERCOM, "onIntercomPress", "ActivityLiveViewQuad", "intercomStart");
		}

		private void onIntercomRelease()
		{
			intercomIcon.setVisibility(View.INVISIBLE);
	
			device.stopIntercom(true);
	
			DebugName.Debug(DebugName.INTERCOM, "onIntercomRelease", "ActivityLiveViewQuad", "intercomStop");

		}
	
		/**
		 * Refuses to record for SD states 1, 2, 3 and 15 and shows the matching toast. Any other
		 * state asks the device to start a manual recording.
		 */
		private void toggleRecord()
		{
			P2PDev camera = device;
			if( camera == null )
				return;
	
			if (sdStatus == 1) {
				ToastUtil.show(ActivityLiveViewQuad.this.context, ActivityLiveViewQuad.this.getText(R.string.tips_sdcard_recording).toString());
			} else if (sdStatus == 2) {
				ToastUtil.show(ActivityLiveViewQuad.this.context, ActivityLiveViewQuad.this.getText(R.string.tips_sdcard_formating).toString());
			} else if (sdStatus == 3) {
				ToastUtil.show(ActivityLiveViewQuad.this.context, ActivityLiveViewQuad.this.getText(R.string.tips_format_no_sdcard).toString());
			} else if (sdStatus == 15) {
				ToastUtil.show(ActivityLiveViewQuad.this.context,
						ActivityLiveViewQuad.this.getText(R.string.evttype_sd_fault).toString());
			} else {
				if (camera != null)
					camera.manualRecord();
			}
		}


		/**
		 * Saves the current frame as a JPEG in a "snapshot" folder under external storage and then
		 * asks the media scanner to index it. A SecurityException while creating the folder ends
		 * the call silently. A missing frame or a failed write shows the failure toast.
		 */
		private void takeSnapshot() 
		{
			if (ActivityLiveView.isSdCardMounted()) {
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");
				if (!dir.exists()) {
					try {
						dir.mkdir();
					} catch (SecurityException se) {
						return;
					}
				}

				boolean jpgResult = false;
				String filePath = dir.getAbsoluteFile().toString() + "/"
						+ ActivityLiveView.generateSnapshotName();
				Bitmap img = null;
				if (fishEye) {
					if (sphericalPlayer != null)
						img = sphericalPlayer.getBitmap();
				} else {
					// The source is chosen by this activity's decode flag.
					if (ActivityLiveViewQuad.this.useHwDecode) {
						if (hwLiveView != null)
							img = hwLiveView.getBitmap();
					} else {
						if (liveView != null)
							img = liveView.getLastFrame();
					}
				}

				if (img != null) {
					jpgResult = ActivityLiveView.saveBitmapToFile(filePath, img);
				}

				if (jpgResult) {
					String[] paths = new String[] { filePath };
					MediaScannerConnection.scanFile(ActivityLiveViewQuad.this.context, paths, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {

								}
							});
					ToastUtil.show(ActivityLiveViewQuad.this.context, ActivityLiveViewQuad.this.getText(R.string.tips_snapshot1).toString());
				} else {
					ToastUtil.show(ActivityLiveViewQuad.this.context, ActivityLiveViewQuad.this.getText(R.string.tips_snapshot0).toString());
				}
			} else {
				ToastUtil.show(ActivityLiveViewQuad.this.context, ActivityLiveViewQuad.this.getText(R.string.tips_save1).toString());
			}
		}

		/**
		 * Opens only when no connecting dialog exists. The title counts channels from 1, so
		 * channel index 1 is shown as "CH2". The dialog cannot be cancelled by the user and closes
		 * after 5 seconds.
		 */
		protected void showConnectingDialog(int channelIndex)
		{
			if(this.connectingDialog == null)
			{
				String msg = "CH" + (channelIndex + 1) + " "
						+ ActivityLiveViewQuad.this.getString(R.string.info_connecting);
				this.connectingDialog = ProgressDialog.show(ActivityLiveViewQuad.this, msg,
						ActivityLiveViewQuad.this.getString(R.string.tips_waiting), true);
				this.connectingDialog.setCancelable(false);
				CountDownTimer timer = new CountDownTimer(5000, 500) {

					@Override
					public void onFinish() {
						LiveCell.this.dismissConnectingDialog();
					}

					@Override
					public void onTick(long millisUntilFinished) 
					{
					}
				};

				timer.start();
			}
		}

		/**
		 * Loads player parameters from a raw resource and closes the stream in finally even when
		 * parsing fails. Rendering starts once the texture surface exists, and the player is
		 * released when the surface is destroyed. The layout listener resizes the player and uses
		 * ratio 2 in single view and 1 in the grid.
		 */
		private void initSphericalPlayer()
		{
			InputStream ins = ActivityLiveViewQuad.this.getApplicationContext().getResources()
					.openRawResource(R.raw.setting_single);
			try {
				sphericalPlayer.setParameter(ins);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					sphericalPlayer.startRendering(surface, width, height, surfaceHandler);
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
				{

				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					sphericalPlayer.release();
					return false;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) 
				{
					
				}
			});
			sphericalPlayer.setVisibility(View.VISIBLE);
			if (layoutListener != null)
				cellView.removeOnLayoutChangeListener(layoutListener);
			cellView.addOnLayoutChangeListener(layoutListener = new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) 
				{

					if (sphericalPlayer != null && v.getWidth() > 0 && v.getHeight() > 0) {
						// Resizes only when both width and height differ from the previous bounds.
						// A change in just one dimension keeps the old player size.
						if (v.getWidth() != oldRight - oldLeft && v.getHeight() != oldBottom - oldTop) {
							int width = v.getWidth();
							int height = v.getHeight();

							sphericalPlayer.setViewSize(width, height);
							sphericalPlayer.setRatio(ActivityLiveViewQuad.this.singleView ? 2 : 1);
						}
					}
				}
			});
		}

		/**
		 * Channel 0 and channel 1 have icons. Any higher channel sets resource 0, which leaves the
		 * button without an image.
		 */
		private void updateCameraSwitchIcon(int ch)
		{
			int resourceId;
			switch (ch) {
			case 0:
				resourceId = R.drawable.btn_selor_video_switch;
				break;
			case 1:
				resourceId = R.drawable.btn_selor_video_switch_2;
				break;
			default:
				resourceId = 0;
				break;
			}

			cameraSwitchButton.setImageResource(resourceId);
		}

		private void onDoorLock2(View v) 
		{
			authorizeDoorLock(v);
		}

		/**
		 * Removes the saved auto-login for this device. Handler case 143 calls it when the lock
		 * rejects the password, so the replayed click asks for a password again.
		 */
		public void initAutoLoginParameters()
		{
			Log.d(ActivityLiveViewQuad.this.logTag, "initAutoLoginParameters: ");
			AutoLoginPreferenceHelper.cancelAutoLogin(ActivityLiveViewQuad.this, device.getDev_id1());
		}  

		public boolean isOffline() 
		{
			return offline;
		}

		/**
		 * Closes the dialog and clears the field only if it was showing, so showConnectingDialog
		 * can open a new one later.
		 */
		protected void dismissConnectingDialog()
		{
			if( this.connectingDialog != null )
			{
				if(this.connectingDialog.isShowing())
				{
					this.connectingDialog.dismiss();
					this.connectingDialog = null;
				}
			}
		}

		/**
		 * Inflates the bars once, hides the bottom bar and shows the right bar, then wires each
		 * button to this cell and shows it according to the model's capabilities. It can also send
		 * light-status and lighting fetches, whose replies return as handler cases 193 and 211.
		 * Entering single view calls it again, which rewires the listeners and repeats those
		 * fetches.
		 */
		private void initFunctionBars(ModelHelperSDK modelParam)
		{
			bottomStub.setLayoutResource(R.layout.quadview_function_set_bottom);
			if (bottomBar == null) {
				bottomBar = bottomStub.inflate();
			}
			bottomBar.setVisibility(View.GONE);

			rightStub.setLayoutResource(R.layout.quadview_function_set_right);
			if (rightBar == null) {
				rightBar = rightStub.inflate();
			}
			rightBar.setVisibility(View.VISIBLE);

			snapshotButton = (ImageButton) bottomBar.findViewById(R.id.btnSnapshot);
			if (snapshotButton != null) {
				snapshotButton.setTag(this);
				snapshotButton.setOnClickListener(snapshotListener);
				snapshotButton.setVisibility(modelParam.isSupportCaptureLiveVideo() ? View.VISIBLE : View.GONE);
			}

			soundButton = (ImageButton) bottomBar.findViewById(R.id.btnSound);
			if (soundButton != null) {
				soundButton.setTag(this);
				soundButton.setOnClickListener(soundListener);
				soundButton.setVisibility(modelParam.isSupportAudio() ? View.VISIBLE : View.GONE);
			}

			recordButton = (ImageButton) bottomBar.findViewById(R.id.btnRec);
			if (recordButton != null) {
				recordButton.setTag(this);
				recordButton.setOnClickListener(recordListener);
				recordButton.setVisibility(modelParam.isSupportRecordNow() ? View.VISIBLE : View.GONE);
			}

			ptzButton = (ImageButton) bottomBar.findViewById(R.id.btnPtzZero);
			if (ptzButton != null) {
				ptzButton.setTag(this);
				// Advanced PTZ opens the position dialog and basic PTZ opens the popup menus.
				// Visibility depends only on the model flag, so a PTZ model with neither mode on
				// its device shows a button with no listener attached.
				if (device != null && device.getParam().isSupportPTZ_Advanced()) {
					ptzButton.setOnClickListener(ptzAdvancedListener);
				} else if (device != null && device.getParam().isSupportPTZ()) {
					ptzButton.setOnClickListener(ptzMenuListener);
					initPtzMenus();
				}
				ptzButton.setVisibility(modelParam.isSupportPTZ() ? View.VISIBLE : View.GONE);
			}

			intercomButton = (ImageButton) bottomBar.findViewById(R.id.btnIntercomm);
			if (intercomButton != null) {
				intercomButton.setTag(this);
				intercomButton.setOnTouchListener(intercomTouchListener);
				intercomButton.setVisibility(modelParam.isSupportIntercom() ? View.VISIBLE : View.GONE);
			}

			lightSwitchButton = (ImageButton) bottomBar.findViewById(R.id.btnLightSwitch);
			if (lightSwitchButton != null) {
				lightSwitchButton.setTag(this);
				lightSwitchButton.setOnClickListener(lightSwitchListener);
				lightSwitchButton.setVisibility(modelParam.isSupportLightSwitch() ? View.VISIBLE : View.GONE);
				// The button keeps its current icon until the fetched status arrives in handler
				// case 193. lightStatusPending marks that reply as expected.
				if (modelParam.isSupportLightSwitch()) {
					ActivityLiveViewQuad.this.lightSwitch = new Ex_IOCTRLLightSwitch(device);
					lightStatusPending = true;
					ActivityLiveViewQuad.this.lightSwitch.sendIOCtrl_fetchLightSetting();
					updateLightSwitchIcon();
				}
			}

			doorLock1Button = (ImageButton) bottomBar.findViewById(R.id.btnDoorLock1);
			if (doorLock1Button != null) {
				doorLock1Button.setTag(this);
				doorLock1Button.setOnClickListener(doorLock1Listener);
				doorLock1Button.setVisibility(modelParam.isSupportDoorLock1() ? View.VISIBLE : View.GONE);
			}

			doorLock2Button = (ImageButton) bottomBar.findViewById(R.id.btnDoorLock2);
			if (doorLock2Button != null) {
				doorLock2Button.setTag(this);
				doorLock2Button.setOnClickListener(doorLock2Listener);
				doorLock2Button.setVisibility(modelParam.isSupportDoorLock2() ? View.VISIBLE : View.GONE);
			}

			instantAlarmButton = (ImageButton) bottomBar.findViewById(R.id.btnInstantAlarm);
			if (instantAlarmButton != null) {
				instantAlarmButton.setTag(this);
				instantAlarmButton.setOnClickListener(instantAlarmListener);
				instantAlarmButton.setVisibility(modelParam.isSupportInstantAlarm() ? View.VISIBLE : View.GONE);
				if (modelParam.isSupportInstantAlarm()) {
					ActivityLiveViewQuad.this.instantAlarm = new Ex_IOCTRL_InstantAlarm();
				}
			}

			cameraSwitchButton = (ImageButton) bottomBar.findViewById(R.id.btnCameraSwitch);
			if (cameraSwitchButton != null) {
				cameraSwitchButton.setTag(this);
				cameraSwitchButton.setOnClickListener(cameraSwitchListener);
			}

			lightingButton = (ImageButton) bottomBar.findViewById(R.id.imgbLightController);
			if (lightingButton != null) {
				lightingButton.setTag(this);
				lightingButton.setOnClickListener(lightingListener);
				// Both lighting modes are needed before the setting object is created and the
				// current setting fetched.
				if (modelParam.isSupportLightOnAlways() && modelParam.isSupportLightOnAuto()) {
					lighting = new Ex_IOCTRL_LIGHTING(device);
					device.sendIOCtrl_fetchLightingSetting();
				}
			}

			// The shared light panel is replaced with this cell's panel.
			// updateLightControllerVisibility at the end of this method then shows or hides it.
			ActivityLiveViewQuad.this.lightController = (LinearLayout) rightBar.findViewById(R.id.linoutLightController);
			brightnessBar = (SeekBar) rightBar.findViewById(R.id.sb_brightness_controller);
			remoteCameraInfoSet = (LinearLayout) rightBar.findViewById(R.id.linoutRemoteCameraInfoSet);
			wifiIcon = (ImageView) rightBar.findViewById(R.id.ivWiFiStrength);
			connectStatusText = (TextView) rightBar.findViewById(R.id.tvConnectStatus);
			powerIcon = (ImageView) rightBar.findViewById(R.id.ivPowerMode);

			if (brightnessBar != null) {
				brightnessBar.setTag(this);
				// Each drag step stores the brightness locally, and the setting is sent once on
				// release, so a drag produces one command.
				brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						lighting.setBrightness(progress);
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						sendLightingSetting();
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}
				});
			}

			updateLightControllerVisibility(modelParam);
		}

		/**
		 * Accepts only the reply to a pending fetch. It then stores the status, re-attaches the
		 * click listener and refreshes the icon.
		 */
		private void onLightStatus(boolean status)
		{
			if (lightStatusPending) {
				lightStatusPending = false;
				lightOn = status;
				lightSwitchButton.setOnClickListener(lightSwitchListener);
				updateLightSwitchIcon();
			}
		}
		
		public boolean isAutoLoginEnabled(String deviceId) 
		{
			return AutoLoginPreferenceHelper.getFlagAutoLoginStatus(ActivityLiveViewQuad.this, deviceId);
		}

		/**
		 * With auto-login supported and enabled for the device, the saved password opens the lock
		 * directly; otherwise authorizeDoorLock decides whether to ask for one.
		 */
		private void onDoorLock1(View v)
		{
			boolean supportAutoLogin = getResources().getBoolean(R.bool.support_auto_login);
			if (supportAutoLogin && isAutoLoginEnabled(device.getDev_id1())) {
				if (device != null) {
					String currentPassword = getAdminPassword(device.getDev_id1());
					openDoorLock(currentPassword.getBytes(), v.getId());
				}
			} else {
				authorizeDoorLock(v);
			}
		}

		/**
		 * Charging shows the animated charge drawable. Otherwise status 0 to 3 map to images 04
		 * down to 01, and any other value shows 01. Callers pass level / 25, so a level of 60
		 * gives 2 and image 02, and a level of 100 gives 4 and falls to the default.
		 */
		public void updateBattery(boolean charging, int status)
		{
			if( charging )
			{
				this.powerIcon.setImageDrawable(ContextCompat.getDrawable(ActivityLiveViewQuad.this, R.drawable.animation_battery_charge));
				AnimationDrawable animationDrawable = (AnimationDrawable) this.powerIcon.getDrawable();
				animationDrawable.start();
			}
			else
			{
				switch (status) 
				{
					case 0:
						this.powerIcon.setImageDrawable(ContextCompat.getDrawable(ActivityLiveViewQuad.this, R.drawable.img_power_04));
						break;
					case 1:
						this.powerIcon.setImageDrawable(ContextCompat.getDrawable(ActivityLiveViewQuad.this, R.drawable.img_power_03));
						break;
					case 2:
						this.powerIcon.setImageDrawable(ContextCompat.getDrawable(ActivityLiveViewQuad.this, R.drawable.img_power_02));
						break;
					case 3:
						this.powerIcon.setImageDrawable(ContextCompat.getDrawable(ActivityLiveViewQuad.this, R.drawable.img_power_01));
						break;
					default:
						this.powerIcon.setImageDrawable(ContextCompat.getDrawable(ActivityLiveViewQuad.this, R.drawable.img_power_01));
						break;
				}
			}
		}

		/**
		 * Fisheye cells set up the spherical player. Multi-channel PTZ models also request the
		 * stored position list, which returns as handler case 181.
		 */
		private void initModelFeatures(ModelHelperSDK modelParam)
		{
			/* 360 View option */
			if(this.fishEye)
			{
				initSphericalPlayer();
			}
			
			if(modelParam.isSupportRealMultiChannel())
			{
				if(modelParam.isSupportPTZ())
				{
					device.sendIOCtrl_fetchSensorList();
				}
			}
		}

		/**
		 * The main menu item ids 1 and 2 open the record or reset sub-menu at menuAnchor. The
		 * sub-menus use the item position 0 to 2, not the item id, as the point index and send PT
		 * action 13 to record or 12 to reset through sendIOCtrl_PTAction_new.
		 */
		public void initPtzMenus() 
		{
			ActionMenuItem recordPoint1 = new ActionMenuItem(1,ActivityLiveViewQuad.this.getText(R.string.tips_record_pt).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_save));
			ActionMenuItem resetPoint1 = new ActionMenuItem(2,ActivityLiveViewQuad.this.getText(R.string.tips_reset_pt).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_revert));
			
			ptzMenu = new ActionMenu(ActivityLiveViewQuad.this, 1);
			ptzMenu.addItem(recordPoint1);
			ptzMenu.addItem(resetPoint1);
			
			ptzMenu.setOnItemClickListener(new ActionMenu.ActionMenuOnItemClickListener() {
				
				@Override
				public void onItemClick(ActionMenu source,int position, int menuItemId) 
				{
					if (menuItemId == 1) 
					{// Record point
						if (ptzMenu != null)
							ptzMenu.dismiss();
						recordPointMenu.show(menuAnchor);
						recordPointMenu.setAnimStyle(4);
					} 
					else if (menuItemId == 2) 
					{// Reset point
						if (ptzMenu != null)
							ptzMenu.dismiss();
						resetPointMenu.show(menuAnchor);
						resetPointMenu.setAnimStyle(4);
					}
				}
			});
	
			ActionMenuItem recordPoint2 = new ActionMenuItem(1,ActivityLiveViewQuad.this.getText(R.string.tips_record_pt1).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_save));
			ActionMenuItem resetPoint2 = new ActionMenuItem(2,ActivityLiveViewQuad.this.getText(R.string.tips_reset_pt1).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_revert));
	
			ActionMenuItem recordPoint3 = new ActionMenuItem(3,ActivityLiveViewQuad.this.getText(R.string.tips_record_pt2).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_save));
			ActionMenuItem resetPoint3 = new ActionMenuItem(4,ActivityLiveViewQuad.this.getText(R.string.tips_reset_pt2).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_revert));
	
			ActionMenuItem recordPoint4 = new ActionMenuItem(5,ActivityLiveViewQuad.this.getText(R.string.tips_record_pt3).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_save));
			ActionMenuItem resetPoint4 = new ActionMenuItem(6,ActivityLiveViewQuad.this.getText(R.string.tips_reset_pt3).toString(),
					ActivityLiveViewQuad.this.getResources().getDrawable(android.R.drawable.ic_menu_revert));
			
			recordPointMenu = new ActionMenu(ActivityLiveViewQuad.this, 1);
			recordPointMenu.addItem(recordPoint2);
			recordPointMenu.addItem(recordPoint3);
			recordPointMenu.addItem(recordPoint4);
			recordPointMenu.setOnItemClickListener(new ActionMenu.ActionMenuOnItemClickListener() {
				
				@Override
				public void onItemClick(ActionMenu source,int position, int menuItemId) 
				{
					if (position >= 0 && position <= 2) 
					{
						if (device != null)
						{
							ptAction.sendIOCtrl_PTAction_new(13, position);
						}
					}
				}
			});
			
			resetPointMenu = new ActionMenu(ActivityLiveViewQuad.this, 1);
			resetPointMenu.addItem(resetPoint2);
			resetPointMenu.addItem(resetPoint3);
			resetPointMenu.addItem(resetPoint4);
			resetPointMenu.setOnItemClickListener(new ActionMenu.ActionMenuOnItemClickListener() {
				
				@Override
				public void onItemClick(ActionMenu source,int position, int menuItemId) 
				{
					if (position >= 0 && position <= 2) 
					{
						if (device != null)
						{
							ptAction.sendIOCtrl_PTAction_new(12, position);
						}
					}
			
				}
			});
		}
	
		/**
		 * The handler, code 100 and the cell index are passed so the view can report touches back;
		 * handler case 100 reads the cell index from arg1 and the event mask from arg2. A fisheye
		 * cell hides both live views, and otherwise the view matching the decode mode is shown and
		 * attached.
		 */
		private void attachCamera(P2PDev camera, int index, boolean useHwDecode)
		{
			if(fishEye)
			{
				this.sphericalPlayer.attachHandler( ActivityLiveViewQuad.this.handler, 100, index);
				this.sphericalPlayer.setVisibility(View.VISIBLE);
				this.liveView.setVisibility(View.GONE);
				this.hwLiveView.setVisibility(View.GONE);
			}
			else
			{
				this.sphericalPlayer.setVisibility(View.GONE);
				if( useHwDecode )
				{
					if( this.liveView != null )
					{
						this.liveView.setVisibility(View.GONE);
					}
					// In hardware mode the hidden software view is also attached. stopCell
					// detaches both in that mode, and showLastFrame draws into the software view.
					this.liveView.attachCamera(camera, ActivityLiveViewQuad.this.handler, 100, index);
					if( this.hwLiveView != null )
					{
						this.hwLiveView.setVisibility(View.VISIBLE);
						
						this.hwLiveView.setSurfaceTextureListener(new TouchedTextureView.TouchedSurfaceTextureListener(this.hwLiveView));
	
						this.hwLiveView.attachCamera(camera, ActivityLiveViewQuad.this.handler, 100, index);
					}
				}
				else
				{
					if(this.liveView != null)
					{
						this.liveView.setVisibility(View.VISIBLE);
						this.liveView.attachCamera(camera, ActivityLiveViewQuad.this.handler, 100, index);
					}
					
					if(this.hwLiveView!=null)
					{
						this.hwLiveView.setVisibility(View.GONE);
						
						this.hwLiveView.setSurfaceTextureListener(null);
					}
				}
			}
		}

		/**
		 * A return code above 0 marks the stored position as enabled, so the next advanced PTZ
		 * dialog activates its go-to row.
		 */
		private void recordPoint(int index)
		{
			if( device == null )
				return;

			int ret_code = ActivityLiveViewQuad.this.ptAction.sendIOCtrl_PTAction(13, index);

			if( sensorList != null )
			{
				if( index < sensorList.size() )
				{
					if( ret_code > 0 )
					{
						sensorList.get(index).enablePosition(true);
					}
				}
			}
		}

		public void setCellVisibility(int visibility)
		{
			if(this.cellView != null)
				this.cellView.setVisibility(visibility);
		}

		public String getAdminPassword(String deviceId)
		{
			return AutoLoginPreferenceHelper.getAdminPassword(ActivityLiveViewQuad.this, deviceId);
		}

		/**
		 * Builds a 24-byte payload: byte 0 holds the lock number, 1 or 2 depending on the button,
		 * and bytes 8 onward hold the first 16 or fewer password bytes. For example, a 4-byte
		 * password fills bytes 8 to 11 and leaves the rest zero. An unrecognized view id clears
		 * doorLockId and sends nothing. The payload goes out as IO command 142.
		 */
		private void openDoorLock(byte[] inputPSW, int viewId)
		{
			Log.d("Robin", "openDoorLock: inputPSW = " + inputPSW.toString());
			final int LENGTH_OF_EXPCODE = 8;
			final int LENGTH_OF_DIGIPSW = 16;
			final int NO_OF_ADMIN_INDEX = 0;
			byte[] inputdata = new byte[LENGTH_OF_DIGIPSW];
			byte[] final_psw = new byte[24];
			int copyLength;
	
			Arrays.fill(inputdata, (byte) 0);
			Arrays.fill(final_psw, (byte) 0);

			switch (viewId) {
			case R.id.btnDoorLock1: {
				final_psw[NO_OF_ADMIN_INDEX] = 1;
				doorLockId = viewId;
				break;
			}
			case R.id.btnDoorLock2: {
				final_psw[NO_OF_ADMIN_INDEX] = 2;
				doorLockId = viewId;
				break;
			}
			default:
				doorLockId = 0;
				return;
			}
	
			// Passwords longer than 16 bytes are cut to 16, so the copy never runs past offset 23
			// of the payload.
			copyLength = inputPSW.length > LENGTH_OF_DIGIPSW ? LENGTH_OF_DIGIPSW : inputPSW.length;
			System.arraycopy(inputPSW, 0, inputdata, 0, copyLength);
	
			System.arraycopy(inputdata, 0, final_psw, LENGTH_OF_EXPCODE, copyLength);
			if (device != null) {
				int ret = device.sendIOCtrl_outer(142, final_psw, final_psw.length);
	
				if (ActivityLiveViewQuad.this.debug)
					Log.d(logTag, "onClick(): retCode=" + ret);
			}
		}

		/**
		 * The auto-login checkbox is offered only when the app resources enable auto-login, and
		 * the default admin password is pre-filled from resources.
		 */
		private void showPasswordDialog(boolean canSavePassword, AuthAdminPasswordDialog.OnAuthListener l) {
			dismissPasswordDialog();
	
			AuthAdminPasswordDialog dialog = new AuthAdminPasswordDialog(ActivityLiveViewQuad.this);
			dialog.setDefaultPassword(getString(R.string.device_default_admin_psw));
			dialog.setShowAutoLogin(canSavePassword);
			dialog.setOnAuthListener(l);
			ActivityLiveViewQuad.this.passwordDialog = dialog;
			ActivityLiveViewQuad.this.passwordDialog.setTitle(getString(R.string.dialog_AuthAdminPasswd));
			ActivityLiveViewQuad.this.passwordDialog.show();
		}

		/**
		 * Uses the saved password when auto-login is supported and enabled. Otherwise it asks for
		 * one, saves it if the user ticks the box, and opens the lock with the entered password.
		 */
		private void authorizeDoorLock(View v) 
		{
			boolean supportAutoLogin = getResources().getBoolean(R.bool.support_auto_login);
			boolean autoLoginStatus = isAutoLoginEnabled(device.getDev_id1());

			if (supportAutoLogin && autoLoginStatus) {
				String currentPassword = getAdminPassword(device.getDev_id1());
				openDoorLock(currentPassword.getBytes(), v.getId());
			} else {
				showPasswordDialog(supportAutoLogin,
						(inputPassword, isChecked) -> {
							if (isChecked) {
								setAutoLogin(true, inputPassword);
							}

							openDoorLock(inputPassword.getBytes(), v.getId());
						});
			}
		}

		public void setAutoLogin(boolean savePassword, String password) {
			AutoLoginPreferenceHelper.setAutoLogin(ActivityLiveViewQuad.this, device.getDev_id1(), savePassword, password);
		}

		/**
		 * Order matters: device is set first because later steps read it, and fishEye is decided
		 * before attachCamera and initModelFeatures, which both branch on it. Stream type, channel
		 * and start time are reset on each bind.
		 */
		private void bindCamera(P2PDev camera, int index, boolean useHwDecode)
		{
			device = camera;
			
			if(!camera.isConnected())
				camera.startConn(0);
			
			this.streamType = 1;
			this.channel = 0;//Set first channel as default
			this.startTime = 0;
			ModelHelperSDK modelParam = camera.mParam;
			
			// For example, a fisheye model on API level 21 stays on the normal live views.
			this.fishEye = modelParam.isSupportFishEyeLens() && Build.VERSION.SDK_INT > 21;
			
			attachCamera(camera, index, useHwDecode);
			
			initFunctionBars(modelParam);
			
			initModelFeatures(modelParam);
		}
		
		public void setChannel(int channel)
		{
			this.channel = channel;
		}
		
		/**
		 * The panel appears only in single view with both lighting modes, while the lighting
		 * button follows the capability alone. The remote-camera info set is hidden each time.
		 */
		public void updateLightControllerVisibility(ModelHelperSDK modelParam) 
		{
			ActivityLiveViewQuad.this.lightController.setVisibility(ActivityLiveViewQuad.this.singleView && modelParam.isSupportLightOnAlways() && modelParam.isSupportLightOnAuto() ? View.VISIBLE : View.GONE);
			lightingButton.setVisibility(modelParam.isSupportLightOnAlways() && modelParam.isSupportLightOnAuto() ? View.VISIBLE : View.GONE);
			remoteCameraInfoSet.setVisibility(View.GONE);
		}
		
		/**
		 * The right bar changes only for a cell with a bound device, and the bottom bar changes
		 * whenever it has been inflated.
		 */
		public void setFunctionBarVisibility(int v)
		{
			if(bottomBar!=null)
				bottomBar.setVisibility(v);
			if(device!=null){
				if(rightBar!=null)
					rightBar.setVisibility(v);
			}
		}

		public void setOffline(boolean offline) 
		{
			this.offline = offline;
		}

	}

	/**
	 * Flips the global verbose flag and redraws this cell's session text. The flag also changes
	 * the startAV mode for streams started afterwards.
	 */
	private View.OnLongClickListener sessionInfoLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			LiveCell tag = (LiveCell)v.getTag();

			DebugFlags.verbose = !DebugFlags.verbose;

			updateSessionInfo(tag);

			return true;
		}
	};

	/**
	 * Created on the activity's thread, so every device callback re-posted here is handled on the
	 * UI thread. The cell is found by device identity and may be null for an unbound device. The
	 * reply bytes, when present, are stored in the bundle under "data".
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			LiveCell tag = ActivityLiveViewQuad.this.findCell((P2PDev) msg.obj);
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch (msg.what) {
			// These connection codes, together with 5006 and 5009, refresh the cell's overlays
			// through updateConnectionState, which reads the device's current connection info.
			case 5002:
			case 5003:
			case 5004:
			case 5005:
				if (tag != null) {
					ActivityLiveViewQuad.this.updateConnectionState(tag, msg.what);
				}

				break;
			case 5006: {
				if (tag != null) {
					ActivityLiveViewQuad.this.updateConnectionState(tag, msg.what);
					
					if(tag.device != null)
					{
						// After updating the overlays, the device is told that the connection
						// ended abnormally.
						tag.device.abnormalDisconn();
					}
				}
				break;
			}
			case 5009: {
				if (tag != null) {
					ActivityLiveViewQuad.this.updateConnectionState(tag, msg.what);
				}
				break;
			}
			case 100: {
				ActivityLiveViewQuad.this.onCellTouched(msg.arg1, msg.arg2);
				break;
			}
			// The reply must hold at least 32 bytes before it is parsed, and three or more active
			// users trigger the dialog.
			case 101: {
				// too many users are connected to the device
				if (data != null && data.length >= 32 && new Ex_IOCTRLGetOnetDevInfoResp(data, 0).getUser_active() >= 3) {
					// The dialog cannot be dismissed by touching outside. Its only exit is the
					// button, which stops every cell through quit() and closes the view.
					AlertDialog dialog = new AlertDialog.Builder(ActivityLiveViewQuad.this.context, AlertDialog.THEME_HOLO_LIGHT)
							.setMessage(R.string.tips_connection_full)
							.setPositiveButton(DidConfig.toButtonText(ActivityLiveViewQuad.this.getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									ActivityLiveViewQuad.this.quit();
									ActivityLiveViewQuad.this.finish();
								}
							}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				break;
			}
			// Stores the session number and connection mode. If the resolution is known it is
			// shown; otherwise the session text is drawn.
			case 5111: {
				if (tag != null) {
					tag.sessionNumber = msg.arg1;
					tag.connectionMode = msg.arg2;
					
					if (tag.videoWidth != 0 && tag.videoHeight != 0) {
						String resolution = String.format(Locale.US, "%dX%d", tag.videoWidth, tag.videoHeight);
						tag.resolutionText.setText(resolution);
					}else{
						
						updateSessionInfo(tag);
					}
				}
				break;
			}
			// The size is replaced only when both new dimensions are positive and both differ from
			// the stored ones. For example, going from 1280x720 to 1920x720 keeps 1280x720 because
			// the height is unchanged.
			case 5112: {
				if (tag != null) {
					if ((msg.arg1 > 0) && (msg.arg1 != tag.videoWidth)) {
						if ((msg.arg2 > 0) && (msg.arg2 != tag.videoHeight)) {
							tag.videoWidth = msg.arg1;
							tag.videoHeight = msg.arg2;
						}
					}

					if (tag.videoWidth != 0 && tag.videoHeight != 0) {
						String resolution = String.format(Locale.US, "%dX%d", tag.videoWidth, tag.videoHeight);
						if (resolution != null) {
							tag.resolutionText.setText(resolution);
						}
					}
				}

				break;
			}
			// Handled only while ActivityMain.runFrom is 1, which startLiveView sets. Status 1
			// shows the recording icon when the model records on demand or, otherwise, when the
			// device reports SD capacity above 0; other statuses hide it.
			case 5114: {
				if (ActivityMain.runFrom == 1 && tag != null) {
					tag.sdStatus = msg.arg2;

					if(tag.recordingIcon!=null)
					{
						if(msg.arg2==0){
							tag.recordingIcon.setVisibility(View.INVISIBLE);
						}else if(msg.arg2==1){
							if(tag.device!=null){
								if(tag.device.mParam.isSupportRecordNow()){
									tag.recordingIcon.setVisibility(View.VISIBLE);
								}else{
									if(tag.device.getDeviceInfo().getTotalSDCardCapacity()>0){	
										tag.recordingIcon.setVisibility(View.VISIBLE);
									}else{
										tag.recordingIcon.setVisibility(View.INVISIBLE);
									}
								}
							}
							
						}else{
							tag.recordingIcon.setVisibility(View.INVISIBLE);
						}
					}
				}

				break;
			}
			// Arrives once per frame: it removes the offline overlay and loading bar and adds to
			// the cell's frame count.
			case 5115: {
				if (tag != null) {
					
					if (tag.offlineLayout.getVisibility() == View.VISIBLE) {
						tag.offlineLayout.setVisibility(View.GONE);
					}
					tag.loadingBar.setVisibility(View.GONE);
					ActivityLiveViewQuad.this.countFrame(tag);
				}
				break;
			}
			case 5212: {
				if (tag != null && tag.device != null) {
					tag.device.mParam.isSupportRecordNow();
				}
				break;
			}
			case 5213: 
			{
				if (tag != null) {
					tag.isOffline();
				}
				break;
			}
			// An activated alarm toasts alarm or release. Otherwise event type 176 on a hub whose
			// channel matches the cell shows offline tips keyed by the sub-camera's model name,
			// and showOfflineTips acts only on its four known keys.
			case 12: {
				if (data != null) {
					if (ActivityLiveViewQuad.this.instantAlarm == null) {
						ActivityLiveViewQuad.this.instantAlarm = new Ex_IOCTRL_InstantAlarm();
					}

					ActivityLiveViewQuad.this.instantAlarm.setData_BeNotified(data);

					if (ActivityLiveViewQuad.this.instantAlarm.isActivated()) {
						if (ActivityLiveViewQuad.this.instantAlarm.isAlarming()) {
							ToastUtil.show(ActivityLiveViewQuad.this, getString(R.string.txtInstantAlarm));
						} else {
							ToastUtil.show(ActivityLiveViewQuad.this, getString(R.string.txtReleaseAlarm));
						}
					} else if (ActivityLiveViewQuad.this.instantAlarm.getEventType() == 176
							&& tag.device.getParam().isCameraHub() && tag.channel == ActivityLiveViewQuad.this.instantAlarm.getCamIndex()) {
						try {

							String channelName = tag.hubHelper.getCameraDeviceInfo(tag.channel).getDeviceModel();

							ActivityLiveViewQuad.this.showOfflineTips(tag, channelName);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				break;
			}
			// A reply byte 2 of 0 cancels auto-login, replays the same lock button so a password
			// is requested, and toasts a rejection. A value of 1 toasts success, and other values
			// do nothing.
			case 143: {
				// door lock response
				if (tag == null || data == null) {
					break;
				}
				if (data[2] == 0) {
					tag.initAutoLoginParameters();
					if (tag.doorLockId == tag.doorLock1Button.getId()) {
						tag.doorLock1Button.performClick();
					} else if (tag.doorLockId == tag.doorLock2Button.getId()) {
						tag.doorLock2Button.performClick();
					}
					Toast.makeText(ActivityLiveViewQuad.this.context, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT)
							.show();
				} else if (data[2] == 1) {
					Toast.makeText(ActivityLiveViewQuad.this.context, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			// Replaces the cell's stored PTZ positions with the parsed list.
			case 181: {
				if (data != null && tag != null) {
					Ex_IOCTRLSensorSetup setup = new Ex_IOCTRLSensorSetup();
					tag.sensorList = setup.getStoredPositionList(data);
				}
				break;
			}
			// Parses the light-switch reply and passes status 1 as on and any other value as off
			// to the cell.
			case 193:
				if (data != null) {
					lightSwitch.setData(data);
				}
				if (data != null && tag != null) {
					tag.onLightStatus(lightSwitch.getLightStatus() == 1 ? true : false);
				}
				DebugName.Debug(DebugName.LIGHT_SWITCH, "EXTERN_GPIO_CTRL_RESP", "ActivityLiveView");
				break;
			// Loads the lighting reply, then moves the brightness bar and icon to match.
			case 211: {
				if (data != null) {
					tag.lighting.setData(data);
					tag.brightnessBar.setProgress(tag.lighting.getBrightness());
					tag.updateLightingIcon();
				}
				break;
			}
			// Acts as the instant-alarm toggle: a device already alarming is sent stop, and any
			// other state is sent start, each with a toast.
			case 214: {
				if (data != null && ActivityLiveViewQuad.this.instantAlarm != null) {
					ActivityLiveViewQuad.this.instantAlarm.setData(data);

					if (ActivityLiveViewQuad.this.instantAlarm.isAlarming()) {
						tag.device.sendIOCtrl_InstantAlarm(ActivityLiveViewQuad.this.instantAlarm.setStop());
						ToastUtil.show(ActivityLiveViewQuad.this, getString(R.string.txtReleaseAlarm));
					} else {
						tag.device.sendIOCtrl_InstantAlarm(ActivityLiveViewQuad.this.instantAlarm.setStart());
						ToastUtil.show(ActivityLiveViewQuad.this, getString(R.string.txtInstantAlarm));
					}
				}
				break;
			}
			default:
				break;
			}
			return true;
		}
	});
	
	/**
	 * Views and cells are built before the helper, which is created with this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		this.context = this;

		initViews();
		
		initHelper();
	}

	/**
	 * Finishes the shared helper and each cell's hub helper.
	 */
	@Override
	protected void onDestroy() 
	{
		helper.finishHelper();
		// Each hub cell's list helper listens on a device that outlives this view.
		for(LiveCell tag : cells)
		{
			if(tag.hubHelper != null)
				tag.hubHelper.finishHelper();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Last frames of playing hub cells are written on a worker thread, which quit() waits for
		// because it clears each cell's device. The sub-camera index is saved for the next
		// single-view selection.
		final Thread thread = new Thread( new Runnable() 
		{
			@Override
			public void run() 
			{
				for(LiveCell tag : cells)
				{
					if( tag.device != null )
					{
						if( tag.device.getParam().isCameraHub() )
						{
							if(tag.playing)
							{
								tag.saveLastFrame();

								helper.setSubcameraIndex(LiveViewQuadHelper.MY_SUBCAMERA_INDEX, tag.channel);
							}
						}
					}				
				}
			}
		});
		
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Log.e(logTag, "onPause: last frames not saved");
		}
		// quit() stops every cell. Live view is fully restarted by onResume.
		quit();
		timerRefresh.stopTimer();
	}
	
	/**
	 * Called on device threads. The reply type becomes the message code, the device becomes obj,
	 * and the buffer goes into the bundle under "data" for the handler.
	 */
	@Override
	public void onRecvIOCtrlData(int type, Object object, byte[] buf) 
	{
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = object;
		if(buf != null)
		{
			Bundle data = new Bundle();
			data.putByteArray("data", buf);
			msg.setData(data);
		}
		handler.sendMessage(msg);
		
	}

	/**
	 * The decode mode is read before startLiveView because binding chooses views by it. The timer
	 * starts after the cells are started.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		this.useHwDecode = MainApplication.getInstance().isHardwareDecodeEnabled();
		HwH264Decoder.setHardwareDecode(this.useHwDecode);
		
		startLiveView();
		timerRefresh.startTimer(1000);
	}

	/**
	 * Runs on every second tick. For example, a device total going from 500000 to 700000 bytes
	 * gives a data rate of 100000 bytes per second.
	 */
	@Override
	public void onTimerUpdate() 
	{
		this.timerTick++;
		if(this.timerTick % 2 != 0)
			return;

		this.timerTick = 0;
		for(LiveCell tag : cells)
		{
			if(tag != null)
			{
				updateSessionInfo(tag);
				updateFrameRate(tag, 2);
				
				if(tag.device!=null)
				{
					tag.totalReceived = tag.device.getTotalReceiveAvData();
					tag.dataRate = (tag.totalReceived - tag.lastReceived) / 2;
					tag.lastReceived = tag.totalReceived;
				}
			}
		}
	}

	/**
	 * Forwards the AV event unchanged to handler with its two arguments and device object.
	 */
	@Override
	public void updateAVInfo(int what, Object obj, int arg1, int arg2) 
	{
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	@Override
	public void updateAVInfo2(int what, Object obj, int arg1, int arg2) 
	{
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Posted to the UI thread and applied to the selected cell only. The level is divided by 25
	 * for the icon, and a level of 0 to 3 while not charging on the cell's current channel marks
	 * it offline and shows the "OFF-LINE" tips.
	 */
	@Override
	public void updateCameraBattery(int channel, boolean charging, int level) 
	{
		runOnUiThread(() -> {
			int index = selectedIndex;
			if (index > -1) {
				LiveCell tag = cells.get(index);
				tag.updateBattery(charging, level / 25);
				if (tag.channel == channel) {
					if (level >= 0 && level <= 3 && !charging) {
						tag.setOffline(true);
						showOfflineTips(tag, "OFF-LINE");
					} else {
						tag.setOffline(false);
					}
				}
			}
		});
	}

	/**
	 * Posts code 5212 without a device or bitmap, so the handler finds no cell for it.
	 */
	@Override
	public void updateVFrame(Bitmap bitmap, Object obj) 
	{
		Message msg = handler.obtainMessage();
		msg.what = 5212;
		handler.sendMessage(msg);
	}
	
	/**
	 * Stops every cell. stopCell returns early for unbound cells, so calling this more than once
	 * is harmless.
	 */
	private void quit()
	{
		if(this.debug)
			Log.d(logTag,"quit(): ");
		LiveCell tag = null;
		for(int i = 0; i < cells.size(); i++)
		{
			tag = cells.get(i);
			stopCell(tag, this.useHwDecode);
		}
	}
	
	private void initHelper()
	{
		// The helper is an empty anonymous subclass created with this activity.
		this.helper = new LiveViewQuadHelper(this) {};
	}
	
	/**
	 * Sets ActivityMain.runFrom to 1, which enables handler case 5114, and resets frame counts.
	 * Cells without a valid device index hide their play button and stay unbound.
	 */
	private void startLiveView(){
		ActivityMain.runFrom = 1;
		LiveCell tag = null;
		for(int i = 0; i < cells.size(); i++)
		{
			tag = cells.get(i);
			tag.frameCount=0;
			if( tag.deviceIndex < 0 || tag.deviceIndex >= ActivityMain.deviceList.size() )
			{
				
				tag.playButton.setVisibility(View.GONE);
				continue;
			}
			else
			{
				startCell(i, tag);
			}
		}
	}
	
	/**
	 * Only a hub cell that is not playing gets its saved last frame drawn.
	 */
	private void restoreLastFrame(LiveCell tag)
	{
		if(!tag.playing)
		{
			showLastFrame(tag);
		}
	}
	
	/**
	 * Draws nothing until connection mode 0 or 1 has arrived in message 5111. Verbose mode shows
	 * the info set with fps, data rate, net speed and FIFO sizes; otherwise the set is hidden and
	 * the text carries the signal-quality word from getSignalQuality.
	 */
	private void updateSessionInfo(LiveCell tag)
	{
		if( tag == null )
		{
			return;
		}
		
		String cType = null;
		
		if( tag.connectionMode == 0 )
		{
			cType = getText(R.string.Direct_Connection).toString();
		}
		else if( tag.connectionMode == 1 )
		{
			cType = getText(R.string.Relay_Connection).toString();
		}
		else
		{
			return;
		}
		
		String info = null;
		if(DebugFlags.verbose){
			tag.sessionInfoSet.setVisibility(View.VISIBLE);
			
			String speed = Packet.humanReadableByteCount(tag.dataRate, true);
			info = String.format(Locale.US, "%s, N=%d, %sFPS, %s/s", cType, tag.sessionNumber, formatFps(tag.fps), speed);
			
			if (tag.device!= null) 
			{
				info += "\nNet speed:"+Packet.humanReadableByteCount(tag.device.getAvgReceiveAvDataBps(), true);
				info += "\nFIFO video:" + tag.device.getFifoVideo() + " audio:" + tag.device.getFifoAudio();
            }
		}else{
			tag.sessionInfoSet.setVisibility(View.INVISIBLE);
			
			info = String.format(Locale.US, "%s, N=%d, %s", cType, tag.sessionNumber, getSignalQuality(tag, tag.fps));
		}
		
		tag.sessionInfoText.setText( info);
	}
	
	/**
	 * Detaches the renderers first, then unregisters the activity's listeners, stops AV if the
	 * device is connected, and finally clears device, so later messages no longer match this cell.
	 */
	private void stopCell(LiveCell tag, boolean useHwDecode)
	{
		if (tag.device == null)
			return;

		if (tag.fishEye) {
			tag.sphericalPlayer.release();
		} else {
			if (useHwDecode) {
				if (tag.hwLiveView != null) {
					tag.hwLiveView.detachCamera();
					tag.hwLiveView.setSurfaceTextureListener(null);
				}
				if (tag.liveView != null)
					tag.liveView.detachCamera();
			} else {
				if (tag.liveView != null)
					tag.liveView.detachCamera();
			}
		}

		if (tag.device != null) {
			tag.device.unregRecvIOCtrlListener(this);
			tag.device.unregAVListener(this);
			if (tag.device.isConnected()) {
				try {
					tag.device.stopAV();
				} catch (Exception e) {
					Log.e(logTag, "Fail to stop AV while Back To Device List");
				}
			}
		}
		tag.device = null;
	}
	
	/**
	 * Keeps the screen on in fullscreen, builds the four cells in layout order, and reads each
	 * cell's device index from "segment0" to "segment3".
	 */
	private void initViews()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		cells = new ArrayList<LiveCell>();
		
		setContentView(R.layout.liveview_quad);

		this.quadImage =(ImageView) findViewById(R.id.liveview_img_quad);
		
		cells.add(createCell(findViewById(R.id.liveViewCell1)));
		cells.add(createCell(findViewById(R.id.liveViewCell2)));
		cells.add(createCell(findViewById(R.id.liveViewCell3)));
		cells.add(createCell(findViewById(R.id.liveViewCell4)));
		
		Intent intent = getIntent();
		for(int i = 0; i < cells.size(); i++)
		{
			LiveCell cell = cells.get(i);
			cell.deviceIndex = intent.getIntExtra("segment" + i, -1);
		}
	}

	/**
	 * Loads "LastFrame_" plus the device id as a JPEG from the hub folder and does nothing if the
	 * file is missing. In hardware mode it swaps to the software view, which is the one that shows
	 * the image.
	 */
	private void showLastFrame(LiveCell tag)
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyCamera/HubCamera";
		String fileName = "LastFrame_" + tag.device.getDev_id1() + ".jpg";	
		
		File file = new File(path, fileName);
		
		if (!file.exists())
			return;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		
		if (useHwDecode) {
			tag.hwLiveView.setVisibility(View.GONE);
			tag.liveView.setVisibility(View.VISIBLE);
		}

		tag.sessionInfoSet.setVisibility(View.GONE);
		tag.liveView.setImageBitmap(scaledBitmap);

	}

	/**
	 * Looks up every per-cell view inside the given layout cell. A null layout cell gives a
	 * LiveCell with no views.
	 */
	private LiveCell createCell(View cell)
	{
		LiveCell tag = new LiveCell();

		if( cell != null)
		{
			tag.cellView = cell;
			tag.frameRoot = (RelativeLayout)cell.findViewById(R.id.liveCellFrameRoot);
			tag.frameRoot.setBackgroundColor(getResources().getColor(R.color.black));
			
			tag.intercomIcon = (ImageView)cell.findViewById(R.id.liveCellUsingIntercom);
			tag.recordingIcon = (ImageView)cell.findViewById(R.id.liveCellRecordingNow);
			tag.offlineLayout = (LinearLayout)cell.findViewById(R.id.liveCellOffline);
			tag.offlineTipsText = (TextView)cell.findViewById(R.id.liveCellTextViewOfflineTips);
			
			tag.resolutionText = (TextView)cell.findViewById(R.id.liveCellResolution);
			tag.sessionInfoText = (TextView)cell.findViewById(R.id.liveCellSessionInfo);
			
			tag.liveView = (TouchedView) cell.findViewById(R.id.liveCellTochvLiveView);
			
			//Try hardware surface view
			tag.hwLiveView = (TouchedTextureView) cell.findViewById(R.id.liveCellTochvHwDecodeLiveView);
			
			tag.sphericalPlayer = (SphericalVideoPlayer) cell.findViewById(R.id.spherical_video_player);
			tag.bottomStub = (ViewStub) cell.findViewById(R.id.layout_stub_bottom);
			tag.rightStub = (ViewStub) cell.findViewById(R.id.layout_stub_right);
			tag.sessionInfoSet = (LinearLayout) cell.findViewById(R.id.liveCellSessionInfoSet);
			tag.playButton = (ImageView) cell.findViewById(R.id.imgb_play);
			tag.sessionInfoSet.setTag(tag);
			tag.loadingBar = (ProgressBar)cell.findViewById(R.id.pb_loading);
			if(debug)
			{
				//Set long click
				tag.sessionInfoSet.setOnLongClickListener(sessionInfoLongClickListener);
			}
		}
		
		return tag;
	}
	
	/**
	 * Connection info below 5009 clears the resolution and session text and hides the recording
	 * and play icons, and it hides the offline overlay unless the cell is marked offline.
	 * Otherwise the offline overlay is shown.
	 */
	private void updateConnectionState(LiveCell tag, int stopCode)
	{
		if( tag.device != null )
		{
			if( tag.device.getConnInfo() < 5009 )
			{
				tag.resolutionText.setText("");
				tag.sessionInfoText.setText("");
				tag.recordingIcon.setVisibility(View.INVISIBLE);
				tag.playButton.setVisibility(View.INVISIBLE);
				
				if( !tag.isOffline() )
				{
					setOfflineVisible(tag, false);
				}
			}
			else
			{
				setOfflineVisible(tag, true);
			}
		}
	}
	
	/**
	 * Registers the listeners before binding so no early callback is missed. A hub cell keeps its
	 * camera switch disabled until the sub-camera list arrives and starts video from that reply; a
	 * plain cell starts video at once. Either way the cell counts as playing.
	 */
	private void startCell(int index, LiveCell tag)
	{
		P2PDev camera = ActivityMain.deviceList.get(tag.deviceIndex);

		if( camera == null )
			return;

		camera.regAVListener(this);
		camera.regRecvIOCtrlListener(this);

		tag.bindCamera(camera, index, useHwDecode);

		/* For remote camera initial set */
		if( camera.getParam().isCameraHub() )
		{
			tag.cameraSwitchButton.setVisibility(View.VISIBLE);
			tag.cameraSwitchButton.setVisibility(View.VISIBLE);
			tag.cameraSwitchButton.setEnabled(false);
			if (tag.hubHelper == null) {
				tag.hubHelper = new HubCameraHelper(camera) {

					@Override
					public void getSubCameraDataResponse(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> lstDeviceInfo) {

						ActivityLiveViewQuad.this.runOnUiThread(() -> {
							tag.subCameraList.clear();

							if (lstDeviceInfo != null && !lstDeviceInfo.isEmpty()) {
								tag.subCameraList.addAll(lstDeviceInfo);

								tag.cameraSwitchButton.setEnabled(lstDeviceInfo.size() > 1);

								// Chooses the saved "default_camera_setting" channel when it is in
								// the reported list, otherwise the first reported channel. For
								// example, a saved 5 with channels 0, 1 and 2 reported selects 0.
								// The switch is enabled only for more than one sub-camera.
								SharedPreferences dCameraIndex = ActivityLiveViewQuad.this.getSharedPreferences(camera.getDev_id1(), 0);

								int dCam = dCameraIndex.getInt("default_camera_setting", -1);

								boolean bExist = false;

								for (Ex_IOCTRLRemoteCameraList.MultiDeviceInfo info : lstDeviceInfo) {
									if (info.getChannel() == dCam) {
										bExist = true;
										break;
									}
								}

								if (!bExist) {
									dCam = -1;
								}

								if (dCam >= 0) {

									tag.channel = dCam;
								} else {
									tag.channel = lstDeviceInfo.get(0).getChannel();
								}
							} else {

								tag.cameraSwitchButton.setEnabled(false);
								tag.channel = 0;
							}

							tag.updateCameraSwitchIcon(tag.channel);
							tag.loadingBar.setVisibility(View.VISIBLE);

							ActivityLiveViewQuad.this.startPlayVideo(camera, tag.streamType, tag.channel, tag.startTime);

							ActivityLiveViewQuad.this.helper.getRemoteCameraBatteryInfo(camera, tag.channel);
						});

					}
				};
			}
			tag.hubHelper.getHubCameraList();

		}
		else
		{
			tag.cameraSwitchButton.setVisibility(View.GONE);
			tag.loadingBar.setVisibility(View.VISIBLE);
			startPlayVideo(camera, tag.streamType, tag.channel, tag.startTime);
		}
		
		tag.playButton.setVisibility(View.GONE);

		tag.playing = true;
	}

	/**
	 * Passes mode 3 in the grid when not verbose, and 0 in single view or verbose mode. The final
	 * flag is true for fisheye models or hardware decoding.
	 */
	private void startPlayVideo(P2PDev camera, int streamType, int channelId, long startTime) 
	{
		if (camera != null) {
			camera.startAV(streamType, !DebugFlags.verbose && !singleView ? 3 : 0, (byte) channelId, startTime,
					false, camera.mParam.isSupportFishEyeLens() || useHwDecode);

		} else {
			Log.w(logTag, "startPlayVideo, camera == null");
		}
	}
	
	private void onCellTouched(int index, int eventMask)
	{
		// Only event mask 1, a single tap, is acted on.
		if(index < 0 || index > cells.size())
			return;
		
		// single tap toggles between the quad view and a single cell
		if(eventMask == 1)
		{
			if( this.singleView )
			{
				this.singleView = false;
				if(this.quadImage != null)
				{
					this.quadImage.setVisibility(View.VISIBLE);
				}
				LiveCell tag = null;
				for(int i = 0; i < cells.size(); i++)
				{
					tag = cells.get(i);
					
					tag.setCellVisibility(View.VISIBLE);
					
					tag.setFunctionBarVisibility(View.GONE);
					
					// Back in the grid, each bound hub cell shows its saved frame if it is not
					// playing, and other cells restart video and count as playing. Any cell with
					// audio on has it switched off.
					if(tag.device != null)
					{
						if( tag.device.mParam.isCameraHub() )
						{
							restoreLastFrame(tag);
						}
						else
						{
							tag.device.startVideo();
							tag.playing = true;
						}
						
						if(tag.audioOn)
						{
							tag.toggleSound();
						}
					}
				}
			}
			else
			{
				// Entering single view: only the touched cell stays visible with its bars and
				// keeps video. Every other cell has its video stopped and no longer counts as
				// playing. selectedIndex records the touched cell for battery reports.
				this.singleView = true;

				if(this.quadImage!=null)
				{
					this.quadImage.setVisibility(View.GONE);
				}
				LiveCell tag = null;
				for(int i = 0; i < cells.size(); i++)
				{
					tag = cells.get(i);
					
					if( index == i )
					{
						// The device is looked up again so function bars follow the list entry's
						// model parameters.
						P2PDev camera = ActivityMain.deviceList.get(tag.deviceIndex);
						if( tag.device.mParam.isCameraHub() )
						{
							// A hub cell resumes on the sub-camera index saved when the activity
							// was last paused: the hub switches to it and reports its battery.
							tag.setChannel(helper.getPreviousSubcameraIndex(LiveViewQuadHelper.MY_SUBCAMERA_INDEX));
							tag.device.sendIOCtrl_chgCamIndex(tag.channel, tag.audioOn);
							tag.updateCameraSwitchIcon(tag.channel);
							helper.getRemoteCameraBatteryInfo(tag.device, tag.channel);
							
							if(useHwDecode)
							{
								tag.hwLiveView.setVisibility(View.VISIBLE);
								tag.liveView.setVisibility(View.GONE);
							}
							
							tag.playButton.setVisibility(View.GONE);
							
							tag.playing = true;
						}
						tag.initFunctionBars(camera.mParam);
						
						tag.setCellVisibility(View.VISIBLE);
						
						tag.setFunctionBarVisibility(View.VISIBLE);
						
						this.selectedIndex = index;
					}
					else
					{
						tag.setCellVisibility(View.GONE);
						tag.setFunctionBarVisibility(View.GONE);
					}
					
					// Entering single view on an RVDP device flips its sound on or off.
					if( index == i && tag.device.getParam().isRVDP() )
					{
						tag.toggleSound();
					}
					
					if( tag.device != null )
					{
						if( index == i )
						{
							tag.device.startVideo();
						}
						else
						{
							tag.device.stopVideo();
							tag.playing = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Compares references, so a message from a device no longer bound to any cell yields null.
	 */
	private LiveCell findCell(P2PDev camera)
	{
		for(LiveCell cell : this.cells)
		{
			if(cell.device == camera)
			{
				return cell;
			}
		}
		return null;	
	}

	/**
	 * Shares the activity monitor with updateFrameRate, so a frame counted during a reset is not
	 * lost between the read and the clear.
	 */
	private synchronized void countFrame(LiveCell tag)
	{
		tag.frameCount++;
	}
	
	/**
	 * Divides the frames counted since the last reset by the window length in seconds. For
	 * example, 30 frames over 2 seconds give 15.0. A non-positive window leaves fps unchanged.
	 */
	private synchronized void updateFrameRate(LiveCell tag, int updateRate)
	{
		if(updateRate <= 0)
			return;

		//Update Frame Rate.
		tag.fps = (tag.frameCount * 1.0) / updateRate;
		//Reset frame count
		tag.frameCount = 0;
	}
	
	private String formatFps(double fps)
	{
		return String.format(Locale.US, "%.1f", fps);
	}
	
	/**
	 * An fps of 5 or less is Poor with Wi-Fi level 0, above 5 and below 15 is Normal with level 1,
	 * and 15 or more is Good with level 2. The status text reads live whenever fps is above 0.
	 */
	private String getSignalQuality(LiveCell tag, double fps)
	{
		// Update strength of connection.
		String pingStr = getText(R.string.Poor).toString();
		
		if( fps > 5 && fps < 15)
		{
			pingStr = getText(R.string.Normal).toString();
			if( tag.wifiIcon != null)
			{
				tag.wifiIcon.setImageLevel(1);
			}
		}
		else if( fps >= 15 )
		{
			pingStr = getText(R.string.Good).toString();
			if( tag.wifiIcon != null)
			{
				tag.wifiIcon.setImageLevel(2);
			}
		}
		else
		{
			if( tag.wifiIcon != null)
			{
				tag.wifiIcon.setImageLevel(0);
			}
		}
		
		
		if(tag.connectStatusText!=null){
			tag.connectStatusText.setText(getText(fps > 0 ? R.string.live : R.string.tips_wifi_disconnect));
		}
		
		return pingStr;
	}
	
	/**
	 * Always hides the loading bar. Only the keys "RVDP-TAS", "SAPP-TAS", "OFF-LINE" and
	 * "NO-FRAME" pick an image; "OFF-LINE" also adds the offline tip text, and any other key
	 * leaves the overlay untouched.
	 */
	private void showOfflineTips(LiveCell tag, String ping)
	{
		tag.loadingBar.setVisibility(View.GONE);
		if (ping ==  null)
			return;
		int msg_id = -1;
		int tipsId = 0;
		int drawableId = 0;
		
		
		switch (ping) 
		{
			case "RVDP-TAS":
				msg_id = 0;
				break;
			case "SAPP-TAS":
				msg_id = 1;
				break;
			case "OFF-LINE":
				msg_id = 2;
				break;
			case "NO-FRAME":
				msg_id = 3;
				break;
			default:
				break;
		}
		
		switch (msg_id) 
		{
			case 0:
				drawableId = R.drawable.img_txrx_broken01;
				break;
			case 1:
				drawableId = R.drawable.img_txrx_broken02;
				break;
			case 2:
				drawableId = R.drawable.img_electricity;
				tipsId = R.string.info_offline_tips;
				break;
			case 3:
				drawableId = R.drawable.app_offline;
				break;
		}
		
		if (drawableId != 0) 
		{
			String tips = tipsId != 0 ? getString(tipsId) : "";
			tag.offlineTipsText.setText(tips);
			tag.offlineTipsText.setBackground(null);
			tag.offlineTipsText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(ActivityLiveViewQuad.this, drawableId),
					null, null);
			
			setOfflineVisible(tag, true);

		}
	}
	
	private void setOfflineVisible(LiveCell tag, boolean b)
	{
		tag.offlineLayout.setVisibility(b?View.VISIBLE:View.GONE);
	}
	
}
