package com.jalvotec.proximitytalk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.util.FloatMath;

final class MotionSensorListener implements SensorEventListener {
	final ProXimityTalkService service;
	
	MotionSensorListener(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public final void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Save the values of the accelerometer sensor
				ProXimityTalkService.accelerometerReadings = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				// Save the values of the magnetic field sensor
				ProXimityTalkService.magneticReadings = event.values.clone();
				break;
		}

		// Calculate the rotation matrix and store it in rotationMatrix
		boolean successful = SensorManager.getRotationMatrix(ProXimityTalkService.rotationMatrix, null, ProXimityTalkService.accelerometerReadings, ProXimityTalkService.magneticReadings);
		if (successful) {
			// Convert the rotation matrix into orientation angles
			SensorManager.getOrientation(ProXimityTalkService.rotationMatrix, ProXimityTalkService.orientationReadings);
				
			// While resetFlag is false, each reading is copied in as the new reference
			// orientation.
			if (!ProXimityTalkService.resetFlag) {
				// Store the current orientation as the reference orientation
				ProXimityTalkService.referenceOrientation = ProXimityTalkService.orientationReadings.clone();
					
				ProXimityTalkService.setResetFlag();
			}
				
			// Pass the roll angle and the z-axis acceleration
			ProXimityTalkService.processFaceDown(service, ProXimityTalkService.orientationReadings[2], ProXimityTalkService.accelerometerReadings[2]);
		}    	

		// Compute the magnitude of the acceleration vector in m/s/s and its difference to the gravitational acceleration
		float acceleration = FloatMath.sqrt(ProXimityTalkService.accelerometerReadings[0] * ProXimityTalkService.accelerometerReadings[0] + ProXimityTalkService.accelerometerReadings[1] * ProXimityTalkService.accelerometerReadings[1] + ProXimityTalkService.accelerometerReadings[2] * ProXimityTalkService.accelerometerReadings[2]);
		// At rest the magnitude is about 9.81, so this is near 0; e.g. (0, 0, 9.81) gives 0.
		float relativeAcceleration = Math.abs(acceleration - SensorManager.GRAVITY_EARTH);
		
			// Perform delta operation on the orientation angles and check which angle is most different to the reading and save that value
			float relativeOrientation = Math.max(Math.max(Math.abs(Math.abs(ProXimityTalkService.orientationReadings[0]) - Math.abs(ProXimityTalkService.referenceOrientation[0])), Math.abs(Math.abs(ProXimityTalkService.orientationReadings[1]) - Math.abs(ProXimityTalkService.referenceOrientation[1]))), Math.abs(Math.abs(ProXimityTalkService.orientationReadings[2]) - Math.abs(ProXimityTalkService.referenceOrientation[2])));

			// Only handle readings above a tenth of the gravitational acceleration
			if (acceleration > 0.980665F) {
				// Pass relative acceleration and relative orientation
				ProXimityTalkService.processMovement(service, relativeAcceleration, relativeOrientation);
			
				// Raw accelerometer values go on only while a call rings or is off-hook.
				if (!ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					ProXimityTalkService.processShake(service, ProXimityTalkService.accelerometerReadings);
				}
			}
	}
}
