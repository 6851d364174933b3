/*
 * Shows a splash screen, makes sure the listed runtime permissions are granted through
 * EasyPermissions, then opens ActivityMain after a delay. checkPermissions is the central step: it
 * requests the missing permissions or schedules the start. It runs again after a full grant, three
 * seconds after a denial that can still be asked again, and after the return from the app settings
 * screen. The static firstLaunch flag, cleared after the first pass, makes later passes hide the
 * image and version text and cut the delay from 3000 to 500 ms.
 */
package com.velvalia.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.luda.farmcam.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivitySplash extends Activity implements EasyPermissions.PermissionCallbacks
{
	/**
	 * Static, so the value outlives this activity instance for as long as the process runs.
	 */
	private static boolean firstLaunch = true;

	private String[] permissions = new String[] {
		Manifest.permission.READ_PHONE_STATE, 
		Manifest.permission.CAMERA, 
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO
	};

	/**
	 * Holds every delayed task; finish and onDestroy clear it, so no pending start or permission
	 * recheck runs after the activity is gone.
	 */
	private Handler handler = new Handler() {
	};

	private String getAppVersion() {
		// Stays empty if the package info cannot be read.
		String appVersionStr = "";

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (NameNotFoundException e) {
		}

		if (packageInfo != null)
			appVersionStr = packageInfo.versionName;

		return appVersionStr;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the app settings screen
		if (requestCode == 16061) {
			// Cleared so the recheck leads to the short start.
			firstLaunch = false;
			checkPermissions();
		}
	}

	private void scheduleStart() {
		// For example, a first launch with all permissions granted opens ActivityMain after 3000
		// ms, and a later pass after 500 ms.
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);

				startActivity(intent);
				finish();

				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		}, firstLaunch ? 3000 : 500);

		firstLaunch = false;
	}

	private void initViews() {
		setContentView(R.layout.activity_splash);
		int visibility = firstLaunch ? View.VISIBLE : View.GONE;
		ImageView imageViewScreen = findViewById(R.id.imageViewScreen);
		imageViewScreen.setVisibility(visibility);

		setVersionVisibility(visibility);
	}

	public void finish()
	{
		handler.removeCallbacksAndMessages(null);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		initViews();
		checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void setVersionVisibility(int visibility) {

		TextView textViewVersion_ActivitySplash = findViewById(R.id.textViewVersion);
		textViewVersion_ActivitySplash.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			textViewVersion_ActivitySplash.setText(getAppVersion());
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

		// This callback can cover only part of the set, so it goes on only when the whole set is
		// granted; a partial grant is left to onPermissionsDenied.
		firstLaunch = false;
		if (EasyPermissions.hasPermissions(this, permissions))
			checkPermissions();
	}

	private void checkPermissions() {

		// Below Android M, permissions are granted at install time, so the start is scheduled
		// without a request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, permissions)) {

			EasyPermissions.requestPermissions(this,
				"This app may not work correctly with out the requested permissions.",
					100,
				permissions);

		} else {

			scheduleStart();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

		// A permanently denied permission cannot be requested in-app again, so the user is sent to
		// the app settings; otherwise the whole request is repeated after three seconds.
		boolean permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(this, perms);
		if (permanentlyDenied) {
			new AppSettingsDialog.Builder(this).build().show();

		} else {

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkPermissions();
				}
			}, 3000);
		}
	}
}
