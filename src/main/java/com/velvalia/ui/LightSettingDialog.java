/*
 * Shows a lighting-settings dialog and returns the edited values through a listener. Callers load
 * starting values with loadSetting or loadValues, attach a LightSettingListener, then call show,
 * which inflates the layout and binds the spinners, a minute and second picker dialog and a dimmer
 * seek bar. Each widget callback writes straight into the shared fields, and the back button
 * copies those fields into the loaded Ex_IOCTRL_LIGHTING_SETTING before handing it to the listener
 * and dismissing. The view fields are filled only during show, so the helpers that touch them rely
 * on show having run first.
 */
package com.velvalia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING_SETTING;
import com.luda.farmcam.R;

import java.util.Locale;

public class LightSettingDialog {
    private Context context;
    private AlertDialog dialog;
    private int themeResId;
    private LightSettingListener listener;

    /**
     * Object stored by loadSetting; the back button writes the edited fields into this same
     * instance and passes it to the listener, so loadSetting must have run before the button is
     * pressed with a listener set.
     */
    private Ex_IOCTRL_LIGHTING_SETTING setting;
    private int hour = 0;
    private int minute = 0;
    /**
     * Without loaded values the timer starts at 0 minutes and 15 seconds, shown as 00:15.
     */
    private int second = 15;
    private int mode = 0;
    private int colorTemp = 0;
    private int lux = 0;
    private int sensitivity = 0;
    // Seek bar position 0..9, mapped to a dimmer of 10..100 percent
    private int dimmerIndex = 4;

    /**
     * View references looked up in show; they stay null until show runs.
     */
    private LinearLayout lightTimeLayout;
    private TextView timeText;
    private TextView lightTimeText;
    private TextView luxText;
    private TextView sensitivityText;
    private Spinner functionSpinner;
    private Spinner colorSpinner;
    private Spinner luxSpinner;
    private Spinner sensitivitySpinner;

    public LightSettingDialog(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    /**
     * Maps the seek bar position back to a percentage: index 4 gives (4 + 1) * 10 = 50.
     */
    private int getDimmerValue() {
        return (dimmerIndex + 1) * 10;
    }

    /**
     * A null setting is ignored, leaving the previous values and the previously loaded object in
     * place.
     */
    public void loadSetting(Ex_IOCTRL_LIGHTING_SETTING setting) {
        if (setting == null) {
            return;
        }
        this.setting = setting;
        loadValues(setting.getModePosition(), setting.getColorTempPosition(), setting.getLuxPosition(), setting.getSensitivityPosition(),
                   setting.getDimmer(), setting.getTime_hour(), setting.getTime_minute(), setting.getTime_sec());
    }

    /**
     * Only stores the values; the widgets read them when show builds the dialog, so calling this
     * after show leaves the visible controls unchanged.
     */
    public void loadValues(int mode, int colorTemp, int lux, int sensitivity, int dimmer, int hour, int minute, int sec) {
        this.mode = mode;
        this.colorTemp = colorTemp;
        this.lux = lux;
        this.sensitivity = sensitivity;
        this.setDimmer(dimmer);
        this.hour = hour;
        this.minute = minute;
        this.second = sec;
    }

    public void setListener(LightSettingListener listener) {
        this.listener = listener;
    }

    /**
     * Inverse of getDimmerValue: 50 gives 50 / 10 - 1 = 4. Integer division drops the units digit,
     * so 55 also gives 4.
     */
    private void setDimmer(int dimmer) {
        dimmerIndex = dimmer / 10 - 1;
    }

    /**
     * Builds a fresh AlertDialog on each call and rebinds every widget to the current field
     * values, returning the dialog so the caller can keep or dismiss it.
     */
    public AlertDialog show() {
        this.dialog = new AlertDialog.Builder(context, themeResId).create();
        dialog.show();
        // All findViewById lookups below come after this call, since the views exist only once
        // this layout is the dialog's content.
        dialog.setContentView(R.layout.liveview_light_setting);
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only what the layout itself draws visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        lightTimeLayout = (LinearLayout) dialog.findViewById(R.id.linout_light_time);
        timeText = (TextView) dialog.findViewById(R.id.txtTime);
        lightTimeText = (TextView) dialog.findViewById(R.id.tv_light_time);
        luxText = (TextView) dialog.findViewById(R.id.txtLux);
        sensitivityText = (TextView) dialog.findViewById(R.id.txtSensitivty);
        functionSpinner = (Spinner) dialog.findViewById(R.id.spin_light_function);
        colorSpinner = (Spinner) dialog.findViewById(R.id.spin_light_color);
        luxSpinner = (Spinner) dialog.findViewById(R.id.spin_light_lux);
        sensitivitySpinner = (Spinner) dialog.findViewById(R.id.spin_light_sensitivity);

        // Shows the loaded timer as mm:ss before any editing.
        updateTimeText(hour, minute, second);
        dialog.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits are written into the setting only when a listener exists; otherwise the
                // dialog just closes and the edits stay only in the fields.
                if (listener != null) {
                    setting.setData(mode, colorTemp, lux, sensitivity, getDimmerValue(), hour, minute, second);
                    listener.onSettingChanged(setting);
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.linout_light_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a nested picker dialog using the outer dialog's window context; each
                // picker change updates minute or second immediately, and the label is refreshed
                // when this dialog is dismissed.
                AlertDialog timeDialog = new AlertDialog.Builder(dialog.getWindow().getContext(),
                                                                 android.R.style.Theme_Material_Light_Dialog_Alert).create();
                timeDialog.show();
                timeDialog.setContentView(R.layout.liveview_light_setting_time_picker);

                NumberPicker minLightPicker = (NumberPicker) timeDialog.findViewById(R.id.light_minutes_picker);
                NumberPicker secLightPicker = (NumberPicker) timeDialog.findViewById(R.id.light_seconds_picker);
                setupPicker(minLightPicker, 0, minute, new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        minute = newVal;
                        // With zero minutes, the seconds start at 5
                        setupPicker(secLightPicker, minute == 0 ? 5 : 0, second, secondListener());
                        // Reads the value back because raising the lower bound can move the
                        // picker's value, keeping second in step with what the picker shows.
                        second = secLightPicker.getValue();
                    }
                });

                // Initial bounds follow the same rule as the minute listener, so 0 minutes starts
                // the seconds range at 5.
                setupPicker(secLightPicker, minute == 0 ? 5 : 0, second, secondListener());
                timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateTimeText(hour, minute, second);
                    }
                });
            }

            // Shared factory so the initial setup and every rebuild after a minute change attach
            // the same kind of seconds listener.
            private NumberPicker.OnValueChangeListener secondListener() {
                return new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        second = newVal;
                    }
                };
            }
        });

        setupSpinner(context, functionSpinner, mode, R.array.light_function, new ItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 disables the time, lux and sensitivity controls and any other
                // position enables them; because the spinner reports its selection once laid out,
                // the enabled state also follows the loaded mode on open.
                mode = position;
                boolean e = position == 1 ? false : true;
                lightTimeLayout.setEnabled(e);
                timeText.setEnabled(e);
                lightTimeText.setEnabled(e);
                luxText.setEnabled(e);
                luxSpinner.setEnabled(e);
                sensitivityText.setEnabled(e);
                sensitivitySpinner.setEnabled(e);
            }
        });

        // Color, lux and sensitivity store only the list index, and the same index is used as the
        // spinner's initial selection.
        setupSpinner(context, colorSpinner, colorTemp, R.array.light_color, new ItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                colorTemp = position;
            }
        });

        setupSpinner(context, luxSpinner, lux, R.array.light_lux, new ItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                lux = position;
            }
        });

        setupSpinner(context, sensitivitySpinner, sensitivity, R.array.light_sensitivity,
                     new ItemSelectedListener() {
                         @Override
                         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                             sensitivity = position;
                         }
                     });

        final TextView dimmerText = (TextView) dialog.findViewById(R.id.txt_light_dimmer);
        dimmerText.setText(String.format(Locale.getDefault(), "%d%%", getDimmerValue()));
        SeekBar dimmerBar = (SeekBar) dialog.findViewById(R.id.sbar_pir_sensitivity);
        // Ten steps, 0 to 9, cover dimmer values from 10 to 100 percent.
        dimmerBar.setMax(9);
        dimmerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dimmerIndex = progress;
                dimmerText.setText(String.format(Locale.getDefault(), "%d%%", getDimmerValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached, so any change from the default position 0 runs
        // onProgressChanged and refreshes the label.
        dimmerBar.setProgress(dimmerIndex);

        return dialog;
    }

    /**
     * Only minute and second are shown; hour is accepted but not displayed, so 2, 5, 9 shows
     * 05:09.
     */
    private void updateTimeText(int hour, int minute, int second) {
        lightTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minute, second));
    }

    /**
     * Fixes the range at the given lower bound up to 59; the formatter pads values to two digits,
     * so 5 shows as 05, and invalidate redraws the picker with that format.
     */
    private void setupPicker(View view, int min, int value, NumberPicker.OnValueChangeListener listener) {
        NumberPicker picker = (NumberPicker) view;
        picker.setMaxValue(59);
        picker.setMinValue(min);
        picker.setValue(value);
        picker.setOnValueChangedListener(listener);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });
        picker.invalidate();
    }

    /**
     * Fills the spinner from a string-array resource, preselects the given index and forwards each
     * selection to the local ItemSelectedListener; clearing the selection does nothing.
     */
    private void setupSpinner(Context context, View view, final int selection, int array,
                              final ItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) view;
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public interface LightSettingListener {
        void onSettingChanged(Ex_IOCTRL_LIGHTING_SETTING setting);
    }

    /**
     * Single-method callback so each spinner supplies only its selection handler.
     */
    private interface ItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    }
}
