/*
 * First step of adding a sensor: it shows the sensor type's icon, suggests a numbered name, and on
 * Next sends the name with two flags to the host activity. The type comes from the "sensorType"
 * byte in the fragment arguments. The name index and the smartvest support both come from the
 * static current sensor held by FragmentActivitySensorSetup. For remote sensors it checks the
 * setup info passed to the constructor, and once the remote limit is reached it shows a dialog and
 * hides Next, so the dialog's OK button is the way forward.
 */
package com.velvalia.sensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.luda.farmcam.R;

public class SensorAddFragment extends Fragment
{
    /**
     * Set in onAttach; both the Next listener and the limit dialog's OK button call it.
     */
    SensorSetupActionListener listener = null;

    private ImageView          sensorTypeIcon;
    
    private Button             nextButton;
    
    private EditText           sensorNameEdit;
    
    private CheckBox 		   smartvestModeCheck;     
    
    /**
     * Read from the arguments in onCreateView and left at 0 when the fragment has no arguments; it
     * picks the icon, the name prefix and the flags sent on Next.
     */
    private byte sensorType = 0;
    
    /**
     * Default instance used when the no-argument constructor runs; only the TYPE_REMOTE branch of
     * onCreateView reads it.
     */
    private Ex_IOCTRLSensorSetup sensorSetupInfo = new Ex_IOCTRLSensorSetup();
    
    /**
     * The framework uses this constructor when it re-creates the fragment, so in that case
     * sensorSetupInfo is the default instance rather than one passed in earlier.
     */
    public SensorAddFragment()
    {
        super();
    }
    
    /**
     * This constructor's argument replaces the field's default instance. A null
     * argument throws when the TYPE_REMOTE branch queries it.
     */
    @SuppressLint("ValidFragment")
    public SensorAddFragment(Ex_IOCTRLSensorSetup sensorSetupInfo)
    {
        super();
        this.sensorSetupInfo = sensorSetupInfo;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_sensor_setup, container, false);
        sensorTypeIcon = (ImageView) view.findViewById(R.id.sensorSetupType);
        nextButton = (Button) view.findViewById(R.id.sensorSetupNext);
        sensorNameEdit = (EditText) view.findViewById(R.id.sensorSetupEditName);
        
        smartvestModeCheck = (CheckBox) view.findViewById(R.id.chkSmartvestMode);
        // The box is shown whenever the current sensor supports smartvest mode, but the Next
        // listener reads it only for TYPE_TAG.
        smartvestModeCheck.setVisibility(FragmentActivitySensorSetup.currentSensor.isSmartvestModeSupported() ? View.VISIBLE : View.GONE);
        
        // getArguments() returns null when no arguments were set, so the check keeps the default
        // type 0.
        Bundle data = getArguments();
        if (data != null)
        {
            sensorType = data.getByte("sensorType");
        }
        
        // Logs the type in hex; for example, type 17 is logged as "11".
        DebugName.Debug(DebugName.SENSOR_INFO, "onCreateView", "FragmentSensorAdd", "sensorType=" + Integer.toHexString(sensorType));
       
        // Stays empty when sensorType matches none of the branches below, so the name box then
        // starts blank.
        String sensorName = "";
        
        // Suggested names are numbered from mIndex minus 3; for example, mIndex 5 with type 17
        // gives "PIR#2". TYPE_MAGNETIC sets no icon and keeps the layout's image.
        if (sensorType == SensorInfo.TYPE_MAGNETIC)
        {
            sensorName = "MAG#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
        }
        else if (sensorType == SensorInfo.TYPE_PIR)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_pir01_sensorsetup));
            sensorName = "PIR#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
        }
        else if (sensorType == SensorInfo.TYPE_POWER_SWITCH)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_power_switch01_sensorsetup));
            sensorName = "Power Switch#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
        }
        else if (sensorType == SensorInfo.TYPE_INDOOR_SIREN)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_indoor_siren01_sensorsetup));
            sensorName = "Siren#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
        }
        else if (sensorType == SensorInfo.TYPE_SMOKE_DETECTOR)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_smork_detect01_sensorsetup));
            sensorName = "Smoke Detector#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
        }
        else if (sensorType == SensorInfo.TYPE_REMOTE)
        {
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_remoter01_sensorsetup));
            sensorName = "Remote#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
            
            // The limit is checked only for remotes; every other type goes straight to Next.
            if (sensorSetupInfo.isMaxRemoterQuantitiesReached())
            {
                int maxRemoterQuantities = sensorSetupInfo.getMaxRemoterQuantities();
                // R.string.remote puts the sensor type's name at the start of the message.
                showMaxQuantityDialog(R.string.remote,maxRemoterQuantities);
                // INVISIBLE hides Next but keeps its space in the layout, unlike GONE.
                nextButton.setVisibility(View.INVISIBLE);
            }
            
        }
        else if (sensorType == SensorInfo.TYPE_BUTTON)
        {
            sensorName = "Button#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_button01_sensorsetup));
        }else if (sensorType == SensorInfo.TYPE_TAG)
        {
            sensorName = "Tag#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_tag01_sensorsetup));
        }else if (sensorType == SensorInfo.TYPE_DOORCHIME)
        {
            sensorName = "Doorchime#" + (FragmentActivitySensorSetup.currentSensor.mIndex - 3);
            sensorTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_chime01_sensorsetup));
        }
        sensorNameEdit.setText(sensorName);
        
        // The click listener is attached after the name is filled in, so Next sends the suggested
        // name unless the user edits it.
        nextButton.setOnClickListener(nextClickListener);
        return view;
    }
    
    View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // go to next step
            String sensorName = sensorNameEdit.getText().toString();
            Bundle data = new Bundle();
            // Action 3 carries the name plus the locateSensor and SMARTVEST_MODE flags, and both
            // flags are put in for every type.
            data.putInt("action", 3);
            data.putString("sensorName", sensorName);
            // Only TYPE_MAGNETIC, TYPE_PIR and TYPE_SMOKE_DETECTOR ask for the locate step. Every
            // other type sends false explicitly, so the key is always present.
            if (sensorType == SensorInfo.TYPE_MAGNETIC  
                    || sensorType == SensorInfo.TYPE_PIR
                    || sensorType == SensorInfo.TYPE_SMOKE_DETECTOR)
            {
                data.putBoolean("locateSensor", true);
            }
            else
            {
                data.putBoolean("locateSensor", false);
            }
            
            // The checkbox counts only for TYPE_TAG. For every other type false is sent, even if
            // the box is visible and checked.
            if (sensorType == SensorInfo.TYPE_TAG)
            {
                data.putBoolean("SMARTVEST_MODE", smartvestModeCheck.isChecked());
            }
            else
            {
                data.putBoolean("SMARTVEST_MODE", false);
            }
            
            // Fails with a NullPointerException if onAttach has not set the listener.
            listener.onAction(data);
        }
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
    
    private void showMaxQuantityDialog(int resSensorType, int maxRemoterQuantities)
    {
        // Built from getActivity(), so this must run while the fragment is attached, as it does
        // from onCreateView.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.tips);
        
        // The message joins the type name, the first text part, the limit number and the second
        // text part, with no separators added here; for a limit of 4 the number is appended as
        // "4".
        StringBuilder sb = new StringBuilder();
        sb.append(getString(resSensorType));
        sb.append(getString(R.string.reach_sensor_max_quantities_1));
        sb.append(maxRemoterQuantities);
        sb.append(getString(R.string.reach_sensor_max_quantities_2));
        
        String msg = sb.toString();
        builder.setMessage(msg);
        // OK sends action 16 to the host and then dismisses. No cancel listener is set, so closing
        // the dialog any other way, such as with Back, sends nothing.
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Bundle data = new Bundle();
                data.putInt("action", 16);
                listener.onAction(data);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Same host cast as the other setup fragments; any other activity type throws
        // ClassCastException.
        listener = (FragmentActivitySensorSetup) activity;
    }
}
