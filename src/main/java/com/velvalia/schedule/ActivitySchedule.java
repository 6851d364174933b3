/*
 * Hosts the schedule screens for one device picked from ActivityMain.deviceList by the index in
 * the launching intent. Screens are swapped as fragments in fragment_container: a list, or a form
 * for a single item. A ScheduleHelper talks to the device and reports back through the
 * OnScheduleHelperListener callbacks. screenState and listMode decide which toolbar controls show
 * and what back does. Each device request is wrapped in a loading dialog with a 5 s cap, and any
 * dismissal of that dialog rebuilds the list, so every create, delete or initial read ends on a
 * fresh list.
 */
package com.velvalia.schedule;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.schedule.ScheduleHelper;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;

public class ActivitySchedule extends FragmentActivity
		implements ScheduleListFragment.ScheduleListListener,
		ScheduleItemFragment.ScheduleItemListener, ScheduleHelper.OnScheduleHelperListener {

	/**
	 * Only LIST_NORMAL or LIST_DELETE are stored here. Only the more-info and delete-all clicks
	 * set LIST_DELETE, and most other handlers reset it to LIST_NORMAL. showScheduleList reads it
	 * to pick the toolbar and the list fragment's delete mode.
	 */
	public ScheduleMode listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
	/**
	 * Starts as SCHEDULE_MAIN and becomes SCHEDULE_LIST or SCHEDULE_ITEM_SETTING once a fragment
	 * is shown. The back button and back key branch on it.
	 */
	private ScheduleMode screenState = ScheduleMode.SCHEDULE_MAIN;

	/**
	 * One-shot timer that dismisses the loading dialog after 5 s if the helper never answers. It
	 * is cancelled when the helper reports completion.
	 */
	private CountDownTimer loadTimer = null;

	private ProgressDialog loadingDialog;
	private CheckBox deleteAllCheckBox;
	private ImageButton backButton, moreInfoButton;
	private TextView deleteButton;

	private ScheduleHelper scheduleHelper;
	private P2PDev device;
	/**
	 * Position in ActivityMain.deviceList, taken from the "m_curIndex" intent extra.
	 */
	private int curIndex;

	public ScheduleHelper getScheduleHelper() {
		return scheduleHelper;
	}

	/**
	 * Holds values for two separate fields: SCHEDULE_MAIN, SCHEDULE_LIST and SCHEDULE_ITEM_SETTING
	 * for screenState, and SCHEDULE_LIST_NORMAL and SCHEDULE_LIST_DELETE for listMode.
	 */
	public enum ScheduleMode {
		SCHEDULE_MAIN, SCHEDULE_LIST, SCHEDULE_ITEM_SETTING, SCHEDULE_LIST_NORMAL, SCHEDULE_LIST_DELETE
	}

	/**
	 * Called when a device operation finishes. Dismissing the dialog fires its dismiss listener,
	 * which shows the list. Cancelling the timer keeps its later onFinish from acting.
	 */
	@Override
	public void OnScheduleHelper_DismissWaitDialogListener() {
		listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		if (loadTimer != null)
			loadTimer.cancel();
	}

	/**
	 * Reason MESSAGE_UPDATE_FAIL maps to update failure, MESSAGE_CREATE_FAIL to create failure, and
	 * any other code to unknown. The callback may arrive off the UI thread, so the toast is posted
	 * with runOnUiThread.
	 */
	@Override
	public void OnScheduleHelper_Fail(int resaon) {
		int resId;
		switch (resaon) {
			case ScheduleHelper.MESSAGE_UPDATE_FAIL:
				resId = R.string.update_fail;
				break;
			case ScheduleHelper.MESSAGE_CREATE_FAIL:
				resId = R.string.create_fail;
				break;
			default:
				resId = R.string.unknown_fail;
				break;
		}

		final CharSequence message = getText(resId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivitySchedule.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A lost device link closes the whole activity.
	 */
	@Override
	public void OnScheduleHelper_DisconnectListener() {
		finish();
	}

	@Override
	public void openNewSchedule() {
		listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
		// The current item count is used as the new index, and saveSchedule treats index == size
		// as a create. Example: with 3 schedules the form opens with index 3.
		int index = scheduleHelper.getScheduleItemSize();
		showItemSetting(index);
	}

	@Override
	public void cancelEdit() {
		listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
		showScheduleList(false, true);
	}

	@Override
	public void onScheduleItemSelected(int selectedScheduleIndex) {
		listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
		showItemSetting(selectedScheduleIndex);
	}

	@Override
	public void onDeleteItemChecked(int position, boolean checked) {
		listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
		// This only marks the position in the helper's deletion set. Nothing is removed until the
		// delete button is clicked.
		scheduleHelper.setDeleteScheduleList(position, checked);
	}

	@Override
	public void saveSchedule(int scheduleIndex, int hour, int min, String mTxtContent, int repeat, int action) {
		listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
		// index == size creates, index < size updates, and a larger index is ignored. An update
		// shows the list at once without the loading dialog.
		if (scheduleIndex == scheduleHelper.getScheduleItemSize()) {
			// create
			// The list is rebuilt when this dialog is dismissed, which happens either through the
			// helper callback or after the 5 s timeout; the request goes once it shows.
			showLoadingDialog(false,true);
			scheduleHelper.createSchedule(hour, min, mTxtContent, repeat, 1, action);
		} else if (scheduleIndex < scheduleHelper.getScheduleItemSize()) {
			// update
			boolean enable = scheduleHelper.getEnable(scheduleIndex);
			scheduleHelper.updateSchedule(scheduleIndex, hour, min, mTxtContent, repeat, enable, action);
			showScheduleList(false, true);
		}
	}


	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.imgb_back: {
					listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
					if (screenState.equals(ScheduleMode.SCHEDULE_LIST))
						finish();
					else if (screenState.equals(ScheduleMode.SCHEDULE_ITEM_SETTING))
						showScheduleList(false, true);
					break;
				}
				// Both controls switch to delete mode, but only while the list is shown. The
				// checkbox state is passed as isDeleteAll, and showSwitchEnable is false in this
				// mode.
				case R.id.imgb_more_info:
				case R.id.ckb_delete_all:
					if (screenState == ScheduleMode.SCHEDULE_LIST) {
						listMode = ScheduleMode.SCHEDULE_LIST_DELETE;
						if (view.getId() == R.id.ckb_delete_all) {
							if (deleteAllCheckBox.isChecked())
								showScheduleList(true, false);
							else
								showScheduleList(false, false);
						} else
							showScheduleList(false, false);
					}
					break;
				case R.id.txv_delete:
					listMode = ScheduleMode.SCHEDULE_LIST_NORMAL;
					// With nothing marked for deletion, the list returns to normal mode without
					// contacting the device.
					if (scheduleHelper.getScheduleItemSize() == 0 || !scheduleHelper.isAnyDeletedSchedule()) {
						showScheduleList(false, true);
						return;
					}
					// The checkbox is cleared so the next delete mode starts unchecked. The dialog
					// is shown before the request so its completion callback closes it and the
					// list is rebuilt.
					deleteAllCheckBox.setChecked(false);
					showLoadingDialog(false,true);
					scheduleHelper.deleteSchedule();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the views are set up so that scheduleHelper exists for
		// readAllSchedulesStatus and for the fragments that call getScheduleHelper.
		initDevice();
		setContentView(R.layout.schedule_main);
		initViews();
		showLoadingDialog(false,true);
		// Asked once the wait shows, so an answer that comes at once still closes it.
		scheduleHelper.readAllSchedulesStatus();
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			// The dismiss listener is removed first, so closing the dialog during teardown does
			// not commit a list fragment to a dying activity.
			loadingDialog.setOnDismissListener(null);
			loadingDialog.dismiss();
		}
		if (loadTimer != null)
			loadTimer.cancel();
		scheduleHelper.stopScheduleHelper();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// From the form, the form is popped off the back stack and the list is shown. In other
			// states the key falls through to default handling.
			if (screenState == ScheduleMode.SCHEDULE_LIST && listMode == ScheduleMode.SCHEDULE_LIST_NORMAL)
				finish();
			else if (screenState == ScheduleMode.SCHEDULE_ITEM_SETTING) {
				// Popping first removes the form's back-stack entry. cancelEdit then replaces it
				// with a fresh list, and returning true consumes the key.
				getFragmentManager().popBackStack();
				cancelEdit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only the back button stays visible while editing. The form is added to the back stack so
	 * onKeyDown can pop it, and commitAllowingStateLoss lets the commit run even after the state
	 * has been saved.
	 */
	private void showItemSetting(int position) {
		screenState = ScheduleMode.SCHEDULE_ITEM_SETTING;
		deleteAllCheckBox.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.VISIBLE);
		moreInfoButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);

		Fragment newFragment = new ScheduleItemFragment();
		Bundle args = new Bundle();
		args.putInt(ScheduleItemFragment.SCHEDULE_ITEM_POS, position);
		newFragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, newFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}


	/**
	 * All four controls share clickListener, which dispatches on the view id.
	 */
	private void initViews() {
		deleteAllCheckBox = (CheckBox) findViewById(R.id.ckb_delete_all);
		backButton = (ImageButton) findViewById(R.id.imgb_back);
		moreInfoButton = (ImageButton) findViewById(R.id.imgb_more_info);
		deleteButton = (TextView) findViewById(R.id.txv_delete);

		backButton.setOnClickListener(clickListener);
		moreInfoButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		deleteAllCheckBox.setOnClickListener(clickListener);
	}

	private void initDevice() {
		// A missing extra yields -1, which leaves device and scheduleHelper unset.
		curIndex = getIntent().getIntExtra("m_curIndex", -1);
		if (curIndex < 0)
			return;
		device = ActivityMain.deviceList.get(curIndex);
		scheduleHelper = new ScheduleHelper(this, device);
	}


	/**
	 * The toolbar layout follows listMode. The three flags go to the list fragment as arguments,
	 * and the list is not added to the back stack, so it stays the base screen.
	 */
	private void showScheduleList(boolean isDeleteAll, boolean showSwitchEnable) {
		screenState = ScheduleMode.SCHEDULE_LIST;
		boolean isLongClickMode = false;
		if (listMode == ScheduleMode.SCHEDULE_LIST_NORMAL) {
			deleteAllCheckBox.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
			moreInfoButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
		} else if (listMode == ScheduleMode.SCHEDULE_LIST_DELETE) {
			deleteAllCheckBox.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			moreInfoButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			isLongClickMode = true;
		}

		Fragment newFragment = new ScheduleListFragment();
		Bundle args = new Bundle();
		args.putBoolean("isDeleteMode", isLongClickMode);
		args.putBoolean("isDeleteAll", isDeleteAll);
		args.putBoolean("showSwitchEnable", showSwitchEnable);
		newFragment.setArguments(args);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, newFragment);
		transaction.commitAllowingStateLoss();
	}

	private void showLoadingDialog(final boolean isDeleteAll, final boolean showSwitchEnable) {
		// Returning early keeps at most one dialog and one timer running at a time.
		if (loadingDialog != null && loadingDialog.isShowing())
			return;

		// Both the duration and the interval are 5000 ms, so the timer acts only through one
		// onFinish after 5 s.
		loadTimer = new CountDownTimer(5000, 5000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			}
		};
		loadTimer.start();

		String mesage = getString(R.string.btn_load) + "...";
		// The dialog is indeterminate and not cancelable, so the user cannot back out of the wait.
		loadingDialog = ProgressDialog.show(this, getString(R.string.btn_load), mesage, true, false);
		// The flags are captured here, so whichever path dismisses the dialog, timer or helper,
		// rebuilds the list with the same arguments.
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				showScheduleList(isDeleteAll, showSwitchEnable);
			}
		});
		loadingDialog.show();
	}
}
