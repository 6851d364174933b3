/*
 * Shows the setup activity's shared sensor list and turns user taps into action Bundles for the
 * host activity. The add image sends action 1, and tapping a row sends action 4 with the row
 * position as "listIndex". SensorAdapter reads the list held by the fragment at every call. It
 * builds each row's icon from the sensor's type and alarm state and hides rows of disabled
 * sensors. Row positions therefore match list indexes even when some rows are hidden.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.luda.farmcam.R;

import java.util.List;

/**
 * Lists the sensors held in FragmentActivitySensorSetup.sensorInfoList. The title and list layouts
 * stay hidden unless that list has at least one entry when onActivityCreated(Bundle) runs.
 */
public class SensorListFragment extends Fragment {
	/**
	 * Created in onActivityCreated and bound to sensorListView there.
	 */
	private SensorAdapter adapter;
	private ListView sensorListView;
	private LinearLayout titleLayout;
	private LinearLayout listLayout;
	private List<SensorInfo> sensors;
	private ImageView addSensorImage;
	/**
	 * Set in onAttach. Both click listeners dereference it.
	 */
	SensorSetupActionListener listener = null;
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		listener = (FragmentActivitySensorSetup) activity;
	}
    
	//Constructor
    public SensorListFragment() {
		// Keeps a reference to the list object present at construction. If the static field is
		// later pointed at another list, this fragment and its adapter go on reading the old one.
		this.sensors = FragmentActivitySensorSetup.sensorInfoList;
	}
    
        
    //Listener
    View.OnClickListener addClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Action 1 carries no other keys. The listener must already have been set by
			// onAttach(Activity), or this call throws NullPointerException.
			Bundle message = new Bundle();
			message.putInt("action", 1);
			listener.onSensorSetupAction(message);
		}
    };
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle message = new Bundle();
			message.putInt("action", 4);
			// The position indexes the same list that getItem reads, and disabled rows are hidden
			// rather than removed, so "listIndex" is the index in sensorInfoList.
			message.putInt("listIndex", position);
			listener.onSensorSetupAction(message);
		}
    	
    };
    
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This uses views found in onCreateView(LayoutInflater, ViewGroup, Bundle), so it must run after that
		// method. The layouts are only made visible here, never hidden again.
		if(sensors.size()>0){
			 titleLayout.setVisibility(LinearLayout.VISIBLE);
			 listLayout.setVisibility(LinearLayout.VISIBLE);
		}

		DebugName.Debug(DebugName.SENSOR_QUANT, "onActivityCreated", "FragmentSensorList");
		// The adapter is built from the activity, so its inflater uses the activity's context.
		adapter = new SensorAdapter(getActivity());
		sensorListView.setOnItemClickListener(itemClickListener);
		sensorListView.setAdapter(adapter);
}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		 
		 rootView = inflater.inflate(R.layout.setting_sensor_devices_list, container,
				 false);
		 addSensorImage = (ImageView) rootView.findViewById(R.id.ivAddSensor);
		 sensorListView = (ListView) rootView.findViewById(R.id.list_sensor);
		 titleLayout = (LinearLayout) rootView.findViewById(R.id.llSensorTitle);
		 listLayout = (LinearLayout) rootView.findViewById(R.id.llSensorList);
		 // Hidden by default. onActivityCreated shows them only when the list is non-empty at that
		 // moment.
		 titleLayout.setVisibility(LinearLayout.GONE);
		 listLayout.setVisibility(LinearLayout.GONE);
		 addSensorImage.setOnClickListener(addClickListener);
		 
		return rootView;
	}
	
 	//-----Sensor List adapter

   public class SensorAdapter extends BaseAdapter{
        private LayoutInflater inflater;	//Layout setting on list
        
        public SensorAdapter(Context context){
            // Inflater used by getView to create rows that cannot be recycled.
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount(){
            // Counts every sensor, including disabled ones whose rows getView hides.
            return sensors.size();
        }

        @Override
        public Object getItem(int position){
            return sensors.get(position);
        }

        @Override
        public long getItemId(int id){
            // The item id is the position itself, since sensors carry no separate id here.
            return id;
        }
        
        @Override
		public boolean isEnabled(int position) {
        	// For a non-empty list the decision is left to BaseAdapter.
        	if(sensors.size() == 0){
        		return false;
        	}else{
        		return super.isEnabled(position);
        	}
        }
       
        /**
         * Caches a row's icon and name views in the row's tag, so recycled rows skip findViewById.
         */
        private final class ViewHolder{
            public ImageView icon;
            public TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            // Read before the row is recycled. A position outside the list throws from List.get.
            SensorInfo si = (SensorInfo) getItem(position); //Get all data of item in a list
            
            // A new row is inflated and tagged only when there is nothing to recycle. Otherwise
            // the tag set here on an earlier call is reused.
            if ( convertView == null ){
                convertView = inflater.inflate(R.layout.sensor_list, parent, false);
                holder = new SensorAdapter.ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                holder.name = (TextView) convertView.findViewById(R.id.sensor_name);
                convertView.setTag(holder);
            }
            else{
                holder = (SensorAdapter.ViewHolder) convertView.getTag();
            }
            
            // Logs the position with the type in hexadecimal.
            DebugName.Debug(DebugName.SENSOR_INFO, "getView", "FragmentSensorList", "position=" + position + " mType=" + Integer.toHexString(si.mType));
            // Each of the nine types picks its "03" icon when mAlarm is 0 and its "04" icon for
            // any other value. A type matching no branch keeps whatever icon the recycled row last
            // showed.
            if (si.mType == SensorInfo.TYPE_MAGNETIC) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_mag03_sensorsetup):
							getResources().getDrawable(R.drawable.img_mag04_sensorsetup)
						);
			} else if (si.mType == SensorInfo.TYPE_PIR) {
					holder.icon.setImageDrawable(si.mAlarm == 0? 
							getResources().getDrawable(R.drawable.img_pir03_sensorsetup):
								getResources().getDrawable(R.drawable.img_pir04_sensorsetup)
						);
			} else if (si.mType == SensorInfo.TYPE_POWER_SWITCH) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_power_switch03_sensorsetup):
							getResources().getDrawable(R.drawable.img_power_switch04_sensorsetup)
					);
			} else if (si.mType == SensorInfo.TYPE_INDOOR_SIREN) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_indoor_siren03_sensorsetup):
							getResources().getDrawable(R.drawable.img_indoor_siren04_sensorsetup)
					);
			} else if (si.mType == SensorInfo.TYPE_SMOKE_DETECTOR) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_smork_detect03_sensorsetup):
							getResources().getDrawable(R.drawable.img_smork_detect04_sensorsetup)
					);
			} else if (si.mType == SensorInfo.TYPE_REMOTE) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_remoter03_sensorsetup):
							getResources().getDrawable(R.drawable.img_remoter04_sensorsetup)
					);
			} else if (si.mType == SensorInfo.TYPE_BUTTON) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_button03_sensorsetup):
							getResources().getDrawable(R.drawable.img_button04_sensorsetup)
					);
			} else if (si.mType == SensorInfo.TYPE_TAG) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_tag03_sensorsetup):
							getResources().getDrawable(R.drawable.img_tag04_sensorsetup)
					);
			} else if (si.mType == SensorInfo.TYPE_DOORCHIME) {
				holder.icon.setImageDrawable(si.mAlarm == 0? 
						getResources().getDrawable(R.drawable.img_chime03_sensorsetup):
							getResources().getDrawable(R.drawable.img_chime04_sensorsetup)
					);
			}

            // The name is set on every call because recycled rows still hold a previous sensor's
            // name.
            holder.name.setText(si.mSensorName);
            // A sensor with mEnable of 0 is hidden, but it still takes up a position in getCount.
            if(si.mEnable == 0) {
            	convertView.setVisibility(View.GONE);
            } else {
            	// a recycled row may have been hidden for a disabled sensor
            	convertView.setVisibility(View.VISIBLE);
            }

            return convertView;

        }
 	}	
		

}
