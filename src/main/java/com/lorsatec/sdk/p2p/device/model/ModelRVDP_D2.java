/*
 * Takes every ModelRVDP_D2R answer but turns sensor setup off and returns a sensor manager built
 * from an empty byte array, a new one on each call.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelRVDP_D2 extends ModelRVDP_D2R {
	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		byte[] bytesSupportedSensorValue = new byte[] {};
		return new SupportedSensorManager(bytesSupportedSensorValue);
	}

	@Override
	public boolean isSupportSensorSetup() {
		return false;
	}
}
