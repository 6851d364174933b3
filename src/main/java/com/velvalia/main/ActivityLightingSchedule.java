/*
 * Edits a lighting schedule: an on time and an off time, each with a weekday bitmask, and returns
 * them to the caller. Starting values come from intent extras. Tapping either time label chooses
 * which one the single TimePicker edits, and each picker change is written into that time's hour,
 * minute and label. Save reads each weekday row's toggle buttons into a bitmask and asks the
 * ScheduleFormatter for text. It returns everything under the keys it read, plus two text extras.
 * loadIntentExtras must run after initViews, because it writes into the views that initViews looks
 * up.
 */
package com.velvalia.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.luda.farmcam.R;

public class ActivityLightingSchedule extends Activity {
	private boolean onEnabled;
	private int onHour;
	private int onMinute;
	private int onWeekdays;
	private boolean offEnabled;
	private int offHour;
	private int offMinute;
	private int offWeekdays;
	private LinearLayout weekdayOnLayout;
	private LinearLayout weekdayOffLayout;
	private TextView onTimeText;
	private TextView offTimeText;
	private TimePicker timePicker;
	private Button saveButton;

	private String onScheduleText;
	private String offScheduleText;

	/**
	 * False means the picker edits the on time; true means it edits the off time.
	 */
	private boolean editingOffTime;

	private ScheduleFormatter scheduleHelper;

	private View.OnClickListener timeSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Any view other than the off-time label selects the on time.
			editingOffTime = view.getId() == R.id.tvScheduleOffTime;
			updateTimeViews();
		}
	};

	private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			setPickedTime(hourOfDay, minute);
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityLightingSchedule.this.setResult(Activity.RESULT_CANCELED);
			ActivityLightingSchedule.this.finish();
		}
	};

	// when edit finish, click the button to save record
	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// setSchedule runs first; readWeekdays then passes each checked day to appendDay. Each
			// text is read only after that, so the on text follows the on row and the off text
			// follows both rows.
			scheduleHelper.setSchedule(ActivityLightingSchedule.this, onHour, onMinute, offHour, offMinute);

			onWeekdays = readWeekdays(weekdayOnLayout);
			onScheduleText = scheduleHelper.getDaysText();

			offWeekdays = readWeekdays(weekdayOffLayout);
			offScheduleText = scheduleHelper.getTimeText();

			Intent intent = new Intent();
			// The enabled flags go back exactly as received; nothing on this screen changes them.
			intent.putExtra("onenabled", onEnabled);
			intent.putExtra("onHour", onHour);
			intent.putExtra("onMin", onMinute);
			intent.putExtra("onWeek", onWeekdays);
			intent.putExtra("offenabled", offEnabled);
			intent.putExtra("offHour", offHour);
			intent.putExtra("offMin", offMinute);
			intent.putExtra("offWeek", offWeekdays);
			intent.putExtra("scheduleOfLightingOn", onScheduleText);
			intent.putExtra("scheduleOfLightingOff", offScheduleText);
			ActivityLightingSchedule.this.setResult(Activity.RESULT_OK, intent);
			ActivityLightingSchedule.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scheduleHelper = new ScheduleFormatter();
		initViews();
		loadIntentExtras();
	}

	private void updateTimeViews() {
		// The label being edited is fully opaque and raised; the other is faded to 0.3 alpha and
		// flat.
		onTimeText.setAlpha(editingOffTime ? 0.3f : 1.0f);
		onTimeText.setElevation(editingOffTime ? 0.0f : 4.0f);
		onTimeText.setTranslationZ(editingOffTime ? 0.0f : 12.0f);
		offTimeText.setAlpha(editingOffTime ? 1.0f : 0.3f);
		offTimeText.setElevation(editingOffTime ? 4.0f : 0.0f);
		offTimeText.setTranslationZ(editingOffTime ? 12.0f : 0.0f);
		int hour = editingOffTime ? offHour : onHour;
		int minute = editingOffTime ? offMinute : onMinute;
		// editingOffTime is already switched, so any change callback fired by these setters writes
		// into the time now shown.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	private void initViews() {
		setContentView(R.layout.modify_lighting_schedule);
		weekdayOnLayout = (LinearLayout) findViewById(R.id.llRepeatWeekdayOn);
		weekdayOffLayout = (LinearLayout) findViewById(R.id.llRepeatWeekdayOff);
		onTimeText = (TextView) findViewById(R.id.tvScheduleOnTime);
		offTimeText = (TextView) findViewById(R.id.tvScheduleOffTime);
		timePicker = (TimePicker) findViewById(R.id.repeatWeekdayTimePicker);
		saveButton = (Button) findViewById(R.id.advtimeScheduleBtnSave);
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		onEnabled = intent.getBooleanExtra("onenabled", false);
		onHour = intent.getIntExtra("onHour", 0);
		onMinute = intent.getIntExtra("onMin", 0);
		onWeekdays = intent.getIntExtra("onWeek", 0);
		offEnabled = intent.getBooleanExtra("offenabled", false);
		offHour = intent.getIntExtra("offHour", 0);
		offMinute = intent.getIntExtra("offMin", 0);
		offWeekdays = intent.getIntExtra("offWeek", 0);
		scheduleHelper.setSchedule(ActivityLightingSchedule.this, onHour, onMinute, offHour, offMinute);

		applyWeekdays(onWeekdays, weekdayOnLayout);
		applyWeekdays(offWeekdays, weekdayOffLayout);
		updateTimeText(false, onHour, onMinute);
		updateTimeText(true, offHour, offMinute);
		updateTimeViews();

		// The listener is attached only after updateTimeViews has set the initial picker values,
		// so that setup does not pass through setPickedTime.
		timePicker.setIs24HourView(false);
		timePicker.setOnTimeChangedListener(timeChangedListener);
		onTimeText.setOnClickListener(timeSwitchListener);
		offTimeText.setOnClickListener(timeSwitchListener);
		saveButton.setOnClickListener(saveListener);
	}

	/**
	 * Builds the bitmask from the ToggleButton children in order, bit 0 first. Example: first and
	 * third toggles checked gives 1 | 4 = 5. Children that are not ToggleButtons fail the cast and
	 * are skipped without using a bit.
	 */
	private int readWeekdays(LinearLayout layout) {
		int resultSum = 0;
		int day = 0;

		for (int i = 0; i < layout.getChildCount(); ++i) {
			try {
				ToggleButton button = (ToggleButton) layout.getChildAt(i);

				if (button == null) {
					continue;
				}

				if (button.isChecked()) {
					resultSum |= (1 << day);
					scheduleHelper.appendDay(day);
				}

				++day;
			} catch (ClassCastException e) {
			}
		}

		return resultSum;
	}

	private void applyWeekdays(int value, LinearLayout layout) {
		int day = 0;

		for (int i = 0; i < layout.getChildCount(); ++i) {
			try {
				ToggleButton button = (ToggleButton) layout.getChildAt(i);

				if (button == null) {
					continue;
				}

				// Inverse of readWeekdays: a value of 5 checks the first and third toggles and
				// clears the rest.
				button.setChecked(((1 << day) & value) != 0);
				++day;
			} catch (ClassCastException e) {
			}
		}
	}

	private void setPickedTime(int hour, int minute) {
		updateTimeText(editingOffTime, hour, minute);
	}

	/**
	 * Used both for the initial load and for picker changes; it keeps the stored hour and minute
	 * in step with the label text.
	 */
	private void updateTimeText(boolean offTime, int hour, int minute) {
		if (offTime) {
			offHour = hour;
			offMinute = minute;
			offTimeText.setText(scheduleHelper.formatTime(hour, minute));
		} else {
			onHour = hour;
			onMinute = minute;
			onTimeText.setText(scheduleHelper.formatTime(hour, minute));
		}
	}
}
