package com.velvalia.sensor;

import android.os.Bundle;

/**
 * What the sensor setup fragments ask of their host. Every Bundle carries an int "action"; the
 * list, select and pairing pages send theirs through onSensorSetupAction, the add, edit and pan
 * pages through onAction.
 */
public interface SensorSetupActionListener {
	void onSensorSetupAction(Bundle message);

	void onAction(Bundle message);
}
