/*
 * Edits an existing sensor held as the static current sensor of FragmentActivitySensorSetup: its
 * name, an optional siren or power-switch link, smartvest mode and the door-chime melody.
 * onCreateView fills the views from that sensor and shows each option only when the sensor reports
 * support for it. The siren and power-switch boxes also need a sensor of that type in the static
 * sensor list. Pan control, delete and save each send an action bundle to the host activity, and
 * save first writes the name and link into the current sensor. Melody rows write their choice into
 * the current sensor at once, and the list is rebuilt on each resume.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.luda.farmcam.R;

public class SensorEditFragment extends Fragment
{
    /**
     * Set in onAttach from the host activity; the pan control, delete and save listeners all send
     * their bundles through it.
     */
    SensorSetupActionListener listener = null;

    private ImageView sensorTypeIcon;
    
    private EditText sensorNameEdit;
    
    private TextView panControlText;
    
    private TextView deleteText;
    
    private TextView saveText;
    
    /**
     * Starts unchecked; if it is checked at save time, mMisc takes the index of the first siren
     * found in the sensor list.
     */
    private CheckBox sirenCheck;
    
    /**
     * Starts unchecked; if it is checked at save time, mMisc takes the index of the first power
     * switch found in the sensor list.
     */
    private CheckBox powerSwitchCheck;
    
    /**
     * Its state goes out with both the delete and the save bundles, whether or not the box is
     * visible.
     */
    private CheckBox smartvestModeCheck;
    
    private ImageButton muteSoundButton;
    
    private ImageButton powerControllerButton;
    
    private LinearLayout volumeLayout;
    
    private LinearLayout melodyListLayout;
    
    private ListView melodyListView;
    
    /**
     * Created in onResume; row click listeners call it to redraw the check marks after a
     * selection.
     */
    private MelodyAdapter melodyAdapter;
    
    
    /**
     * Keeps at most one of the siren and power-switch boxes checked by clearing the other whenever
     * one is checked. setChecked(false) on a box that is already clear raises no
     * callback.
     */
    CompoundButton.OnCheckedChangeListener exclusiveCheckListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Unchecking changes nothing else, so both boxes may be clear at once.
            if (!isChecked)
            {
                return;
            }
            // Any other id is ignored, so the listener is meant only for these two boxes.
            switch (buttonView.getId())
            {
                case R.id.sensorEditChkSiren:
                    powerSwitchCheck.setChecked(false);
                    break;
                case R.id.sensorEditChkPowerSwitch:
                    sirenCheck.setChecked(false);
                    break;
            }
        }
    };
    
    View.OnClickListener panControlClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Bundle data = new Bundle();
            // Action 5 carries nothing but the code.
            data.putInt("action", 5);
            listener.onAction(data);
        }
    };
    
    View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Bundle data = new Bundle();
            data.putInt("action", 6);
            // Action 6 also carries the smartvest box state under "SMARTVEST_MODE".
            data.putBoolean("SMARTVEST_MODE", smartvestModeCheck.isChecked());
            listener.onAction(data);
        }
    };
    
    View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The bundle carries no name; the edited name reaches the rest of the code only
            // through the shared current sensor.
            FragmentActivitySensorSetup.currentSensor.mSensorName = sensorNameEdit.getText().toString();
            // mMisc keeps its old value when neither box is checked. The index is cast to byte, so
            // an index of 200 would be stored as -56.
            if (sirenCheck.isChecked())
            {
                FragmentActivitySensorSetup.currentSensor.mMisc = (byte) findSensorIndex(SensorInfo.TYPE_INDOOR_SIREN);
            }
            
            // Runs after the siren check, so its index would win if both boxes were checked;
            // exclusiveCheckListener clears one whenever the other is checked.
            if (powerSwitchCheck.isChecked())
            {
            	FragmentActivitySensorSetup.currentSensor.mMisc = (byte) findSensorIndex(SensorInfo.TYPE_POWER_SWITCH);
            }
            
            Bundle data = new Bundle();
            // Action 7 is sent after the current sensor is updated, so the receiver sees the new
            // name and mMisc.
            data.putInt("action", 7);
            data.putBoolean("SMARTVEST_MODE", smartvestModeCheck.isChecked());
            listener.onAction(data);
        }
    };
    
    /**
     * Copies the current sensor's smartvest state into the box; onCreateView calls it only when
     * smartvest mode is supported.
     */
    private void refreshSmartvestCheck(){
    	
    	smartvestModeCheck.setChecked(FragmentActivitySensorSetup.currentSensor.isSmartvestModeEnable());
    	
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter is rebuilt on every onResume() call, and row positions follow the order of the
        // melody string array.
        melodyAdapter = new MelodyAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.doorchime_melody));
        // Replacing the adapter redraws every row from the current sensor's melody index.
        melodyListView.setAdapter(melodyAdapter);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_sensor_edit, container, false);
        sensorTypeIcon = (ImageView) view.findViewById(R.id.sensorEditType);
        sensorNameEdit = (EditText) view.findViewById(R.id.sensorEditName);
        panControlText = (TextView) view.findViewById(R.id.sensorEditCameraPanControl);
        deleteText = (TextView) view.findViewById(R.id.sensorEditDelete);
        saveText = (TextView) view.findViewById(R.id.sensorEditSave);
        sirenCheck = (CheckBox) view.findViewById(R.id.sensorEditChkSiren);
        powerSwitchCheck = (CheckBox) view.findViewById(R.id.sensorEditChkPowerSwitch);
        smartvestModeCheck = (CheckBox) view.findViewById(R.id.chkSmartvestMode);
        muteSoundButton = (ImageButton) view.findViewById(R.id.imgbMuteSensorSound);
        powerControllerButton = (ImageButton) view.findViewById(R.id.imgbSensorPowerController);
        volumeLayout = (LinearLayout) view.findViewById(R.id.linoutAdjustVolume);
        melodyListLayout = (LinearLayout) view.findViewById(R.id.linout_melody_list);
        melodyListView=(ListView) view.findViewById(R.id.list_melody_list);
        // The name box starts with the stored name, and save writes it back.
        sensorNameEdit.setText(FragmentActivitySensorSetup.currentSensor.mSensorName);
        // Both boxes are cleared before their listeners are attached further down, so these calls
        // trigger no callbacks.
        sirenCheck.setChecked(false);
        powerSwitchCheck.setChecked(false);
        // A type not listed here keeps the layout's default icon.
        if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_PIR)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_pir01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_MAGNETIC)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_mag01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_POWER_SWITCH)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_power_switch01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_INDOOR_SIREN)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_indoor_siren01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_SMOKE_DETECTOR)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_smork_detect01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_REMOTE)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_remoter01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_BUTTON)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_button01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_TAG)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_tag01_sensorsetup));
        }
        else if (FragmentActivitySensorSetup.currentSensor.mType == SensorInfo.TYPE_DOORCHIME)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_chime01_sensorsetup));
        }
        
        DebugName.Debug(DebugName.SENSOR_INFO, "onCreateView", "FragmentSensorEditor", "\n mType=" + (int) FragmentActivitySensorSetup.currentSensor.mType + "\n mSensorName=" + FragmentActivitySensorSetup.currentSensor.mSensorName);
        
        if (FragmentActivitySensorSetup.currentSensor.isPowerSwitchTriggerSupported())
        {
            // Shown only when supported and a sensor of TYPE_POWER_SWITCH exists. Otherwise a
            // checked box would store (byte)-1 into mMisc on save.
            powerSwitchCheck.setVisibility((findSensorIndex(SensorInfo.TYPE_POWER_SWITCH) > -1) ? View.VISIBLE : View.GONE);
        }
        else
        {
            powerSwitchCheck.setVisibility(View.GONE);
        }
        if (FragmentActivitySensorSetup.currentSensor.isSirenTriggerSupported())
        {
            // Same rule as the power-switch box: it is visible only with support and an existing
            // siren in the list.
            sirenCheck.setVisibility((findSensorIndex(SensorInfo.TYPE_INDOOR_SIREN) > -1) ? View.VISIBLE : View.GONE);
        }
        else
        {
            sirenCheck.setVisibility(View.GONE);
        }
        
        // Each of the next five views is shown or hidden by its own support flag on the current
        // sensor.
        muteSoundButton.setVisibility(FragmentActivitySensorSetup.currentSensor.isMuteSoundSupported() ? View.VISIBLE : View.GONE);
        
        powerControllerButton.setVisibility(FragmentActivitySensorSetup.currentSensor.isSensorPowerControllerSupported() ? View.VISIBLE : View.GONE);
        
        volumeLayout.setVisibility(FragmentActivitySensorSetup.currentSensor.isAdjustVolumeSupported() ? View.VISIBLE : View.GONE);
        
        panControlText.setVisibility(FragmentActivitySensorSetup.currentSensor.isPTLocateSupported()?View.VISIBLE:View.GONE);
        
        smartvestModeCheck.setVisibility(FragmentActivitySensorSetup.currentSensor.isSmartvestModeSupported()?View.VISIBLE:View.GONE);
        
        // The melody list needs both the sensor's support flag and the support_select_melody
        // resource to be true.
        melodyListLayout.setVisibility(FragmentActivitySensorSetup.currentSensor.isDoorChimeMelodySupported() && getResources().getBoolean(R.bool.support_select_melody)?View.VISIBLE:View.GONE);
        
        // Attached only after the initial states are set, so setting those states raises no
        // exclusive-check or click callbacks.
        sirenCheck.setOnCheckedChangeListener(exclusiveCheckListener);
        powerSwitchCheck.setOnCheckedChangeListener(exclusiveCheckListener);
        panControlText.setOnClickListener(panControlClickListener);
        deleteText.setOnClickListener(deleteClickListener);
        saveText.setOnClickListener(saveClickListener);
        
        // Without support the box stays hidden and is never refreshed, and delete and save then
        // send its unchecked state.
        if(FragmentActivitySensorSetup.currentSensor.isSmartvestModeSupported()){
            refreshSmartvestCheck();
        }

        // Logs the same support flags and list lookups that decided the visibility above, so each
        // lookup runs again here.
        DebugName.Debug(DebugName.SENSOR_INFO, "onCreateView", "FragmentSensorEditor", "\n  isPowerSwitchTriggerSupported=" + FragmentActivitySensorSetup.currentSensor.isPowerSwitchTriggerSupported() + "\n  checkSensorExist(SensorInfo.TYPE_POWER_SWITCH)=" + (findSensorIndex(SensorInfo.TYPE_POWER_SWITCH) 
        		> -1) + "\n  isSirenTriggerSupported=" + FragmentActivitySensorSetup.currentSensor.isSirenTriggerSupported() + "\n  checkSensorExist(SensorInfo.TYPE_INDOOR_SIREN)=" + ( findSensorIndex(SensorInfo.TYPE_INDOOR_SIREN) > -1) + "\n  isSmartvestModeSupported = " + (FragmentActivitySensorSetup.currentSensor.isSmartvestModeSupported()));
        
        return view;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (FragmentActivitySensorSetup) activity;
    }
    
    /**
     * Scans the static sensor list in order and returns getindex() of the first sensor whose mType
     * matches. It returns -1 when none matches or the list is empty. Callers treat any value above
     * -1 as meaning that a sensor of the type exists.
     */
    private int findSensorIndex(byte sensorType)
    {
        int index = -1;
        for (SensorInfo info : FragmentActivitySensorSetup.sensorList)
        {
            if (info.mType == sensorType)
            {
                index = info.getindex();
                break;
            }
        }
        
        return index;
    }
    
    /**
     * Shows each melody name as a check box row; the checked row is the one whose position equals
     * the current sensor's door-chime melody index.
     */
    private class MelodyAdapter extends BaseAdapter
    {
        String[] melodyNames;
        
        LayoutInflater inflater;
        
        public MelodyAdapter(Context context, String[] melodyNames)
        {
            this.melodyNames = melodyNames;
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount()
        {
            // One row for each entry in the string array passed in.
            return melodyNames.length;
        }
        
        @Override
        public Object getItem(int position)
        {
            return melodyNames[position];
        }
        
        @Override
        public long getItemId(int position)
        {
            // The row id is its position, which is also the melody index stored on a click.
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            CheckBox checkbox;
            // A recycled row keeps its check box in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (null == convertView)
            {
                // Inflated with no parent, so the layout params are set in code below with zero
                // top and bottom margins.
                convertView = inflater.inflate(R.layout.check_box_text_left, null);
                checkbox = (CheckBox) convertView.findViewById(R.id.ckbContent);
                convertView.setTag(checkbox);
                
                LinearLayout.LayoutParams checkboxPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                checkboxPrams.bottomMargin = 0;
                checkboxPrams.topMargin = 0;
                checkbox.setLayoutParams(checkboxPrams);
            }
            else
            {
                checkbox = (CheckBox) convertView.getTag();
            }
            checkbox.setText((String) getItem(position));
            
            // A new listener is set on each bind so that it captures the row's current position
            // rather than an earlier one from a recycled view.
            checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row position is stored as a byte melody index, and notifyDataSetChanged
                    // rebinds the rows so that only the tapped row stays checked.
                    FragmentActivitySensorSetup.currentSensor.setDoorChimeMelodyIndex((byte)position);
                	melodyAdapter.notifyDataSetChanged();
                }
            });
            
            // Set on every bind so that a recycled row never keeps the check of the row it showed
            // before; with index 2, only the third row is checked.
            checkbox.setChecked(position == FragmentActivitySensorSetup.currentSensor.getDoorChimeMelodyIndex() ? true : false);
            return convertView;
        }
    }
}
