/*
 * Builds on ModelTypeGM8136RVDP, turning the second door lock off and turning on notification
 * language, security disable and sensor setup, with a fixed sensor list.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelRVDP_JS extends ModelTypeGM8136RVDP {
	@Override
	public boolean isSupportDoorLock2() {
		return false;
	}

	@Override
	public boolean isSupportNotificationLanguage() {
		return true;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return true;
	}

	@Override
	public boolean isSupportSensorSetup() {
		return true;
	}

	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		// Each call makes a new array and manager, so callers share no instance.
		byte[] bytesSupportedSensorValue = new byte[] { 0x19, 0x15, 0x28 };
		return new SupportedSensorManager(bytesSupportedSensorValue);
	}
}
