/*
 * Forwards each proximity reading to the service's static processProximityChange, passing this
 * service and the distance in values[0]; accuracy changes are ignored.
 */
package com.jalvotec.proximitytalk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class ProximitySensorListener implements SensorEventListener {
	final ProXimityTalkService service;
	
	ProximitySensorListener(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public final void onSensorChanged(SensorEvent event) {
		// Pass the proximity distance to the service
		ProXimityTalkService.processProximityChange(service, event.values[0]);
	}
}
