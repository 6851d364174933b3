/*
 * Lists a device's cloud-drive videos and photos within a chosen time range, and lets the user
 * play, download, share or delete them. A search is a chain of JswDriveManager callbacks on this
 * activity: initDrive leads to OnInitSuccess, which asks for the device's folder, and a successful
 * folder lookup asks for the files in the range. The file result fills the shared events list that
 * EventListAdapter draws. Row clicks, checkboxes, the row buttons and the delete worker all use
 * positions in that same list. Downloads are written into the device's cloud folder while a
 * one-second TimerRefresh updates the speed counters. isFileCached decides whether a row plays
 * from disk or from the drive.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorsatec.sdk.activity.helper.EventListHelper;
import com.lorsatec.sdk.cloud.drive.DriveObject;
import com.lorsatec.sdk.cloud.drive.JswDriveFileEnum;
import com.lorsatec.sdk.cloud.drive.JswDriveFileInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveFolderInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveManager;
import com.lorsatec.sdk.cloud.drive.OnJswDriveListener;
import com.lorsatec.sdk.general.DateFormat;
import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.ui.CompatDatePickerDialog;
import com.lorsatec.sdk.ui.CompatTimePickerDialog;
import com.luda.farmcam.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as both the timer's update target and the drive listener, so after setListener(this) the
 * search and download results arrive on these methods.
 */
public class ActivityScCloudEventList extends Activity implements TimerRefresh.IUpdate,
		OnJswDriveListener {

	/**
	 * Static handle to the live instance, used as the context for the picker dialogs, the download
	 * progress dialog and the tips preferences; onDestroy clears it only when it still points
	 * here, so a newer instance that already replaced it keeps its reference.
	 */
	private static ActivityScCloudEventList mActivity;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm",
			Locale.US);
	/**
	 * Produces the 14-digit timestamp used in downloaded file names; formatFileTime resets its
	 * zone to the device default before each use.
	 */
	private SimpleDateFormat mFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	/**
	 * Backing list for the adapter, filled by OnGetFileSuccess and trimmed by
	 * deleteSelectedEvents; row positions, view tags and click handlers all index into it
	 * directly, so its order must match what the list view shows.
	 */
	private List<CloudEvent> events = Collections
			.synchronizedList(new LinkedList<CloudEvent>());
	private P2PDev device = null;
	private DriveObject driveObject;
	private JswDriveManager driveManager = null;
	private ListView eventListView = null;
	private EventListAdapter eventAdapter;

	/**
	 * Event the last download or share button pointed at; startDownload and showDownloadDialog
	 * both read it, so it must be set before checkAndDownload runs.
	 */
	private CloudEvent selectedEvent = null;
	private ProgressDialog deleteProgressDialog = null;
	private ProgressDialog downloadProgressDialog = null;
	private MessageDialog dialog;
	/**
	 * Recreated by each showSearchDialog in the device's zone and edited by the four picker
	 * listeners; the OK handler switches them to GMT just before reading their instants.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;
	private Button startDateButton;
	private Button startTimeButton;
	private Button endDateButton;
	private Button endTimeButton;
	private TextView filterText;
	private LinearLayout barTextLayout;

	private ImageButton searchButton;
	private ImageButton deleteRecFileButton;
	private ImageButton deleteConfirmButton;
	private ImageButton deleteCancelButton;
	private ImageButton deleteSelectAllButton;
	private View loadingFooterView = null;
	/**
	 * Calls onTimerUpdate once per interval after startTimer; showDownloadDialog starts it, and
	 * the cancel button or dismissDownloadDialog stops it.
	 */
	private TimerRefresh refreshTimer = new TimerRefresh(this);

	/**
	 * getView reads this on every redraw, so after changing it setSelectMode must be called to
	 * refresh the rows and the toolbar.
	 */
	private volatile boolean selectMode = false;
	/**
	 * Toggled by the select-all button; unchecking any single row resets it to false, so the next
	 * select-all press selects everything again.
	 */
	private volatile boolean selectAll = false;

	private String logTag = ActivityScCloudEventList.class.getSimpleName();
	private int cameraIndex = -1;
	private int timerTicks = 0;
	/**
	 * Expected download size, in the same units as elapsedBytes, used by updateTransferSpeed for
	 * the remaining-time estimate.
	 */
	private int totalSize = 0;
	/**
	 * Range of the current search in milliseconds; searchByTime stores it, and it is passed to
	 * getDriveFiles once the folder lookup succeeds.
	 */
	private long searchStartTime = 0;
	private long searchEndTime = 0;

	// Download progress callbacks counted since the last timer tick
	private long bytesInInterval = 0;
	// Sum of the per-tick counts
	private long elapsedBytes = 0;
	// Sum of the per-tick rates in Kbps
	private long totalBytesKbps = 0;
	// Number of timer ticks sampled
	private long sampleCount = 0;
	private EventListHelper eventListHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_view);
		// Keeps the screen on for as long as this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActivityScCloudEventList.mActivity = this;

		eventAdapter = new EventListAdapter(this);
		eventListView = (ListView) findViewById(R.id.lstEventList);
		eventListView.setOnItemClickListener(itemClickListener);
		eventListView.setOnScrollListener(scrollListener);
		eventListView.setAdapter(eventAdapter);
		barTextLayout = (LinearLayout) findViewById(R.id.layout_bar_text);
		searchButton = (ImageButton) findViewById(R.id.search_btn);
		deleteRecFileButton = (ImageButton) findViewById(R.id.del_recfile_btn);
		deleteConfirmButton = (ImageButton) findViewById(R.id.del_confirm_btn);
		deleteCancelButton = (ImageButton) findViewById(R.id.del_cancel_btn);
		deleteSelectAllButton = (ImageButton) findViewById(R.id.del_selall_btn);

		searchButton.setOnClickListener(searchClickListener);
		deleteRecFileButton.setOnClickListener(selectModeClickListener);
		deleteConfirmButton.setOnClickListener(deleteConfirmClickListener);
		deleteCancelButton.setOnClickListener(deleteCancelClickListener);
		deleteSelectAllButton.setOnClickListener(selectAllClickListener);

		// data loading view
		loadingFooterView = getLayoutInflater().inflate(R.layout.loading_grid,
				null);

		// set title
		TextView textView = (TextView) findViewById(R.id.txt_system_name);
		filterText = (TextView) findViewById(R.id.txt_filter);

		Intent intent = getIntent();
		cameraIndex = intent.getIntExtra("P2PDev_index", -1);
		driveObject = (DriveObject) intent.getSerializableExtra("DriveObject");
		// The index must name an entry in ActivityMain.deviceList; with -1 (no extra) or an index
		// past the end, the activity closes before any view or helper depends on device.
		if ((cameraIndex < 0) || (ActivityMain.deviceList.size() <= cameraIndex)) {
			finish();
			return;
		}
		device = ActivityMain.deviceList.get(cameraIndex);
		eventListHelper = new EventListHelper(this, device);
		textView.setText(new StringBuffer(device.getCam_name()).append('(')
				.append(device.getDev_id1()).append(')').toString());

		// Called from onCreate on the main thread, so the runnable runs at once. Binding type 0
		// opens the search dialog, -2 swaps in the no-cloud-storage layout, and any other value
		// swaps in the no-connection layout; both error cases disable search and delete.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (driveObject.getBindingType() == 0) {
					showSearchDialog();
				} else {
					View view;
					int layoutId;

					if (driveObject.getBindingType() == -2) {
						view = ActivityScCloudEventList.this
								.findViewById(R.id.noCloudStorage);
						layoutId = ActivityScCloudEventList.this
								.getNoCloudStorageLayout(device);
					} else {
						view = ActivityScCloudEventList.this
								.findViewById(R.id.noConnectionDetected);
						layoutId = ActivityScCloudEventList.this
								.getNoConnectionLayout(device);
					}

					// The placeholder is replaced in its parent by the inflated layout at the same
					// child index, so the new layout takes the old one's position.
					replaceView(view, layoutId);
					view.setVisibility(View.VISIBLE);
					searchButton.setEnabled(false);
					deleteRecFileButton.setEnabled(false);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing both progress dialogs also nulls them, so later OnDownloadProgress calls stop
		// updating progress and stop counting packets.
		dismissDialogs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing on return runs isFileCached again for each visible row, so files that appeared
		// on disk in the meantime switch to the cached look.
		if (eventAdapter != null)
			eventAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mActivity == this)
			mActivity = null;
	}

	@Override
	public void onTimerUpdate() {
		// Any number modulo 1 is 0, so every tick resets the counter and reports one second of
		// transfer to updateTransferSpeed.
		timerTicks++;
		if ((timerTicks % 1) == 0) {
			timerTicks = 0;
			updateTransferSpeed(1);
		}
	}

	private void dismissDialogs() {
		if (deleteProgressDialog != null) {
			deleteProgressDialog.dismiss();
			deleteProgressDialog = null;
		}

		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
			downloadProgressDialog = null;
		}
	}

	@Override
	public void OnInitFail(int errorCode) {
		// Each failure step in the search chain ends through showNoEventToast, which re-enables
		// search and removes the loading footer.
		Log.d("JswEvent", "Init drivefail");
		showNoEventToast();
	}

	@Override
	public void OnInitSuccess() {
		Log.d("JswEvent", "Init drive success");
		// Second step of the search chain: the folder is looked up by the device's first id, and
		// the result arrives in OnGetFolderSuccess or OnGetFolderFail.
		driveManager.getDriveFolder(device.getDev_id1());
	}

	@Override
	public void OnGetFolderSuccess(JswDriveFolderInfo folderInfo) {
		Log.d("JswEvent", "Target DID=" + device.getDev_id1());
		// Third step: the file query uses the range that searchByTime stored, and the result
		// arrives in OnGetFileSuccess or OnGetFileFail.
		driveManager.getDriveFiles(folderInfo, searchStartTime, searchEndTime);
	}

	@Override
	public void OnGetFolderFail(int errorCode) {
		Log.d("JswEvent", "get drive folder fail");
		showNoEventToast();
	}

	@Override
	public void OnGetFileSuccess(List<JswDriveFileInfo> fileInfoList) {
		// Only VIDEO and IMAGE entries become events; other types are only logged. Videos get
		// eventType 0 and keep photoNumber 1, and photos get eventType 1 with the drive's photo
		// number; for example, an IMAGE with photo number 3 later downloads under a name ending in
		// -3.jpg.
		for (int i = 0; i < fileInfoList.size(); i++) {
			JswDriveFileInfo fileInfo = fileInfoList.get(i);
			if (fileInfo.getType() == JswDriveFileEnum.VIDEO
					|| fileInfo.getType() == JswDriveFileEnum.IMAGE) {
				long eventTime = fileInfo.getDateTime();
				Log.d("JswEvent", "Event Time is " + eventTime);
				int eventType = 0;
				if (fileInfo.getType() == JswDriveFileEnum.VIDEO) {
					eventType = 0;
				} else
					eventType = 1;
				CloudEvent event;
				if (fileInfo.getType() == JswDriveFileEnum.VIDEO) {
					event = new CloudEvent(0, eventType, eventTime,
							0, fileInfo.getDownloadUrl(), fileInfo.getThumbUrl(),
							fileInfo.getId());
				}else {
				    int photoNumber = fileInfo.getPhotoNumber();
				    event = new CloudEvent(0, eventType, eventTime,
							0, fileInfo.getDownloadUrl(), fileInfo.getThumbUrl(),
							fileInfo.getId() , photoNumber);
				}
				// Events are appended in the order the drive returns them; searchByTime cleared
				// the list beforehand, so it holds only this search's results.
				events.add(event);
			}
			Log.d("JswEvent", "File Info DID=" + fileInfo.getTitle());
		}
		// Footer, button and adapter changes go through runOnUiThread because this callback may
		// arrive off the UI thread; a search that kept no events takes the no-event path instead.
		if(events != null && !events.isEmpty()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					eventListView.removeFooterView(loadingFooterView);
					searchButton.setEnabled(true);
					eventAdapter.notifyDataSetChanged();
				}
			});
		} else {
			showNoEventToast();
		}
	}
	
	@Override
	public void OnGetFileFail(int errorCode) {
		Log.d("JswEvent", "get drive file fail");
		showNoEventToast();
	}

	@Override
	public void OnDownloadProgress(int progress) {
		// Progress is applied only while the download dialog exists, and each accepted callback
		// also counts as one packet for the speed estimate.
		if (downloadProgressDialog != null) {
			downloadProgressDialog.setProgress(progress);
			addDownloadedPacket();
		}
	}

	@Override
	public void OnDownloadFinish(String downloadFilePath) {
		// Redrawing makes the downloaded row show as cached. The toast shows the device's cloud
		// folder with the external storage root removed from the front of the path.
		eventAdapter.notifyDataSetChanged();
		dismissDownloadDialog();
		String path = device.getCloudFolderPath()
				.replace(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(), "");
		Toast.makeText(this, getText(R.string.playback_download_success) + path,
				Toast.LENGTH_SHORT).show();
	}
	
	@Override 
	public void OnDownloadFail(int failReason) {
		dismissDownloadDialog();
		Toast.makeText(this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A position at or past the list size is ignored; for example, the loading footer sits at
	 * position events.size(). A cached file opens in playback as type 3 with its local path,
	 * otherwise as type 2 with the drive url, and the binding drive is passed in both cases.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("listViewOnItemClickListener");
			if (events.size() == 0)
				return;
			if (events.size() <= position)
				return;

			CloudEvent event = events.get(position);
			Intent intent = new Intent();
			intent.putExtra("index", cameraIndex);
			intent.putExtra("time", event.time);
			intent.putExtra("url", event.url);
			intent.putExtra("eventType", event.eventType);
			intent.putExtra("photoNumber", event.photoNumber);

			if (isFileCached(event.time, event.eventType, event.photoNumber)) {
				intent.putExtra("filePath", device.getCloudFilePath(event.time,
						event.eventType, event.photoNumber));
				intent.putExtra("type", 3);

			} else {
				intent.putExtra("type", 2);
			}
			intent.putExtra("bindingDrive", driveObject.getBindingDrive());
			intent.setClass(ActivityScCloudEventList.this,
					ActivityScPlayBack.class);
			startActivity(intent);
		}
	};

	private OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (events.size() == 0)
				return;
			if (events.size() > view.getCount() - 1)
				return;
			else {

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private OnClickListener searchClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			System.out.println("searchOnClickListene");
			showSearchDialog();

		}
	};

	/**
	 * The date pickers change only year, month and day and keep the chosen time; the time pickers
	 * set hour and minute and zero seconds and milliseconds, so the range bounds fall on whole
	 * minutes.
	 */
	private OnClickListener startDateClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			(new CompatDatePickerDialog(mActivity,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							startCalendar.set(year, monthOfYear, dayOfMonth);
							startDateButton.setText(mDateFormat
									.format(startCalendar.getTime()));
						}
					}, startCalendar.get(Calendar.YEAR), startCalendar
							.get(Calendar.MONTH), startCalendar
							.get(Calendar.DAY_OF_MONTH))).show();
		}
	};

	private OnClickListener startTimeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			(new CompatTimePickerDialog(mActivity,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							startCalendar.set(Calendar.MINUTE, minute);
							startCalendar.set(Calendar.SECOND, 0);
							startCalendar.set(Calendar.MILLISECOND, 0);
							startTimeButton.setText(mTimeFormat
									.format(startCalendar.getTime()));
						}
					}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar
							.get(Calendar.MINUTE), true)).show();
		}
	};
	private OnClickListener endDateClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			(new CompatDatePickerDialog(mActivity,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							endCalendar.set(year, monthOfYear, dayOfMonth);
							endDateButton.setText(mDateFormat
									.format(endCalendar.getTime()));
						}
					}, endCalendar.get(Calendar.YEAR), endCalendar
							.get(Calendar.MONTH), endCalendar
							.get(Calendar.DAY_OF_MONTH))).show();
		}
	};

	private OnClickListener endTimeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			(new CompatTimePickerDialog(mActivity,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							endCalendar.set(Calendar.MINUTE, minute);
							endCalendar.set(Calendar.SECOND, 0);
							endCalendar.set(Calendar.MILLISECOND, 0);
							endTimeButton.setText(mTimeFormat
									.format(endCalendar.getTime()));
						}
					}, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar
							.get(Calendar.MINUTE), true)).show();
		}
	};

	/**
	 * Entering select mode hides the download and share buttons on every row and shows the
	 * checkboxes, through setSelectMode's adapter refresh.
	 */
	private OnClickListener selectModeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			selectMode = true;
			setSelectMode(selectMode);
		}
	};

	private OnClickListener deleteConfirmClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(logTag, "onClick: ");
			// Deletion needs at least one selected event; with none, a tip is shown and no confirm
			// dialog opens.
			boolean hasSlected = false;

			for (CloudEvent event : events) {
				if (event.selected) {
					hasSlected = true;
					break;
				}
			}

			if (hasSlected == false) {
				Toast.makeText(ActivityScCloudEventList.this,
						getText(R.string.tips_sel_events), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			dialog = new MessageDialog(ActivityScCloudEventList.this);
			dialog.setMessage(getText(R.string.tips_del_events));
			dialog.setPositiveButton(getText(R.string.btn_yes), new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("JswEvent", "Confirm to delete");
					// The progress dialog is shown on the UI thread first, then
					// deleteSelectedEvents runs on a new thread; its UI-thread part later
					// dismisses the dialog and leaves select mode.
					showDeleteProgress();
					new Thread(new Runnable() {
						@Override
						public void run() {
							deleteSelectedEvents();
						}
					}).start();
				}
			});
			dialog.setNegativeButton(getText(R.string.btn_no), new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Declining the delete also leaves select mode, which clears every selection.
					selectMode = false;
					setSelectMode(selectMode);

				}
			});
			dialog.show();
		}
	};

	private OnClickListener deleteCancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			selectMode = false;
			setSelectMode(selectMode);

		}
	};
	private OnClickListener selectAllClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each press flips the flag and writes it into every event, so two presses select all
			// and then clear all.
			selectAll = !selectAll;
			for (CloudEvent event : events) {
				event.selected = selectAll;
			}
			System.out.println("delSelAllOnClickListener, m_bSelAll="
					+ selectAll);
			eventAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * One listed cloud file: time is the drive's date-time, url is its download link, fileId names
	 * it for deletion, selected follows the row checkbox, and photoNumber stays 1 unless the
	 * eight-argument constructor sets it.
	 */
	public class CloudEvent {
		private int cameraIndex = 0;
		private int eventType = 0;
		private long time = 0;
		private boolean selected = false;
		private String url;
		private int photoNumber = 1;
		private String fileId;

		public CloudEvent(int cameraIndex, int type, long time, int status,
				String url, String imageUrl, String fileId) {
			this.cameraIndex = cameraIndex;
			this.eventType = type;
			this.time = time;
			selected = false;
			this.url = url;
			this.fileId = fileId;
		}

		public CloudEvent(int cameraIndex, int type, long time, int status,
				String url, String imageUrl, String fileId, int photoNumber) {
			this.cameraIndex = cameraIndex;
			this.eventType = type;
			this.time = time;
			selected = false;
			this.url = url;
			this.fileId = fileId;
			this.photoNumber = photoNumber;
		}

	}

	/**
	 * Draws one row per event. Reused views keep their holder in the tag, and each kind of row
	 * button shares one listener that finds its event through the position stored in the button's
	 * tag.
	 */
	public class EventListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public EventListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		private final class EventViewHolder {
			public TextView eventNameView;
			public TextView timeView;
			public CheckBox checkBox;
			public TextView downloadView;
			public TextView shareView;

		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are disabled only while the list is empty.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (events.size() == 0)
				return false;
			else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CloudEvent event = (CloudEvent) getItem(position);

			EventViewHolder holder = null;
			// Views and listeners are looked up only when a row is first inflated; recycled rows
			// get just new data and tags below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.event_list, null);
				holder = new EventViewHolder();
				holder.eventNameView = (TextView) convertView
						.findViewById(R.id.event);
				holder.timeView = (TextView) convertView
						.findViewById(com.lorsatec.sdk.R.id.time);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.check_del);
				holder.checkBox.setOnClickListener(checkClickListener);

				holder.downloadView = (TextView) convertView
						.findViewById(R.id.eventDownload);
				holder.downloadView.setOnClickListener(downloadClickListener);

				holder.shareView = (TextView) convertView
						.findViewById(R.id.eventShare);
				holder.shareView.setOnClickListener(shareClickListener);

				convertView.setTag(holder);
			} else {
				holder = (EventViewHolder) convertView.getTag();
			}
			// Type 0 reads as Video and any other type as Photo.
			String eventBuffer = (event.eventType == 0) ? "Video" : "Photo";
			holder.eventNameView.setText(eventBuffer);
			holder.eventNameView.setTypeface(null, Typeface.NORMAL);
			holder.eventNameView.setTextColor(Color.BLACK);
			holder.eventNameView.setVisibility(View.VISIBLE);

			StringBuffer timeBuffer = new StringBuffer();
			// Multi-channel devices prefix the time with a 1-based camera number; for example,
			// cameraIndex 0 is shown as camera 1.
			if (device != null && device.isMultipleChannelSupported()) {
				timeBuffer.append("camera ");
				timeBuffer.append(event.cameraIndex + 1);
				timeBuffer.append(", ");

			}
			timeBuffer.append(DateFormat.getLocalTime(event.time));
			holder.timeView.setText(timeBuffer.toString());

			// Cached files show their time in bold red, uncached ones in plain black; the
			// non-select branch below applies the same styling again.
			if (isFileCached(event.time, event.eventType, event.photoNumber)) {
				holder.timeView.setTypeface(null, Typeface.BOLD);
				holder.timeView.setTextColor(Color.RED);
			} else {
				holder.timeView.setTypeface(null, Typeface.NORMAL);
				holder.timeView.setTextColor(Color.BLACK);
			}

			// place the index assigned to the view
			holder.downloadView.setTag(position);
			holder.shareView.setTag(position);
			holder.checkBox.setTag(position);
			// The checkbox is set from the event on every bind, so a recycled row does not keep
			// another row's check state.
			holder.checkBox.setChecked(event.selected);

			// In select mode only the checkbox is shown. Outside it, a cached row offers share
			// when support_share_playback_video is true, and an uncached row offers download.
			if (selectMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.downloadView.setVisibility(View.INVISIBLE);
				holder.shareView.setVisibility(View.INVISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				if (isFileCached(event.time, event.eventType, event.photoNumber)) {
					holder.timeView.setTypeface(null, Typeface.BOLD);
					holder.timeView.setTextColor(Color.RED);
					holder.shareView
							.setVisibility((getResources()
									.getBoolean(
											R.bool.support_share_playback_video)) ? View.VISIBLE
									: View.GONE);
					holder.downloadView.setVisibility(View.GONE);
				} else {
					holder.timeView.setTypeface(null, Typeface.NORMAL);
					holder.timeView.setTextColor(Color.BLACK);
					holder.shareView.setVisibility(View.GONE);
					holder.downloadView.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		private OnClickListener shareClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position tag set in getView picks the event. Sharing happens only if the
				// file is on disk, and type 1 goes out as image/jpeg, any other type as video/mp4.
				int index = ((Integer) v.getTag());
				Log.d(logTag, "shareOnClickListener onClick: index = " + index);
				selectedEvent = events.get(index);
				if (isFileCached(selectedEvent.time, selectedEvent.eventType, 
						selectedEvent.photoNumber)) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType(selectedEvent.eventType == 1 ? "image/jpeg" : "video/mp4");
					// The cached cloud file, shared through the app's FileProvider.
					Uri uri = FileProvider.getUriForFile(ActivityScCloudEventList.this, "com.luda.farmcam.fileprovider",
							new File(device.getCloudFilePath(selectedEvent.time, selectedEvent.eventType, selectedEvent.photoNumber)));
					// The read grant lets the receiving app open the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);

					startActivity(Intent.createChooser(intent,
							getText(R.string.share_video_by)));
				}

			}
		};

		private OnClickListener checkClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkbox clicks write straight into the event, and the delete worker later reads
				// these flags. Unchecking one row clears selectAll but leaves the other rows
				// checked.
				int index = ((Integer) v.getTag());
				if (index < 0)
					return;
				CheckBox checkOn = ((CheckBox) v);
				events.get(index).selected = checkOn.isChecked();

				if (checkOn.isChecked() == false) {
					selectAll = false;
				}

			}
		};

		private OnClickListener downloadClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Already cached files only get a tip. Otherwise, a mobile connection without the
				// stored mobile_download flag shows the tip dialog first, and any other case goes
				// straight to checkAndDownload.
				int index = ((Integer) v.getTag());
				selectedEvent = events.get(index);
				if (isFileCached(selectedEvent.time, selectedEvent.eventType,
						selectedEvent.photoNumber)) {
					Toast.makeText(
							ActivityScCloudEventList.this,
							getText(R.string.file_exists_already).toString(),
							Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences settings = mActivity
							.getSharedPreferences("tips", Context.MODE_PRIVATE);
					// The key's stored value is tested, not just its presence. When there is no
					// active network the type name is null, equalsIgnoreCase returns false, and
					// the download proceeds without the tip.
					if ("mobile".equalsIgnoreCase(getNetworkTypeName())
							&& !settings.getBoolean("mobile_download", false)) {
						showMobileDownloadTip();

					} else {
						checkAndDownload();
					}
				}

			}
		};
	}

	/**
	 * Requests a drive delete for each selected event in list order and gathers those events; no
	 * result of deleteDriveFile is checked, and the gathered events are removed from the local
	 * list regardless.
	 */
	private void deleteSelectedEvents() {
		Log.d("JswEvent", "Start delete files");
		// Events are collected here, on the worker thread started from the confirm dialog, and
		// removed afterwards on the UI thread, together with the adapter's notification.
		List<CloudEvent> deleteList = Collections.synchronizedList(new LinkedList<CloudEvent>());
		for (CloudEvent event : events) {
			if (event.selected) {
				Log.d("JswEvent", "delete file " + event.fileId);
				deleteList.add(event);
				driveManager.deleteDriveFile(event.fileId);
			}
		}

		// List, adapter and button changes must happen on the UI thread. Leaving select mode also
		// clears every remaining selection.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CloudEvent event : deleteList) {
					events.remove(event);
				}
				eventAdapter.notifyDataSetChanged();
				if (deleteProgressDialog != null) {
					dismissDeleteProgress();
				}

				selectMode = false;
				setSelectMode(selectMode);
			}
		});
	}

	/**
	 * The manager for the binding drive gets this activity as its listener before the download, so
	 * progress, finish and fail callbacks come back here. The file name is photo_ or video_ plus
	 * the local 14-digit time; photos add -photoNumber.jpg and videos .mp4, so photo number 2
	 * gives photo_<timestamp>-2.jpg in the device's cloud folder.
	 */
	private void startDownload() {

		driveManager = JswDriveManager.getInstatnce(this,
				driveObject.getBindingDrive());
		driveManager.setListener(this);
		String timestamp = formatFileTime(selectedEvent.time, null);
		JswDriveFileInfo driveFile;
		if (selectedEvent.eventType == 1) {
			driveFile = new JswDriveFileInfo("photo_" + timestamp, "",
					selectedEvent.url, "", JswDriveFileEnum.IMAGE);
		} else {
			driveFile = new JswDriveFileInfo("video_" + timestamp, "",
					selectedEvent.url, "", JswDriveFileEnum.VIDEO);
		}

		String fileFolder = device.getCloudFolderPath();
		File file = new File(fileFolder);
		// The folder is created when missing; a SecurityException ends the method without starting
		// a download.
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException se) {
				return;
			}
		}
		String suffixString;
		if (selectedEvent.eventType == 1) {
			suffixString = "-" + selectedEvent.photoNumber + ".jpg";
		} else {
			suffixString = ".mp4";
		}
		String filePath = fileFolder + "/" + driveFile.getTitle()
				+ suffixString;
		driveManager.startDownloadFile(filePath, driveFile);
	}

	/**
	 * Returns the active network's type name, or null when no network is active.
	 */
	private String getNetworkTypeName() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			return activeNetInfo.getTypeName();
		}
		return null;
	}

	/**
	 * Builds the filter dialog each time it opens and recreates both calendars, with a default
	 * range from one hour ago to now in the device's zone.
	 */
	private void showSearchDialog() {
		Log.d(logTag, "searchDialog: ");

		View content = View.inflate(this, R.layout.event_search, null);
		dialog = new MessageDialog(this);
		dialog.setTitle(getResources().getString(R.string.dialog_event_filter));
		dialog.setView(content);
		dialog.setCancelable(false);
		dialog.setNegativeButton(getText(R.string.btn_cancel), null);
		dialog.setPositiveButton(getText(R.string.btn_ok), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A start later than the end is rejected with a tip; equal times pass.
				if (startCalendar.getTimeInMillis() > endCalendar
						.getTimeInMillis()) {
					Toast.makeText(
							ActivityScCloudEventList.this,
							getText(
									R.string.tips_start_time_must_occur_earlier_than_stop_time)
									.toString(), Toast.LENGTH_SHORT).show();

				} else {
					// The filter text shows the local values, formatted before the zone switch, as
					// date time~date time.
					StringBuilder filterBuilder = new StringBuilder();
					filterBuilder
							.append(mDateFormat.format(startCalendar.getTime()))
							.append(" ")
							.append(mTimeFormat.format(startCalendar.getTime()))
							.append("~")
							.append(mDateFormat.format(endCalendar.getTime()))
							.append(" ")
							.append(mTimeFormat.format(endCalendar.getTime()));
					filterText.setText(filterBuilder.toString());

					// The calendars were already computed by the formatting above, so switching
					// the zone keeps their instants, and the milliseconds passed to searchByTime
					// do not depend on the zone.
					startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
					endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
					searchByTime(startCalendar.getTimeInMillis(),
							endCalendar.getTimeInMillis(), 0);
				}
			}
		});
		Spinner cameraListSpinner = (Spinner) content
				.findViewById(R.id.spinner_cam_index);
		startDateButton = (Button) content
				.findViewById(R.id.btn_event_startdate);
		startTimeButton = (Button) content
				.findViewById(R.id.btn_event_starttime);
		endDateButton = (Button) content.findViewById(R.id.btn_event_enddate);
		endTimeButton = (Button) content.findViewById(R.id.btn_event_endtime);
		startDateButton.setOnClickListener(startDateClickListener);
		startTimeButton.setOnClickListener(startTimeClickListener);
		endDateButton.setOnClickListener(endDateClickListener);
		endTimeButton.setOnClickListener(endTimeClickListener);

		startCalendar = Calendar.getInstance(TimeZone.getDefault());
		endCalendar = Calendar.getInstance(TimeZone.getDefault());
		startCalendar.add(Calendar.HOUR, -1);
		startDateButton.setText(mDateFormat.format(startCalendar.getTime()));
		startTimeButton.setText(mTimeFormat.format(startCalendar.getTime()));
		endDateButton.setText(mDateFormat.format(endCalendar.getTime()));
		endTimeButton.setText(mTimeFormat.format(endCalendar.getTime()));

		// The camera spinner, filled with four fixed names, is shown only when the device model is
		// 2.
		if (device.getParam().getModel() == 2) {
			cameraListSpinner.setVisibility(View.VISIBLE);
		} else {
			cameraListSpinner.setVisibility(View.GONE);
		}
		
		String[] cameraList = new String[]{"Camera 1", "Camera 2", "Camera 3", "Camera 4"};
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, cameraList);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cameraListSpinner.setAdapter(spinnerAdapter);

		dialog.show();
	}

	/**
	 * Any earlier dialog is dismissed before a new one replaces it. The cancel button stops the
	 * timer and calls stopDownloadFile on the manager, so startDownload must have set driveManager
	 * first.
	 */
	private void showDownloadDialog() {
		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
		}
		downloadProgressDialog = new ProgressDialog(mActivity);
		downloadProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		int titleId = (selectedEvent.eventType == 0) ? R.string.dialog_video_download
				: R.string.dialog_photo_download;
		downloadProgressDialog.setTitle(titleId);
		downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.setProgress(0);
		downloadProgressDialog.setButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						refreshTimer.stopTimer();
						driveManager.stopDownloadFile();
					}
				});
		downloadProgressDialog.setMessage(getResources().getString(
				R.string.tips_waiting));
		downloadProgressDialog.show();

		// Clears the tick count, the running totals and the sample count before the one-second
		// timer starts, so the average covers this download.
		timerTicks = 0;
		elapsedBytes = 0;
		totalBytesKbps = 0;
		sampleCount = 0;
		refreshTimer.startTimer(1 * 1000);
	}

	/**
	 * Runs on the UI thread, so drive callbacks can call it; it ends a search by re-enabling the
	 * search button and removing the loading footer before the no-event toast.
	 */
	private void showNoEventToast() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				searchButton.setEnabled(true);
				eventListView.removeFooterView(loadingFooterView);
				Toast.makeText(ActivityScCloudEventList.this,
						getText(R.string.toast_search_no_event),
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * ProgressDialog.show creates and shows a new dialog; it is kept here so deleteSelectedEvents
	 * can dismiss it.
	 */
	private void showDeleteProgress() {
		deleteProgressDialog = null;
		deleteProgressDialog = ProgressDialog.show(this, "",
				getText(R.string.tips_deleting));
		System.out.println("ProgressDialog.show");
	}

	/**
	 * Downloads need mounted external storage; startDownload runs before showDownloadDialog, so
	 * the dialog's cancel button finds the manager already set.
	 */
	private void checkAndDownload() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			startDownload();
			showDownloadDialog();
		} else {
			Toast.makeText(ActivityScCloudEventList.this, R.string.tips_save1,
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Synchronized with dismissDeleteProgress. The timer is stopped even if the download dialog
	 * was already cleared.
	 */
	private synchronized void dismissDownloadDialog() {
		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
			downloadProgressDialog = null;
		}
		refreshTimer.stopTimer();
	}

	private synchronized void dismissDeleteProgress() {
		if (deleteProgressDialog != null) {
			deleteProgressDialog.dismiss();
			deleteProgressDialog = null;
		}
	}

	/**
	 * The don't-show-again box saves mobile_download on every toggle with commit, so unchecking it
	 * before OK brings the tip back for later downloads. OK continues to checkAndDownload; Cancel
	 * has no listener.
	 */
	private void showMobileDownloadTip() {
		View contentView = View.inflate(this, R.layout.check_box, null);
		dialog = new MessageDialog(this);
		dialog.setView(contentView);
		dialog.setCancelable(false);
		TextView txtDialogMsg = (TextView) contentView
				.findViewById(R.id.textView_alert_msg);
		CheckBox chkDontShow = (CheckBox) contentView
				.findViewById(R.id.checkBox_dontShowAgain);
		chkDontShow.setText(R.string.tips_dont_show_again);
		txtDialogMsg.setText(R.string.tips_mobile_download);
		chkDontShow
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						SharedPreferences settings = mActivity
								.getSharedPreferences("tips",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("mobile_download", isChecked);
						editor.commit();
					}

				});

		dialog.setPositiveButton(getResources().getString(R.string.btn_ok),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						checkAndDownload();
					}

				});

		dialog.setNegativeButton(getResources()
						.getString(R.string.btn_cancel),
				null);
		dialog.show();
	}

	/**
	 * Both layout pickers choose the _rvdp variant when device.isDdv() is true.
	 */
	private int getNoConnectionLayout(P2PDev device) {
		return device.isDdv() ? R.layout.sc_no_connection_detected_rvdp
				: R.layout.sc_no_connection_detected;
	}

	private int getNoCloudStorageLayout(P2PDev device) {
		return device.isDdv() ? R.layout.sc_no_cloud_storage_rvdp
				: R.layout.sc_no_cloud_storage;
	}

	/**
	 * The view must have a parent; the new layout takes its layout parameters from that parent and
	 * is attached at the old view's index.
	 */
	private void replaceView(View view, int layoutId) {
		ViewGroup parent = (ViewGroup) view.getParent();
		int index = parent.indexOfChild(view);

		parent.removeView(view);
		parent.addView(getLayoutInflater().inflate(layoutId, parent, false),
				index);
	}

	/**
	 * Starts a search: it stores the range for OnGetFolderSuccess, clears old results, shows the
	 * loading footer and initialises the drive with the stored token, which leads to
	 * OnInitSuccess. The search button stays disabled until a file result or a failure re-enables
	 * it.
	 */
	private void searchByTime(long startTime, long endTime, int cameraIndex) {
		if (device != null) {
			searchStartTime = startTime;
			searchEndTime = endTime;
			events.clear();
			// The footer is added only when none is present, so repeated searches never stack
			// footers; setting the adapter again afterwards makes the list include it.
			if (eventListView.getFooterViewsCount() == 0) {
				eventListView.addFooterView(loadingFooterView);
			}
			eventListView.setAdapter(eventAdapter);
			Log.d("JswEvent", "Search By Time");
			driveManager = JswDriveManager.getInstatnce(this,
					driveObject.getBindingDrive());
			driveManager.setListener(this);
			driveManager.initDrive(driveObject.getDriveToken());
			searchButton.setEnabled(false);
		}
	}

	/**
	 * Swaps the toolbar between the normal buttons and the delete confirm, cancel and select-all
	 * buttons, then refreshes the rows so getView shows or hides the checkboxes.
	 */
	private void setSelectMode(boolean select) {
		if (select) {
			barTextLayout.setVisibility(View.INVISIBLE);
			deleteRecFileButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			deleteConfirmButton.setVisibility(View.VISIBLE);
			deleteCancelButton.setVisibility(View.VISIBLE);
			deleteSelectAllButton.setVisibility(View.VISIBLE);
		} else {
			selectAll = false;
			for (CloudEvent event : events) {
				event.selected = false;
			}
			barTextLayout.setVisibility(View.VISIBLE);
			deleteRecFileButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			deleteConfirmButton.setVisibility(View.GONE);
			deleteCancelButton.setVisibility(View.GONE);
			deleteSelectAllButton.setVisibility(View.GONE);
		}
		eventAdapter.notifyDataSetChanged();
	}

	/**
	 * The output depends only on the instant and the device's default zone, because the
	 * formatter's zone is set to the default on each call; the calendar's own zone does not change
	 * the printed value.
	 */
	private String formatFileTime(long timeInMillis, TimeZone timeZone) {
		Calendar cal = null;
		if (timeZone == null)
			cal = Calendar.getInstance();
		else
			cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(timeInMillis);
		mFileNameFormat.setTimeZone(TimeZone.getDefault());
		return mFileNameFormat.format(cal.getTime());
	}

	/**
	 * A file counts as cached when anything exists at the device's cloud path for this time, type
	 * and photo number; no size or completeness check is made.
	 */
	public boolean isFileCached(long time, int recordType, int photoNumber) {
		File eventFile = new File(device.getCloudFilePath(time, recordType,
				photoNumber));
		if (eventFile.exists())
			return true;

		return false;
	}

	/**
	 * Counts one progress callback; it locks the same object as the rate block in
	 * updateTransferSpeed, so an increment cannot overlap the read and reset there.
	 */
	public synchronized void addDownloadedPacket() {
		bytesInInterval++;
	}
	
	/**
	 * Runs once per timer tick. The callbacks counted since the last tick become a rate of count
	 * times 32 per second, and that rate is added to a running total for the average. For example,
	 * ticks with 5 and then 10 callbacks give 160 and 320, a total of 480 over 2 samples, and an
	 * average of 240.
	 */
	public void updateTransferSpeed(long second) {
		sampleCount++;
		elapsedBytes += bytesInInterval;
		if (second <= 0)
			return;

		synchronized (this) {
			long bitrate = bytesInInterval * 4 * 8 / second;
			totalBytesKbps += bitrate;
			long avgRate = totalBytesKbps / sampleCount;
			// A zero average gives 60 as the remaining estimate; otherwise the outstanding amount
			// is scaled by the same factor of 32 and divided by the average.
			int remaining = (avgRate == 0) ? 60 : (int) ((totalSize - elapsedBytes)
					* 4 * 8 / avgRate);
			if (remaining >= 60) {
				String.format(Locale.getDefault(), "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
						getResources().getString(R.string.tips_waiting),
						bitrate, " Kbps", "(avg. ", avgRate, " Kbps)",
						getText(R.string.txt_RemainingTime), remaining / 60,
						getText(R.string.txt_minute));
			} else {
				String.format(Locale.getDefault(), "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
						getResources().getString(R.string.tips_waiting),
						bitrate, " Kbps", "(avg. ", avgRate, " Kbps)",
						getText(R.string.txt_RemainingTime), remaining,
						getText(R.string.txt_seconds));
			}

			String msg = String.format("%s",
					getResources().getString(R.string.tips_waiting));

			// The dialog's message is set to the waiting text alone.
			if (downloadProgressDialog != null)
				downloadProgressDialog.setMessage(msg);
			bytesInInterval = 0;
			// A tick with no callbacks drops the running total and the sample count, so the
			// average restarts after a stall; for example, a zero tick after 160 and 320 resets
			// both, and a following 320 tick averages to 320.
			if (bitrate == 0) {
				totalBytesKbps = 0;
				sampleCount = 0;
			}
		}
	}
}
