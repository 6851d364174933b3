/*
 * Shows a live camera view above six pan controls and turns each tap into an action bundle for the
 * host activity. onAttach stores the host activity as the listener. onCreateView inflates the
 * layout and wires every control to one shared click listener. onActivityCreated picks the
 * software or hardware-decoded view from the application setting, attaches the static camera held
 * by FragmentActivitySensorSetup, and sizes the view area to the screen width at 16:9. onPause and
 * onResume detach and reattach that same view, and the paused flag lets a resume reattach only
 * after a pause.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.lorsatec.sdk.general.DisplayInformation;
import com.lorsatec.sdk.ui.TouchedTextureView;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;
import com.velvalia.main.MainApplication;

public class PanControlFragment extends Fragment
{
    /**
     * Receives every action bundle. onAttach assigns it by casting the host activity to
     * FragmentActivitySensorSetup, so attaching to any other activity type throws
     * ClassCastException.
     */
    SensorSetupActionListener listener = null;
    
    /**
     * Set in onActivityCreated() from the application setting. onPause() reads it to detach from the same view that onActivityCreated()
     * attached.
     */
    boolean    useHwDecode = false;
    
    /**
     * True from onPause until the next onResume. On the first resume it is false, so the camera
     * attached in onActivityCreated is not attached a second time.
     */
    private boolean paused = false;
    
    private TouchedTextureView   hwDecodeLiveView;
    
    /**
     * Container of the live view that onActivityCreated resizes to full width and a 16:9 height.
     */
    private LinearLayout liveViewArea;
    
    private TouchedView liveView = null;
    
    private ImageView arrowUpButton;
    
    private ImageView arrowDownButton;
    
    private ImageView arrowLeftButton;
    
    private ImageView arrowRightButton;
    
    private Button resetButton;

    private Button panSaveButton;
    
    View.OnClickListener panControlClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each known control sets its own code from 9 to 14. An unrecognised id clears
            // startAction, so the -1 default never reaches the listener.
            int action = -1;
            boolean startAction = true;
            switch (v.getId())
            {
                case R.id.panCtrlPt_arrow_up:
                    action = 9;
                    break;
                case R.id.panCtrlPt_arrow_down:
                    action = 10;
                    break;
                case R.id.panCtrlPt_arrow_left:
                    action = 11;

                    break;
                case R.id.panCtrlPt_arrow_right:
                    action = 12;

                    break;
                case R.id.panCtrlReset:
                    action = 13;
                    break;
                case R.id.panCtrlPanSave:
                    action = 14;
                    break;
                default:
                    startAction = false;
                    break;
            }
            
            if (startAction)
            {
                Bundle data = new Bundle();
                // The listener reads the code under the key "action"; for example, a tap on the
                // left arrow sends a bundle holding action 11.
                data.putInt("action", action);
                // Requires listener to have been set by onAttach(Activity). A null listener throws here.
                listener.onAction(data);
            }
        }
    };
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
        // Only the view chosen in onActivityCreated() was attached, so only that one is detached. The hardware
        // view also drops its surface texture listener.
        super.onPause();
        // Set before detaching so the next onResume knows to reattach.
        paused = true;
        if (useHwDecode)
        {
            if (hwDecodeLiveView != null)
            {
                hwDecodeLiveView.detachCamera();
                hwDecodeLiveView.setSurfaceTextureListener(null);
            }
        }
        else
        {
            if (liveView != null)
            {
                liveView.detachCamera();
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // onPause detached the live view; the first attach is onActivityCreated's
        if (paused)
        {
            paused = false;
            if (useHwDecode)
            {
                // A new surface texture listener replaces the null one set in onPause before the
                // camera is attached again, with the same second argument 0 used in
                // onActivityCreated.
                hwDecodeLiveView.setSurfaceTextureListener(new TouchedTextureView.TouchedSurfaceTextureListener(hwDecodeLiveView));
                hwDecodeLiveView.attachCamera(FragmentActivitySensorSetup.camera, 0);
            }
            else
            {
                liveView.attachCamera(FragmentActivitySensorSetup.camera, 0);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.setting_sensor_pan_control, container, false);
        
        liveView = (TouchedView) view.findViewById(R.id.panCtrlTochvLiveView);
        
        hwDecodeLiveView = (TouchedTextureView) view.findViewById(R.id.panCtrlTochvHwDecodeLiveView);
        
        liveViewArea = (LinearLayout) view.findViewById(R.id.panCtrlLinoutViewArea);
        // create area for view.
        RelativeLayout viewArea = (RelativeLayout) view.findViewById(R.id.panCtrlView_re_layout_parent);
        
        arrowUpButton = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_up);
        arrowDownButton = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_down);
        arrowLeftButton = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_left);
        arrowRightButton = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_right);
        
        resetButton = (Button) view.findViewById(R.id.panCtrlReset);

        panSaveButton = (Button) view.findViewById(R.id.panCtrlPanSave);
        
        // All six controls share one listener that tells them apart by view id.
        arrowUpButton.setOnClickListener(panControlClickListener);
        arrowDownButton.setOnClickListener(panControlClickListener);
        arrowLeftButton.setOnClickListener(panControlClickListener);
        arrowRightButton.setOnClickListener(panControlClickListener);
        resetButton.setOnClickListener(panControlClickListener);
        panSaveButton.setOnClickListener(panControlClickListener);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Uses the views assigned in onCreateView(LayoutInflater, ...). If it runs before they are set, the
        // view calls below throw.
        useHwDecode = ((MainApplication) getActivity().getApplication()).isHwDecodeEnabled();
        if (useHwDecode)
        {
            // Only one of the two live views is visible and attached at a time; the other is
            // hidden.
            liveView.setVisibility(View.GONE);
            hwDecodeLiveView.setVisibility(View.VISIBLE);
            hwDecodeLiveView.setSurfaceTextureListener(new TouchedTextureView.TouchedSurfaceTextureListener(hwDecodeLiveView));
            hwDecodeLiveView.attachCamera(FragmentActivitySensorSetup.camera, 0);
        }
        else
        {
            liveView.setVisibility(View.VISIBLE);
            liveView.attachCamera(FragmentActivitySensorSetup.camera, 0);
            hwDecodeLiveView.setVisibility(View.GONE);
            // In software mode the hidden hardware view keeps no surface texture listener.
            hwDecodeLiveView.setSurfaceTextureListener(null);
        }
        
        // set view size
        ViewGroup.LayoutParams liveViewAreaLayoutParams = liveViewArea.getLayoutParams();
        
        // Width is the full screen width in pixels, and the height follows by integer division;
        // for example, 1080 gives 1080 * 9 / 16 = 607.5, truncated to 607.
        liveViewAreaLayoutParams.width = DisplayInformation.getWidthPixels(getActivity());
        
        // calculate 16:9 height
        liveViewAreaLayoutParams.height = (liveViewAreaLayoutParams.width * 9) / 16 ;
        
        // setLayoutParams applies the new size, and invalidate requests a redraw with it.
        liveViewArea.setLayoutParams(liveViewAreaLayoutParams);
        liveViewArea.invalidate();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast both stores the listener and requires the host to be
        // FragmentActivitySensorSetup.
        listener = (FragmentActivitySensorSetup) activity;
    }
}
