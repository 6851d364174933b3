/*
 * Runs the pairing screen for one sensor. It counts up or down on a timer from 0 to 30 and plays
 * the chosen sensor's animation next to a pairing-progress animation. When that progress animation
 * completes, it switches to a repair view. The sensor type always comes from
 * FragmentActivitySensorSetup.currentSensor, and actions go to the host activity as Bundles keyed
 * "action". Views found in onCreateView are used by startPairing from onActivityCreated. onPause
 * stops everything, and the next onResume restarts pairing through the same path as tapping the
 * repair image.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.luda.farmcam.R;

public class PairingFragment extends Fragment implements TimerRefresh.IUpdate {
	/**
	 * Set in onAttach. Any use before then throws NullPointerException.
	 */
	SensorSetupActionListener listener = null;
	private RelativeLayout progressLayout;
	private ImageView progressImage;
	private ImageView repairImage;
	private ImageView sensorTypeImage;
	private TextView progressText;
	private TextView statusText;
	private TextView tipsText;
	private AnimationDrawable animation = null;
	private PairingAnimation pairingAnimation = null;
	private TimerRefresh timer = null;
	/**
	 * Tick counter for the progress text. restartPairing resets it to 0, and onTimerUpdate
	 * increments it after each display.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Set by onPause so that only a resume following a pause restarts pairing. The first onResume
	 * after creation sees false, because onActivityCreated has already started pairing.
	 */
	private boolean paused = false;
	/**
	 * Texts as inflated from the layout, captured in onCreateView so that restartPairing can undo
	 * what showRepairState wrote.
	 */
	private CharSequence initialStatusText = null;
	private CharSequence initialTipsText = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException for any other host activity. The field's type shows
		// that the activity is used as a SensorSetupActionListener.
		listener = (FragmentActivitySensorSetup) activity;
	}
	// Constructor	
	public PairingFragment() {
		// The timer is created with this fragment as its IUpdate callback, so each timer tick
		// calls onTimerUpdate.
		timer = new TimerRefresh(this);
	}
	//Listener
	View.OnClickListener repairClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Resets the timer, views, texts and animations before the host is told. The host then
			// receives action 8 with no other keys.
			restartPairing();
			
			Bundle message = new Bundle();
			message.putInt("action", 8);
			listener.onSensorSetupAction(message);
			
		}
    };
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// startPairing uses views found in onCreateView(LayoutInflater, ViewGroup, Bundle), so that method
		// must have run first.
		startPairing();
    }
	
	private void startPairing() {
		// The progress animation is rebuilt from the drawable resource each time this runs. Its
		// completion callback, not the 30-tick count, is what switches the screen to the repair
		// state.
		pairingAnimation = new PairingAnimation((AnimationDrawable) getResources().getDrawable(R.drawable.animation_sensor_pairing)) {
			@Override
			void onAnimationComplete() {
				pairingAnimation.stop();
				showRepairState();
			}
		};
		// pairingAnimation must be assigned before restartPairing, which calls
		// pairingAnimation.start() at its end.
		progressImage.setImageDrawable(pairingAnimation);
		restartPairing();
	}
	
	private void showSensorTypeImage() {
		// Only the nine listed types get an image. For any other value, sensorTypeImage keeps
		// whatever drawable it already has.
		byte type = FragmentActivitySensorSetup.currentSensor.mType;
		if (type == SensorInfo.TYPE_PIR) {
			 sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir));
		} else if (type == SensorInfo.TYPE_MAGNETIC) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag));
		} else if (type == SensorInfo.TYPE_POWER_SWITCH) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch));
		} else if (type == SensorInfo.TYPE_INDOOR_SIREN) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren));
		} else if (type == SensorInfo.TYPE_SMOKE_DETECTOR) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke));
		} else if (type == SensorInfo.TYPE_REMOTE) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote));
		} else if (type == SensorInfo.TYPE_BUTTON) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_button));
		} else if (type == SensorInfo.TYPE_TAG) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_tag));
		} else if (type == SensorInfo.TYPE_DOORCHIME) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_doorchime));
		}
	}
	
	private void showRepairState() {
		// Progress is hidden but keeps its space (INVISIBLE), and the repair image becomes visible
		// and tappable again.
		progressLayout.setVisibility(RelativeLayout.INVISIBLE);
		repairImage.setVisibility(ImageView.VISIBLE);
		
		byte type = FragmentActivitySensorSetup.currentSensor.mType;
		if (type == SensorInfo.TYPE_PIR) {
			 sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir_repair));
		} else if (type == SensorInfo.TYPE_MAGNETIC) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag_repair));
		} else if (type == SensorInfo.TYPE_POWER_SWITCH) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch_repair));
		} else if (type == SensorInfo.TYPE_INDOOR_SIREN) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren_repair));
		} else if (type == SensorInfo.TYPE_SMOKE_DETECTOR) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke_repair));
		} else if (type == SensorInfo.TYPE_REMOTE) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote_repair));
		} else if (type == SensorInfo.TYPE_BUTTON) {
			// TYPE_BUTTON and TYPE_DOORCHIME reuse the same drawables as showSensorTypeImage
			// rather than a separate repair drawable.
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_button));
		} else if (type == SensorInfo.TYPE_TAG) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_tag_repair));
		} else if (type == SensorInfo.TYPE_DOORCHIME) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_doorchime));
		}
		// The cast requires the current drawable to be an AnimationDrawable. That includes the
		// case where no branch matched and the previous drawable is still set.
		animation = (AnimationDrawable) sensorTypeImage.getDrawable();
		animation.start();
		
		if (statusText != null) {
			statusText.setText(getString(R.string.pairringNotComplete));
		}
		
		if (tipsText != null) {
			tipsText.setText(getString(R.string.pairringNotCompleteTips));
		}
	}
	
	private void restartPairing() {
		// Stopping before starting keeps a second tap from leaving an earlier timer running. The
		// count is reset to 0 so the display begins again at 30, or at 0 when reversed.
		timer.stopTimer();
		timer.startTimer(1000);
		elapsedSeconds = 0;
		repairImage.setVisibility(ImageView.INVISIBLE);
		progressLayout.setVisibility(RelativeLayout.VISIBLE);
		showSensorTypeImage();
		// Restores the captured layout texts. Each is null when its view was not found.
		if (statusText != null) statusText.setText(initialStatusText);
		if (tipsText != null) tipsText.setText(initialTipsText);
		// This reads the drawable just set by showSensorTypeImage, so the animation started is the
		// normal one and not the repair variant left by showRepairState.
		animation = (AnimationDrawable) sensorTypeImage.getDrawable();
		animation.start();
		// Battery tips apply only when getContext() is non-null and its package name matches this one
		// value, and only for TYPE_BUTTON and TYPE_DOORCHIME.
		boolean showBatteryTips = ( getContext() != null && getContext().getPackageName().equals("com.abus.app2camplus.gcm")); 
		// When the tips apply, they replace the restored tips text for TYPE_BUTTON and
		// TYPE_DOORCHIME. Other types keep the restored text.
		if (showBatteryTips) {
			byte type = FragmentActivitySensorSetup.currentSensor.mType;
			if (type == SensorInfo.TYPE_BUTTON) {
				tipsText.setText(R.string.tip_insert_battery);
			} else if (type == SensorInfo.TYPE_DOORCHIME) {
				tipsText.setText(R.string.tip_insert_batteries);
			}
		}
		
		// Started last, after the views are reset, so its completion leads back into
		// showRepairState for this attempt.
		pairingAnimation.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause stopped the countdown and the animations: pair again, as the repair image does
		if (paused) {
			paused = false;
			// Calling the click listener directly both restarts pairing and sends action 8 to the
			// host, exactly as a tap would.
			repairClickListener.onClick(repairImage);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (timer != null ) timer.stopTimer();
		if (animation != null) animation.stop();
		if (pairingAnimation != null) {
			// Besides being stopped, the progress animation is reset, so the restart on resume
			// plays it from the beginning.
			pairingAnimation.stop();
			pairingAnimation.reset();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		 
		 rootView = inflater.inflate(R.layout.setting_sensor_pairring, container,
				 false);
		 progressLayout = (RelativeLayout) rootView.findViewById(R.id.rlPairingProgressStatus);
		 progressImage = (ImageView) rootView.findViewById(R.id.iv_pairring_progress);
		 repairImage = (ImageView) rootView.findViewById(R.id.ivPairingRepair);
		 sensorTypeImage = (ImageView) rootView.findViewById(R.id.iv_pairingSensorType);
		 statusText = (TextView) rootView.findViewById(R.id.pairingStatus);
		 tipsText = (TextView) rootView.findViewById(R.id.pairingTips);
		 progressText = (TextView) rootView.findViewById(R.id.tv_pairring_progress);
		 // Captured before anything overwrites the texts, so these are the layout's own strings.
		 initialStatusText = statusText != null ? statusText.getText() : null;
		 initialTipsText = tipsText != null ? tipsText.getText() : null;
		 // GONE at first, while restartPairing and showRepairState later switch only between
		 // INVISIBLE and VISIBLE.
		 repairImage.setVisibility(ImageView.GONE);
		 // Shows the type image as soon as the view exists. restartPairing sets it again when
		 // pairing starts.
		 showSensorTypeImage();
		 
		 repairImage.setOnClickListener(repairClickListener);
		 
		return rootView;
	}

	@Override
	public void onTimerUpdate() {
		if (progressText != null) {
			// Once the counter passes 30 the timer stops, so the display ends at 0 in the default
			// mode or at 30 when reversed.
			if (elapsedSeconds > 30 || elapsedSeconds > 30) {
				timer.stopTimer();
				return;
			}
			
			// With the flag true the text counts up: 0, 1, ... 30. Otherwise it shows 30 - n: at n
			// = 0 it shows "30" and n becomes 1, at n = 30 it shows "0" and n becomes 31, and the
			// next tick stops the timer.
			if (getResources().getBoolean(R.bool.pairing_countdown_reverse)) {
				progressText.setText( String.valueOf(elapsedSeconds++) );
			} else {
				progressText.setText( String.valueOf(30 - elapsedSeconds++) );
			}
		}
	}
}
