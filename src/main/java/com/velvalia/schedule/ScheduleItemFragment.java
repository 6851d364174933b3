/*
 * Edits or creates one schedule at the position passed in its arguments. Once the host activity
 * exists, it pulls the item's stored values from the host's ScheduleHelper into the views. Hour,
 * minute and action are kept in fields as the user changes them, and the repeat-day toggle buttons
 * are packed into a bitmask. Save and cancel are handed to the host through ScheduleItemListener.
 * The host must implement that interface and must be an ActivitySchedule.
 */
package com.velvalia.schedule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lorsatec.sdk.p2p.device.extend.schedule.ScheduleHelper;
import com.luda.farmcam.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleItemFragment extends Fragment {

    private LinearLayout repeatDayLayout;
    private Spinner actionSpinner;
    private Button cancelButton, saveButton;
    private TextView timeText;
    private EditText contentEdit;

    private ScheduleHelper scheduleHelper;
    private ScheduleItemListener listener;

    /**
     * These stay 0 for a new item until the picker or spinner sets them, so a new schedule saved
     * without picking a time is sent as 00:00.
     */
    private int hour, min, actionPos;

    public static final String SCHEDULE_ITEM_POS = "ScheduleItemPos";
    /**
     * Stays 0 when there are no arguments, and becomes -1 when the arguments lack the key. A value
     * equal to the helper's item count means a new schedule.
     */
    private int itemPos = 0;

    public ScheduleItemFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to a host that does not implement ScheduleItemListener fails at once with a
        // RuntimeException, rather than later on the first click.
        if (!(activity instanceof ScheduleItemListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        listener = (ScheduleItemListener) activity;
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ScheduleItemListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        listener = (ScheduleItemListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callbacks reach a host the fragment has left.
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires an ActivitySchedule host. onActivityCreated runs after onCreateView,
        // so the views already exist when loadScheduleItem fills them.
        scheduleHelper = ((ActivitySchedule) getActivity()).getScheduleHelper();
        loadScheduleItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            itemPos = getArguments().getInt(SCHEDULE_ITEM_POS, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_item_setting, container, false);

        timeText = (TextView) view.findViewById(R.id.txv_schedule_time);
        contentEdit = (EditText) view.findViewById(R.id.edt_schedule_content);
        repeatDayLayout = (LinearLayout) view.findViewById(R.id.linout_repeat_day);
        actionSpinner = (Spinner) view.findViewById(R.id.spin_schedule_action);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        // Spinner entries come from the schedule_action array, and the chosen position is what
        // gets saved as the action.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.schedule_action,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(itemSelectedListener);

        timeText.setOnClickListener(clickListener);
        repeatDayLayout.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        return view;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txv_schedule_time:
                    showTimePicker();
                    break;
                case R.id.linout_repeat_day:
                    getRepeatDays((LinearLayout) v);
                    break;
                case R.id.btn_cancel:
                    listener.cancelEdit();
                    break;
                case R.id.btn_save:
                    // The repeat mask is rebuilt from the toggles at save time, and itemPos lets
                    // the host choose between create and update.
                    listener.saveSchedule(itemPos, hour, min, contentEdit.getText().toString(),
                            getRepeatDays(repeatDayLayout), actionPos);
                    break;
            }
        }
    };

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
            actionPos = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private void showTimePicker() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

        // The picker opens at the current local time in 24-hour mode, set by the final true
        // argument.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), TimePickerDialog.THEME_DEVICE_DEFAULT_DARK, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Single digits are zero-padded. Example: 9 and 5 display as "09 : 05".
                String _hour = (hourOfDay < 10 ? "0" : "") + hourOfDay;
                String _min = (minute < 10 ? "0" : "") + minute;
                timeText.setText(_hour + " : " + _min);
                hour = hourOfDay;
                min = minute;
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }


    /**
     * Bit j drives the j-th ToggleButton child, counting only toggle buttons. Other children throw
     * ClassCastException and do not advance j. Example: repeat 5 (binary 101) checks the first and
     * third toggles.
     */
    private void setRepeatDays(int repeat, LinearLayout repeatDayLayout) {
        int j = 0;
        for (int i = 0; i < repeatDayLayout.getChildCount(); i++) {
            try {
                ToggleButton childView = (ToggleButton) repeatDayLayout.getChildAt(i);
                if (childView != null) {
                    childView.setChecked(((1 << j) & repeat) != 0);
                    j++;
                }
            } catch (java.lang.ClassCastException e) {
                // children that are not toggle buttons are skipped
            }
        }
    }

    /**
     * The inverse of setRepeatDays. Example: with the first and third toggles checked, the result
     * is 1 | 4 = 5.
     */
    private int getRepeatDays(LinearLayout repeatDayLayout) {
        int repeatDays = 0;
        int j = 0;
        for (int i = 0; i < repeatDayLayout.getChildCount(); i++) {
            try {
                ToggleButton childView = (ToggleButton) repeatDayLayout.getChildAt(i);
                if (childView != null) {
                    boolean isChecked = childView.isChecked();
                    if (isChecked)
                        repeatDays = repeatDays | (1 << j);
                    j++;
                }
            } catch (java.lang.ClassCastException e) {
                // children that are not toggle buttons are skipped
            }
        }
        return repeatDays;
    }

    private void loadScheduleItem() {
        // Only existing items are loaded. For a new item, where itemPos equals the size, the form
        // keeps its layout defaults.
        if (itemPos < scheduleHelper.getScheduleItemSize()) {
            hour = scheduleHelper.getHour(itemPos);
            min = scheduleHelper.getMin(itemPos);
            String _hour = (hour < 10 ? "0" : "") + hour;
            String _min = (min < 10 ? "0" : "") + min;
            timeText.setText(_hour + " : " + _min);
            contentEdit.setText(scheduleHelper.getContent(itemPos));
            setRepeatDays(scheduleHelper.getWday(itemPos), repeatDayLayout);
            actionSpinner.setSelection(scheduleHelper.getActionPos(itemPos));
        }
    }

    /**
     * Implemented by ActivitySchedule, which performs the create or update and swaps back to the
     * list.
     */
    public interface ScheduleItemListener {
        void saveSchedule(int scheduleIndex, int hour, int min, String mTxtContent, int repeat, int action);

        void cancelEdit();
    }
}
