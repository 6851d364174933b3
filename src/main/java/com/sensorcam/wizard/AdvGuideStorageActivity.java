package com.sensorcam.wizard;

import android.app.Activity;
import android.os.Bundle;

import com.luda.farmcam.R;

/**
 * The cloud-storage guide shown to a signed-in user from the advanced settings.
 */
public class AdvGuideStorageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_adv_guide_storage);
		findViewById(R.id.advGuideStorageOk).setOnClickListener(v -> finish());
	}
}
