/*
 * Turns sensor readings and call state into phone actions: answering a ringing call, switching the
 * speakerphone, ending a call, silencing the ringer, changing ringer mode and altering screen
 * brightness. The static process* methods and handleFaceDown weigh proximity, face-down, shake and
 * movement readings against ProXimityTalkBroadcastReceiver.callState and the preferences, then set
 * one of eight PendingIntents through AlarmManager, usually after a preference delay. Each alarm
 * starts this service with an extra; onStartCommand, which also takes activate, deactivate and
 * other commands, cancels all pending alarms and runs one action branch. State lives in static
 * fields, and onCreate must run first to create the alarm manager, sensors and PendingIntents.
 */
package com.jalvotec.proximitytalk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.jalvotec.adgate.AdGate;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Every field is static, so the static process* methods, which get the service passed in, and
 * onStartCommand share one state that lasts as long as the process rather than one service
 * instance; onCreate reassigns the sensor, receiver and alarm fields each time it runs.
 */
public class ProXimityTalkService extends Service
{
	// PendingIntents
	static PendingIntent answerCallIntent;
	/**
	 * Like answerCallIntent, each of these alarms is built once in onCreate with its own request
	 * code and is set or cancelled by the process* methods, handleFaceDown and onStartCommand;
	 * setting one again replaces its earlier time rather than adding a second alarm.
	 */
	static PendingIntent speakerOnIntent;
	static PendingIntent speakerOffIntent;
	static PendingIntent endCallIntent;
	static PendingIntent silenceRingerIntent;
	static PendingIntent silentModeOffIntent;
	static PendingIntent silentModeSilentIntent;
	static PendingIntent silentModeVibrationIntent;

	/**
	 * Both are kept as 0 or 1, and every automatic answer and speaker switch requires both to be
	 * 0, so a wired headset or Bluetooth SCO audio blocks them. bluetoothScoOn is read again from
	 * AudioManager before each decision instead of being trusted from an earlier reading.
	 */
	static int headsetState = 0, bluetoothScoOn = 0;

	/**
	 * Set by loadSensitivity from face_down_sensitivity: the gravity threshold is the band in m/s²
	 * around -GRAVITY_EARTH, and the tilt tolerance is the angle in radians allowed short of pi.
	 * They stay 0 until loadSensitivity first runs and keep their old values for a level it
	 * doesn't list.
	 */
	static float facedownGravityThreshold, facedownTiltTolerance;
	/**
	 * Both must be exceeded by the same reading for processMovement to count movement; set from
	 * movement_sensitivity.
	 */
	static float movementThreshold, orientationThreshold;
	/**
	 * Compared with the decayed shakeLevel sum rather than with a single reading; lower values
	 * come from the more sensitive levels.
	 */
	static float shakeThreshold;

	// Accelerometer data
	static float[] accelerometerReadings = new float[3];
	// Accelerometer data from the last shake event
	static float[] lastShakeReadings = new float[3];
	// Magnetic data
	static float[] magneticReadings = new float[3];
	// Rotation matrix
	static float[] rotationMatrix = new float[9];
	// Orientation angles (azimuth, pitch, roll)
	static float[] orientationReadings = new float[3];
	// Orientation taken as the reference after activation
	static float[] referenceOrientation = new float[3];

	/**
	 * Set by setResetFlag and cleared when the service is activated.
	 */
	static boolean resetFlag = false;

	// Whether the service is active
	private static boolean serviceActive = false;
	// Whether an incoming call is currently being answered
	static boolean answeringCall = false;
	// Whether the speaker is on
	static boolean speakerOn = false;
	// Whether the screen overlay is active
	static boolean screenOverlayActive = false;

	// Whether the proximity sensor is close to something
	static boolean proximityNear = false;
	// Whether the device is facing down
	static boolean facedown = false;
	// Whether movement has been detected
	static boolean movementDetected = false;
	// Whether a shake gesture has been detected
	static boolean shakeDetected = false;
	// The accumulated strength of the shake events
	static float shakeLevel = 0.0f;

	// Timestamps of the last sensor events
	static long lastActionTime = 0, lastMotionTime = 0, lastProximityTime = 0, lastShakeTime = 0;

	// Initial screen brightness settings
	static int initialScreenBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, initialScreenBrightness = 100;
	// Whether the initial screen brightness has been changed
	static boolean initialScreenBrightnessChanged = false;

	// The brightness value to set by the brightness task
	static int brightnessTarget = 100;

	/**
	 * Stays null on a device without a proximity sensor, and activation then registers no
	 * proximity listener. processProximityChange reads its maximum range on every call.
	 */
	static Sensor proximitySensor;
	private static SensorManager sensorManager;
	/**
	 * These flags track the current registrations so a listener is registered at most once and
	 * unregistered only while registered; they must be cleared wherever unregisterListener is
	 * called.
	 */
	private static boolean proximityListening, accelerometerListening, magneticListening;
	/**
	 * One motionListener instance serves both the accelerometer and the magnetic sensor, so a
	 * single unregisterListener(motionListener) drops both.
	 */
	private static SensorEventListener proximityListener, motionListener;

	private static Sensor accelerometerSensor;
	private static Sensor magneticSensor;

	static com.android.vending.licensing.h licenseChecker;

	/**
	 * Guards setRingerVolume so the original ring volume is saved only once per lowering;
	 * restoreRingerVolume clears it.
	 */
	private static boolean ringerVolumeLowered = false;
	/**
	 * -1 until setRingerVolume first saves the ring stream volume; it is overwritten with
	 * custom_ringer_volume_value whenever that option is on.
	 */
	private static int initialRingerVolume = -1;

	/**
	 * True while the repeating call-waiting alarm from setCallWaitingAlarm is set; a
	 * call_waiting_off command cancels the alarm only then.
	 */
	private static boolean callWaitingActive = false;
	// Whether the call was already off hook when the service was activated
	private static boolean offhookHandled = false;
	// Whether the call was ended by the service
	private static boolean callEndedByService = true;

	/**
	 * Mirrors whether startForeground is in effect, so onStartCommand calls startForeground and
	 * stopForeground only when the state changes.
	 */
	private static boolean foreground = false;

	/**
	 * Created in onCreate and used by the static methods, which assume onCreate has already run in
	 * this process.
	 */
	static AlarmManager alarmManager;
	/**
	 * Held so onDestroy can unregister the receiver that onCreate registered.
	 */
	private static ServiceEventReceiver screenStateReceiver;

	// Handles a new proximity sensor value
	static void processProximityChange(ProXimityTalkService service, float distance)
	{
		// Near and far use separate limits a third of the range in from each end, leaving a dead
		// band between them so a reading in the middle changes nothing. With a 5 cm maximum range,
		// near is below 1.67 cm and far is above 3.33 cm; a sensor that only reports 0 or 5
		// crosses both.
		float maximumRange = proximitySensor.getMaximumRange();
		float lowLimit = maximumRange / 3.0f;
		float highLimit = maximumRange - lowLimit;

		// Read on every change so a Bluetooth headset connected during the call stops the answer
		// and speaker actions below.
		bluetoothScoOn = ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE))
				.isBluetoothScoOn() ? 1 : 0;

		// True when speaker_onoff_method is the proximity method, which is also the default; only
		// then do proximity changes cancel or schedule speaker alarms.
		boolean proximitySpeaker = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
				.getString("speaker_onoff_method", service.getString(StringResources.speaker_onoff_value_proximity))
				.equals(service.getString(StringResources.speaker_onoff_value_proximity));

		// Near is entered only from far, so repeated near readings do nothing until a far reading
		// clears proximityNear.
		if (distance < lowLimit && !proximityNear)
		{
			// Actions are skipped within 1200 ms of lastProximityTime, which activation sets, yet
			// proximityNear and the timestamps below are still updated so the state stays in step
			// with the sensor.
			if (System.currentTimeMillis() - lastProximityTime > 1200L)
			{
				// Pending answer and speaker alarms are withdrawn first, so a change of proximity
				// before their delay ends cancels them and only an action scheduled below can
				// fire.
				alarmManager.cancel(answerCallIntent);
				if (proximitySpeaker)
				{
					alarmManager.cancel(speakerOnIntent);
					alarmManager.cancel(speakerOffIntent);
				}

				if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					// Auto answer needs the option on, 500 ms since the last action, no answer in
					// progress, the phone not face down, movement already seen unless
					// answer_only_moved is off, and no headset or SCO.
					if (PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
							.getBoolean("answer_call_enabled", true)
							&& System.currentTimeMillis() - lastActionTime > 500L && !answeringCall
							&& !facedown && (movementDetected
							|| !PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
							.getBoolean("answer_only_moved", false))
							&& headsetState == 0 && bluetoothScoOn == 0)
					{
						// The ringer is silenced at once so it stops while the answer waits out
						// answer_call_delay.
						service.setRingerVolume(0);

						Calendar calendar = Calendar.getInstance();
						// The delay preference holds milliseconds as a decimal string, and
						// Integer.valueOf throws on anything else. With a stored 500 the answer
						// alarm fires half a second after the sensor is covered.
						int delay = Integer.valueOf(PreferenceManager
								.getDefaultSharedPreferences(service.getApplicationContext())
								.getString("answer_call_delay", service.getString(StringResources.delay_value_500ms)));
						// RTC_WAKEUP takes wall-clock time from Calendar and can wake the device.
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, answerCallIntent);
					}
				}
				else if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					// Covering the sensor during a call schedules the speaker off, the reverse of
					// the far branch; speakerOn itself changes only when onStartCommand handles
					// the alarm.
					if (speakerOn && proximitySpeaker && System.currentTimeMillis() - lastActionTime > 500L
							&& headsetState == 0 && bluetoothScoOn == 0)
					{
						Calendar calendar = Calendar.getInstance();
						int delay = Integer.valueOf(PreferenceManager
								.getDefaultSharedPreferences(service.getApplicationContext())
								.getString("speaker_off_delay_proximity", service.getString(StringResources.delay_value_0ms)));
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, speakerOffIntent);
					}

					// With screen_off_ear the screen level is set to 0 when the ear covers the
					// sensor during a call; the far branch undoes it through
					// restoreScreenBrightness.
					if (PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
							.getBoolean("screen_off_ear", false))
						service.setScreenBrightness(0);
				}
			}

			// These assignments sit outside the timing check so the state follows the sensor even
			// when actions were suppressed; lastActionTime then holds off further proximity
			// actions for 500 ms.
			proximityNear = true;
			lastActionTime = System.currentTimeMillis();
			lastMotionTime = System.currentTimeMillis();
		}
		else if (distance > highLimit && proximityNear)
		{
			// The far branch uses a 1000 ms hold-off, shorter than the near branch's 1200 ms.
			if (System.currentTimeMillis() - lastProximityTime > 1000L)
			{
				alarmManager.cancel(answerCallIntent);
				if (proximitySpeaker)
				{
					alarmManager.cancel(speakerOnIntent);
					alarmManager.cancel(speakerOffIntent);
				}

				// Only an off-hook call reacts to the sensor being uncovered; answering a ringing
				// call is driven by covering it.
				if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					if (!speakerOn && proximitySpeaker && System.currentTimeMillis() - lastActionTime > 500L
							&& headsetState == 0 && bluetoothScoOn == 0)
					{
						Calendar calendar = Calendar.getInstance();
						int delay = Integer.valueOf(PreferenceManager
								.getDefaultSharedPreferences(service.getApplicationContext())
								.getString("speaker_on_delay_proximity", service.getString(StringResources.delay_value_1000ms)));
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, speakerOnIntent);
					}

					// With Bluetooth SCO, movement seen and bluetooth_locking_enabled, the screen
					// is set to level 100 instead of being restored; otherwise a showing overlay
					// is removed.
					if (bluetoothScoOn == 1 && movementDetected
							&& PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
							.getBoolean("bluetooth_locking_enabled", false))
						service.setScreenBrightness(100);
					else if (screenOverlayActive)
						service.restoreScreenBrightness();
				}
			}

			proximityNear = false;
			lastActionTime = System.currentTimeMillis();
			lastMotionTime = System.currentTimeMillis();
		}
	}

	// Detects whether the device is lying face down
	static void processFaceDown(ProXimityTalkService service, float angle, float gravity)
	{
		// Nothing happens while face_down_sensitivity is off, and facedown then keeps its last
		// value.
		if (!PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
				.getString("face_down_sensitivity", service.getString(StringResources.sensitivity_value_lowest))
				.equals(service.getString(StringResources.sensitivity_value_off)))
		{
			// Face down means the angle within facedownTiltTolerance of pi and the gravity reading
			// within facedownGravityThreshold of -GRAVITY_EARTH. At the lowest level that is
			// |angle| above about 3.042 rad and gravity between about -9.957 and -9.657 m/s².
			if (!facedown && Math.abs(angle) > Math.PI - facedownTiltTolerance
					&& gravity > -SensorManager.GRAVITY_EARTH - facedownGravityThreshold
					&& gravity < facedownGravityThreshold - SensorManager.GRAVITY_EARTH)
			{
				// Turning face down cancels pending answer, speaker-off and normal-ringer alarms,
				// so laying the phone down overrides an answer still waiting out its delay.
				alarmManager.cancel(answerCallIntent);
				alarmManager.cancel(speakerOffIntent);
				alarmManager.cancel(silentModeOffIntent);
				service.handleFaceDown(true);
				facedown = true;
			}
			else if (facedown && (!(Math.abs(angle) > Math.PI - facedownTiltTolerance * 2.0f)
					|| !(gravity > -SensorManager.GRAVITY_EARTH - facedownGravityThreshold * 2.0f)
					|| !(gravity < facedownGravityThreshold * 2.0f - SensorManager.GRAVITY_EARTH)))
			{
				// Leaving uses doubled tolerances as hysteresis: at the lowest level the phone
				// counts as lifted once |angle| falls to pi - 0.2 or gravity leaves about -10.107
				// to -9.507. Lifting cancels face-down alarms not yet fired, so ending, silencing
				// or speaker-on is undone if the phone is picked up before its delay ends.
				alarmManager.cancel(endCallIntent);
				alarmManager.cancel(silenceRingerIntent);
				alarmManager.cancel(speakerOnIntent);
				alarmManager.cancel(silentModeSilentIntent);
				alarmManager.cancel(silentModeVibrationIntent);
				// handleFaceDown is told the new state directly and runs before facedown is
				// updated.
				service.handleFaceDown(false);
				facedown = false;
			}
		}
	}

	// Detects a shake gesture from accelerometer values
	static void processShake(ProXimityTalkService service, float[] values)
	{
		// Shakes count only while nothing is near the sensor and movement has already been seen,
		// and only once per command, since shakeDetected is cleared in onStartCommand.
		if (!shakeDetected && !proximityNear && movementDetected
				&& !PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
				.getString("shake_sensitivity", service.getString(StringResources.sensitivity_value_medium))
				.equals(service.getString(StringResources.sensitivity_value_off)))
		{
			long currentTime = System.currentTimeMillis();
			// Samples closer than 50 ms to the last kept one are dropped without touching
			// lastShakeReadings, so each difference spans at least 50 ms.
			if (currentTime - lastShakeTime >= 50L)
			{
				// The speed is the length of the change in acceleration divided by the elapsed
				// milliseconds, scaled to per second and rounded. A change of (3, 4, 0) over 50 ms
				// gives 5 / 50 * 1000 = 100.
				float speed = (float) Math.rint(FloatMath.sqrt(
						(values[0] - lastShakeReadings[0]) * (values[0] - lastShakeReadings[0])
						+ (values[1] - lastShakeReadings[1]) * (values[1] - lastShakeReadings[1])
						+ (values[2] - lastShakeReadings[2]) * (values[2] - lastShakeReadings[2]))
						/ (currentTime - lastShakeTime) * 1000.0f);
				lastShakeTime = currentTime;
				// A copy is kept so later changes to the caller's array don't alter the baseline.
				lastShakeReadings = values.clone();

				// shakeLevel decays by 0.8 per sample and adds the new speed, so several fast
				// samples in a row are needed. With 300 each time and the medium threshold 700,
				// the level goes 300, 540, 732 and triggers on the third sample.
				if ((shakeLevel = shakeLevel * 0.8f + speed) > shakeThreshold)
				{
					shakeDetected = true;

					if ((!proximityNear || System.currentTimeMillis() - lastMotionTime <= 1000L)
							&& (PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
							.getString("end_call_method", service.getString(StringResources.end_call_value_never))
							.equals(service.getString(StringResources.end_call_value_shake))
							|| PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
							.getString("end_call_method", service.getString(StringResources.end_call_value_never))
							.equals(service.getString(StringResources.end_call_value_facedown_shake))))
					{
						// The end-call alarm is set for the current time so it fires at once, and
						// only when end_call_method is shake or face down plus shake.
						Calendar calendar = Calendar.getInstance();
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), endCallIntent);
					}

					// lastActionTime is updated even when no call is ended, which holds off
					// proximity actions for the next 500 ms.
					lastActionTime = System.currentTimeMillis();
				}
			}
		}
	}

	// Plays the selected notification (vibration or beep)
	final void playNotification(String notification)
	{
		// The notification string is compared with resource values; a string matching none of
		// them, such as the none value, plays nothing.
		if (notification.equals(getApplicationContext()
				.getString(StringResources.notification_value_vibrate)))
		{
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100L);
		}

		if (notification.equals(getApplicationContext()
				.getString(StringResources.notification_value_vibrate_long)))
		{
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300L);
		}

		else if (notification.equals(getApplicationContext()
				.getString(StringResources.notification_value_vibrate_3x)))
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// The pattern waits 0 ms and then alternates 100 ms on and 100 ms off for three
			// buzzes; repeat index -1 plays it once.
			vibrator.vibrate(new long[]{0, 100, 100, 100, 100, 100}, -1);
		}

		else if (notification.equals(getApplicationContext().getString(StringResources.notification_value_beep)))
		{
			// The beep plays on the system stream at volume 75 of the 0 to 100 scale.
			final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 75);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			// Release the tone generator once the beep has played
			new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 1000L);
		}
	}

	// Silences the ringer (level 0) or lowers its volume to the given percentage
	final void setRingerVolume(int level)
	{
		boolean telephonyError;

		// Level 0 first asks ITelephony, reached by reflection on the private getITelephony
		// method, to silence the ringer; telephonyError stays true if any step throws, and the
		// fallback below then sets the ring volume to 0.
		if (level == 0)
		{
			telephonyError = true;
			try
			{
				TelephonyManager telManager = (TelephonyManager) getApplicationContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				Class<?> telClass = Class.forName(telManager.getClass().getName());
				Method m = telClass.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				ITelephony telephonyService = (ITelephony) m.invoke(telManager);
				telephonyService.silenceRinger();
				telephonyError = false;
			}
			catch (Exception e)
			{
			}
		}
		else
			telephonyError = false;

		// Reached for any positive level, or for level 0 when the telephony route failed.
		if (telephonyError || level > 0)
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			// Only lower the volume once, and only while the ringer is in normal mode
			if (!ringerVolumeLowered && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				// Save the original volume to be restored later
				initialRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

				// With custom_ringer_volume on, the percentage scales the custom volume rather
				// than the current one, and that custom value is what restoreRingerVolume later
				// writes back.
				if (PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("custom_ringer_volume", false))
				{
					initialRingerVolume = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getInt("custom_ringer_volume_value", initialRingerVolume);
				}

				// Math.rint rounds halves to even: 7 at 50 gives 3.5 and becomes 4, while 5 at 50
				// gives 2.5 and becomes 2. FLAG_REMOVE_SOUND_AND_VIBRATE removes any queued or
				// playing sound and vibration.
				int newVolume = (int) Math.rint(initialRingerVolume * level / 100.0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

				ringerVolumeLowered = true;
			}
		}
	}

	static void turnRingerOn(ProXimityTalkService service)
	{
		// Forwards with turnOn set, so the saved volume is written back even if setRingerVolume
		// never lowered it, provided the ringer mode is normal.
		service.restoreRingerVolume(true);
	}

	// Detects movement of the device
	static void processMovement(ProXimityTalkService service, float movement, float orientationChange)
	{
		// Movement is tested only before it is first seen, while the option isn't off and nothing
		// is near the sensor.
		if (!movementDetected && !PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
				.getString("movement_sensitivity", service.getString(StringResources.sensitivity_value_medium))
				.equals(service.getString(StringResources.sensitivity_value_off)) && !proximityNear)
		{
			// Movement counts only when both the acceleration and the orientation change exceed
			// their thresholds. Once set, movementDetected stays set until the service is activated
			// again.
			if (movement > movementThreshold && orientationChange > orientationThreshold)
				movementDetected = true;

			// Because the outer test needs movementDetected false, this block runs only in the
			// call that first sets it, so the ringer drop and the Bluetooth screen level happen
			// once per activation.
			if (movementDetected)
			{
				if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_RINGING)
						&& !PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
						.getString("decrease_ringer_volume", service.getString(StringResources.ringer_volume_value_disabled))
						.equals(service.getString(StringResources.ringer_volume_value_disabled)))
				{
					// decrease_ringer_volume holds the target percentage as a string, so a stored
					// 50 halves the ring volume; only a ringing call is affected.
					service.setRingerVolume(Integer.valueOf(PreferenceManager
							.getDefaultSharedPreferences(service.getApplicationContext())
							.getString("decrease_ringer_volume", service.getString(StringResources.ringer_volume_value_disabled))));
				}

				bluetoothScoOn = ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE))
						.isBluetoothScoOn() ? 1 : 0;

				// With Bluetooth SCO and bluetooth_locking_enabled, the first movement sets screen
				// level 100, as the far branch of processProximityChange does.
				if (bluetoothScoOn == 1 && !proximityNear
						&& PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
						.getBoolean("bluetooth_locking_enabled", false))
					service.setScreenBrightness(100);
			}
		}
	}

	private void setScreenBrightness(int brightness)
	{
		// The task is given only this service; the level goes into the static brightnessTarget
		// first, and the work runs on a new thread apart from the caller.
		brightnessTarget = brightness;
		new Thread(new RestoreBrightnessTask(this)).start();
	}

	private void setCallWaitingAlarm(boolean turnOn)
	{
		final Calendar calendar = Calendar.getInstance();

		// The call-waiting alarm uses request code 0, apart from the eight action alarms, and is
		// cancelled before the optional set so repeated enables keep one alarm. When on, it first
		// fires 5 s from now and then every 5 s, each time sending call_waiting to onStartCommand,
		// which plays the call-waiting notification.
		AlarmManager callWaitingAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("call_waiting", true);
		PendingIntent callWaitingAlarmIntent = PendingIntent.getService
				(getApplicationContext(), 0, intent, 0);
		callWaitingAlarmManager.cancel(callWaitingAlarmIntent);

		if (turnOn)
			callWaitingAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 5000L, 5000L,
					callWaitingAlarmIntent);

		callWaitingActive = turnOn;
	}

	final void handleFaceDown(boolean faceDownState)
	{
		// endCall starts true and is cleared by each case that must not hang up; only a face-down
		// turn during an off-hook call with end_call_method face down or face down plus shake, and
		// no speaker switch made, keeps it.
		boolean endCall = true;

		// With no call, face down only changes ringer mode when silent_facedown is set: laying the
		// phone down schedules silent or vibrate, lifting it schedules normal mode, each after
		// silence_ringer_delay.
		if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_IDLE))
		{
			if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("silent_facedown", getApplicationContext().getString(StringResources.silent_mode_value_disabled))
					.equals(getApplicationContext().getString(StringResources.silent_mode_value_disabled)))
			{
				if (faceDownState)
				{
					if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.getString("silent_facedown", getApplicationContext().getString(StringResources.silent_mode_value_disabled))
							.equals(getApplicationContext().getString(StringResources.silent_mode_value_silent)))
					{
						final Calendar calendar = Calendar.getInstance();
						int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences
								(getApplicationContext())
								.getString("silence_ringer_delay", getString(StringResources.delay_value_1000ms)));
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, silentModeSilentIntent);
					}
					else if (PreferenceManager.getDefaultSharedPreferences
							(getApplicationContext())
							.getString("silent_facedown", getApplicationContext().getString(StringResources.silent_mode_value_disabled))
							.equals(getApplicationContext().getString(StringResources.silent_mode_value_vibration)))
					{
						final Calendar calendar = Calendar.getInstance();
						int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences
								(getApplicationContext())
								.getString("silence_ringer_delay", getString(StringResources.delay_value_1000ms)));
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, silentModeVibrationIntent);
					}
				}
				else
				{
					final Calendar calendar = Calendar.getInstance();
					int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences
							(getApplicationContext())
							.getString("silence_ringer_delay", getString(StringResources.delay_value_1000ms)));
					// Lifting always schedules normal mode, whatever the mode was before the phone
					// was laid down.
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, silentModeOffIntent);
				}
			}
		}
		else if (!faceDownState || !proximityNear || System.currentTimeMillis() - lastMotionTime <= 1000L)
		{
			// The enclosing test lets face-down turns act only when nothing is near the sensor or
			// the last proximity change is at most 1000 ms old, while lifting always acts. A
			// face-down turn on a ringing call with silence_ringer_enabled schedules silencing.
			if (faceDownState && ProXimityTalkBroadcastReceiver.callState.equals
					(TelephonyManager.EXTRA_STATE_RINGING) && (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("silence_ringer_enabled", false)))
			{
				final Calendar calendar = Calendar.getInstance();
				int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences
						(getApplicationContext())
						.getString("silence_ringer_delay", getString(StringResources.delay_value_1000ms)));
				alarmManager.set(AlarmManager.RTC_WAKEUP, delay + calendar.getTimeInMillis(), silenceRingerIntent);
			}

			// True only for an off-hook call when speaker_onoff_method is the face-down method;
			// pending speaker alarms are then cleared so only one set below can fire.
			boolean facedownSpeaker = ProXimityTalkBroadcastReceiver.callState
					.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("speaker_onoff_method", getString(StringResources.speaker_onoff_value_proximity))
					.equals(getString(StringResources.speaker_onoff_value_facedown));

			if (facedownSpeaker)
			{
				alarmManager.cancel(speakerOnIntent);
				alarmManager.cancel(speakerOffIntent);
			}

			if (faceDownState && ProXimityTalkBroadcastReceiver.callState.equals
					(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				if (!PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("end_call_method", getString(StringResources.end_call_value_never))
						.equals(getString(StringResources.end_call_value_facedown))
						&& !PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("end_call_method", getString(StringResources.end_call_value_never))
						.equals(getString(StringResources.end_call_value_facedown_shake)))
					endCall = false;
			}
			else
				endCall = false;

			// A speaker change takes the place of ending the call
			if (faceDownState && !speakerOn && facedownSpeaker)
			{
				// With a headset or SCO the speaker is left alone and endCall keeps its value, so
				// the call may still be ended.
				if (headsetState == 0 && bluetoothScoOn == 0)
				{
					final Calendar calendar = Calendar.getInstance();
					int delay = Integer.valueOf(PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getString("speaker_on_delay_facedown", getString(StringResources.delay_value_0ms)));
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, speakerOnIntent);
					endCall = false;
				}
			}
			else if (!faceDownState && speakerOn && facedownSpeaker
					&& headsetState == 0 && bluetoothScoOn == 0)
			{
				// Lifting the phone with the speaker on switches it off after
				// speaker_off_delay_facedown.
				final Calendar calendar = Calendar.getInstance();
				int delay = Integer.valueOf(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("speaker_off_delay_facedown", getString(StringResources.delay_value_1000ms)));
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, speakerOffIntent);
				endCall = false;
			}

			if (endCall)
			{
				final Calendar calendar = Calendar.getInstance();
				int delay = Integer.valueOf(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("end_call_delay", getString(StringResources.delay_value_1000ms)));
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delay, endCallIntent);
			}
		}
	}

	final void restoreRingerVolume(boolean turnOn)
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// && binds tighter than ||: it acts when the volume was lowered, or when turnOn is set and
		// the ringer mode is normal.
		if (ringerVolumeLowered || turnOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			// A lowered volume is put back in normal mode, so a ringer switched to silent or
			// vibrate in the meantime is set to normal again.
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("custom_ringer_volume", false))
			{
				// The custom value, when enabled, replaces the saved volume, so the restore lands
				// on the custom level.
				initialRingerVolume = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getInt("custom_ringer_volume_value", initialRingerVolume);
			}

			audioManager.setStreamVolume(AudioManager.STREAM_RING, initialRingerVolume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

			ringerVolumeLowered = false;
		}
	}

	static void setResetFlag()
	{
		resetFlag = true;
	}

	private void loadSensitivity()
	{
		// Each preference is read again for every comparison; a level not listed here, such as
		// off, leaves the previous threshold in place.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_lowest)))
		{
			// Higher face-down levels widen both bands, from 0.15 m/s² and 0.1 rad at the lowest
			// to 0.5 m/s² and 0.3 rad at the highest.
			facedownGravityThreshold = 0.15f;
			facedownTiltTolerance = 0.1f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_lower)))
		{
			facedownGravityThreshold = 0.2f;
			facedownTiltTolerance = 0.133f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_low)))
		{
			facedownGravityThreshold = 0.25f;
			facedownTiltTolerance = 0.167f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_medium)))
		{
			facedownGravityThreshold = 0.3f;
			facedownTiltTolerance = 0.2f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_high)))
		{
			facedownGravityThreshold = 0.37f;
			facedownTiltTolerance = 0.233f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_higher)))
		{
			facedownGravityThreshold = 0.43f;
			facedownTiltTolerance = 0.267f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("face_down_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_highest)))
		{
			facedownGravityThreshold = 0.5f;
			facedownTiltTolerance = 0.3f;
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_lowest)))
		{
			// Movement thresholds fall as sensitivity rises, from 1.8 and 1.2 at the lowest to 0.6
			// and 0.4 at the highest.
			movementThreshold = 1.8f;
			orientationThreshold = 1.2f;
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_lower)))
		{
			movementThreshold = 1.6f;
			orientationThreshold = 1.067f;
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_low)))
		{
			movementThreshold = 1.4f;
			orientationThreshold = 0.9333f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_medium)))
		{
			movementThreshold = 1.2f;
			orientationThreshold = 0.8f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_high)))
		{
			movementThreshold = 1.0f;
			orientationThreshold = 0.667f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_higher)))
		{
			movementThreshold = 0.8f;
			orientationThreshold = 0.5333f;
		}
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("movement_sensitivity", getString(StringResources.sensitivity_value_lowest)).
						equals(getString(StringResources.sensitivity_value_highest)))
		{
			movementThreshold = 0.6f;
			orientationThreshold = 0.4f;
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_lowest)))
			shakeThreshold = 1200.0f;
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_lower)))
			shakeThreshold = 1000.0f;
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_low)))
			shakeThreshold = 800.0f;
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_medium)))
			shakeThreshold = 700.0f;
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_high)))
			shakeThreshold = 600.0f;
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_higher)))
			shakeThreshold = 500.0f;
		else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("shake_sensitivity", getString(StringResources.sensitivity_value_medium)).
						equals(getString(StringResources.sensitivity_value_highest)))
			shakeThreshold = 400.0f;
	}

	private void answerIncomingCall()
	{
		// Returns at once unless the call is still ringing, so an answer alarm that fires after
		// the caller hung up does nothing.
		if (!ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_RINGING))
			return;

		// answeringCall keeps processProximityChange from scheduling a second answer until this
		// method finishes.
		answeringCall = true;

		int initialPhoneMode = AudioManager.RINGER_MODE_SILENT;

		// With muted_call_fix the ringer is silent for the length of the answer and its mode is
		// restored at the end; otherwise initialPhoneMode goes unused.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("muted_call_fix", false))
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			initialPhoneMode = audioManager.getRingerMode();
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}

		// Use the telephony service unless it failed before
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("call_answering_method", "TELEPHONY_SERVICE").equals("TELEPHONY_SERVICE")
				|| PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("call_answering_method", "TELEPHONY_SERVICE")
				.equals("TELEPHONY_SERVICE_HEADSET"))
			try
			{
				// call_answering_method is a persisted state: TELEPHONY_SERVICE calls
				// answerRingingCall through reflection and waits, TELEPHONY_SERVICE_HEADSET calls
				// it without waiting and then also uses the headset route, and HEADSET uses only
				// the headset route.
				TelephonyManager telManager = (TelephonyManager) getApplicationContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				Class<?> telClass = Class.forName(telManager.getClass().getName());
				Method m = telClass.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				ITelephony telephonyService = (ITelephony) m.invoke(telManager);
				telephonyService.answerRingingCall();

				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getString("call_answering_method", "TELEPHONY_SERVICE")
						.equals("TELEPHONY_SERVICE"))
				{
					// This wait runs on the calling thread and blocks it for up to 5 s. It reads the
					// phone's call state, as the receiver's callState can't change meanwhile.
					int count = 0;
					// Wait up to 5 seconds for the call to be answered
					while (count < 50 && telManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
					{
						try
						{
							Thread.sleep(100L);
						}
						catch (Exception e)
						{
						}
						++count;
					}
				}

				// The method is stored after every attempt: still ringing moves to
				// TELEPHONY_SERVICE_HEADSET, answered moves back to TELEPHONY_SERVICE. As the
				// headset test below reads the stored value, a failed telephony answer falls
				// through to the headset route in the same call.
				if (telManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
				{
					// The telephony service didn't answer the call, also use the headset method
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.edit()
							.putString("call_answering_method", "TELEPHONY_SERVICE_HEADSET")
							.commit();
				}
				else
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.edit()
							.putString("call_answering_method", "TELEPHONY_SERVICE")
							.commit();
			}
			catch (Exception e)
			{
				// Fall back to the headset method
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("call_answering_method", "HEADSET")
						.commit();
			}

		// After an exception HEADSET is stored, so the telephony route isn't tried again unless
		// the preference is set back elsewhere, and this branch runs at once.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("call_answering_method", "TELEPHONY_SERVICE").equals("HEADSET")
				|| PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("call_answering_method", "TELEPHONY_SERVICE")
				.equals("TELEPHONY_SERVICE_HEADSET"))
			try
			{
				// Pretend that a headset is plugged in
				if (headsetState == 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					// The plug broadcasts go out only when no real headset is in and on API level
					// 15 or lower; the second one reports headsetState, which is 0 there, so the
					// reported state ends unplugged.
					Intent fakeHeadset = new Intent(Intent.ACTION_HEADSET_PLUG);
					fakeHeadset.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					fakeHeadset.putExtra("state", 1);
					fakeHeadset.putExtra("name", "Headset");
					fakeHeadset.putExtra("ignore", true);
					getApplicationContext().sendOrderedBroadcast(fakeHeadset,
							"android.permission.CALL_PRIVILEGED");
				}

				// Send a headset hook key event to answer the call
				Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
				// Only an ACTION_UP key event is sent, as an ordered broadcast delivered only to
				// receivers holding CALL_PRIVILEGED.
				buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_HEADSETHOOK));
				getApplicationContext().sendOrderedBroadcast(buttonUp,
						"android.permission.CALL_PRIVILEGED");

				// Restore the headset state
				if (headsetState == 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					Intent realHeadset = new Intent(Intent.ACTION_HEADSET_PLUG);
					realHeadset.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					realHeadset.putExtra("state", headsetState);
					realHeadset.putExtra("name", "Headset");
					realHeadset.putExtra("ignore", true);
					getApplicationContext().sendOrderedBroadcast(realHeadset,
							"android.permission.CALL_PRIVILEGED");
				}
			}
			catch (Exception e)
			{
			}

		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("answered_call_notification", getApplicationContext()
						.getString(StringResources.notification_value_vibrate))
				.equals(getString(StringResources.notification_value_none)))
		{
			// The answered-call notification runs on its own thread unless it is set to none.
			new Thread(new AnswerNotifyTask(this)).start();
		}

		// Revert the ringer mode to the existing setting
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("muted_call_fix", false))
		{
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setRingerMode(initialPhoneMode);
		}

		// Cleared even when the call wasn't answered, so a later proximity change can try again.
		answeringCall = false;
	}

	private void goToHomeScreen()
	{
		// The work runs on a new thread, so the caller returns at once.
		new Thread(new GoHomeTask(this)).start();
	}

	final void restoreScreenBrightness()
	{
		// Does nothing unless the overlay is showing, so repeated calls from unlock, far readings
		// and deactivation have no effect.
		if (screenOverlayActive)
		{
			// The brightness saved at activation is written back only if it was changed, and the
			// persisted flag is cleared so onCreate won't restore it again after a restart.
			if (initialScreenBrightnessChanged)
			{
				try
				{
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
							initialScreenBrightness);
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE, initialScreenBrightnessMode);
					initialScreenBrightnessChanged = false;
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							.putBoolean("initial_screen_brightness_changed",
									initialScreenBrightnessChanged).commit();
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				// This sleep blocks the calling thread, which is the main thread when called from
				// onStartCommand or processProximityChange on it.
				Thread.sleep(500L);
			}
			catch (Exception e)
			{
			}

			// The overlay is closed by starting ProXimityTalk with the overlay and finish extras;
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			Intent intent = new Intent(getApplicationContext(), ProXimityTalk.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("overlay", true);
			intent.putExtra("finish", true);
			startActivity(intent);

			screenOverlayActive = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Revert the initial brightness mode and value, in case the service exited abnormally
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("initial_screen_brightness_changed", false))
		{
			// The mode and value come from preferences written at activation; if either is
			// missing, automatic mode and 255 are used.
			initialScreenBrightnessMode = PreferenceManager.getDefaultSharedPreferences
					(getApplicationContext())
					.getInt("initial_screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			initialScreenBrightness = PreferenceManager.getDefaultSharedPreferences
					(getApplicationContext())
					.getInt("initial_screen_brightness", 255);

			try
			{
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
						initialScreenBrightness);
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						initialScreenBrightnessMode);
				initialScreenBrightnessChanged = false;
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean("initial_screen_brightness_changed",
								initialScreenBrightnessChanged).commit();
			}
			catch (Exception e)
			{
			}
		}

		// Set the global screen state receiver
		screenStateReceiver = new ServiceEventReceiver(this);
		// Headset plug and screen on/off broadcasts go to ServiceEventReceiver; screen on/off
		// broadcasts only reach receivers registered at runtime, not ones declared in the
		// manifest.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStateReceiver, filter);

		// Set up the sensors and their listeners
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// getDefaultSensor returns null when the device lacks that sensor, and each registration
		// below checks for it.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		proximityListening = false;
		proximityListener = new ProximitySensorListener(this);

		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerListening = false;
		magneticListening = false;

		motionListener = new MotionSensorListener(this);

		// The eight action PendingIntents differ only in a boolean extra, and PendingIntent
		// matching ignores extras, so each needs its own request code, 1 to 8, to stay a separate
		// alarm. When one fires, this service starts with that extra and onStartCommand turns it
		// into an action.
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("answer_call", true);
		answerCallIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("speaker_on", true);
		speakerOnIntent = PendingIntent.getService(getApplicationContext(), 2, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("speaker_off", true);
		speakerOffIntent = PendingIntent.getService(getApplicationContext(), 3, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("end_call", true);
		endCallIntent = PendingIntent.getService(getApplicationContext(), 4, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("silence_ringer", true);
		silenceRingerIntent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("silent_mode_off", true);
		silentModeOffIntent = PendingIntent.getService(getApplicationContext(), 6, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("silent_mode_silent", true);
		silentModeSilentIntent = PendingIntent.getService(getApplicationContext(), 7, intent, 0);
		intent = new Intent(this, ProXimityTalkService.class);
		intent.putExtra("silent_mode_vibration", true);
		silentModeVibrationIntent = PendingIntent.getService(getApplicationContext(), 8, intent, 0);

		// Delay the licence check
		new Handler().postDelayed(new ServiceLicenseTask(this), 30000L);
	}

	@Override
	public void onDestroy()
	{
		if (licenseChecker != null)
			licenseChecker.a();

		if (screenStateReceiver != null)
			unregisterReceiver(screenStateReceiver);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service stays in the foreground while enabled_proximity_talk is on and either
		// prevent_stopping is set or a call is in progress; otherwise an earlier foreground state
		// is dropped. This runs before the null check, so a sticky restart updates it too.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("enabled_proximity_talk", false)
				&& (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("prevent_stopping", false)
				|| !ProXimityTalkBroadcastReceiver.callState
				.equals(TelephonyManager.EXTRA_STATE_IDLE)))
		{
			if (!foreground)
			{
				// Uses the older Notification constructor and setLatestEventInfo with notification
				// id 1; tapping it opens ProXimityTalk.
				Notification notification = new Notification(DrawableResources.ic_launcher_bw,
						null, System.currentTimeMillis());
				Intent notificationIntent = new Intent(this, ProXimityTalk.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);
				notification.setLatestEventInfo(this, getString(StringResources.app_name),
						getString(StringResources.notification_prevent_stopping), pendingIntent);
				startForeground(1, notification);

				foreground = true;
			}
		}
		else
		{
			if (foreground)
			{
				stopForeground(true);
				foreground = false;
			}
		}

		// A null intent comes from a START_STICKY restart after the process was killed; no action
		// is taken then.
		if (intent == null)
			return Service.START_STICKY;

		// Every delivered command clears all eight pending action alarms before handling its own,
		// so a scheduled action lasts only until the next command of any kind, including another
		// alarm firing.
		alarmManager.cancel(answerCallIntent);
		alarmManager.cancel(speakerOnIntent);
		alarmManager.cancel(speakerOffIntent);
		alarmManager.cancel(endCallIntent);
		alarmManager.cancel(silenceRingerIntent);
		alarmManager.cancel(silentModeOffIntent);
		alarmManager.cancel(silentModeSilentIntent);
		alarmManager.cancel(silentModeVibrationIntent);

		// Re-arms shake detection, so one shake can trigger per command.
		shakeDetected = false;
		shakeLevel = 0.0f;

		// Each command is a set of boolean extras; the chain below handles the first of answer,
		// speaker, end call, silence, ringer mode, call-waiting beep, unlock, activate and
		// deactivate, while call-waiting on/off and the activate follow-up are checked on their
		// own.
		final boolean activate = intent.getBooleanExtra("activate", false);
		final boolean answerCall = intent.getBooleanExtra("answer_call", false);
		final boolean speakerOnToggle = intent.getBooleanExtra("speaker_on", false);
		final boolean speakerOffToggle = intent.getBooleanExtra("speaker_off", false);
		final boolean endCallToggle = intent.getBooleanExtra("end_call", false);
		final boolean silenceRinger = intent.getBooleanExtra("silence_ringer", false);
		boolean callWaitingEnable = intent.getBooleanExtra("call_waiting_on", false);
		boolean callWaitingDisable = intent.getBooleanExtra("call_waiting_off", false);
		final boolean callWaitingBeep = intent.getBooleanExtra("call_waiting", false);
		final boolean unlockScreen = intent.getBooleanExtra("unlock", false);
		final boolean userInterface = intent.getBooleanExtra("manual", false);

		final boolean silentModeOff = intent.getBooleanExtra("silent_mode_off", false);
		final boolean silentModeSilent = intent.getBooleanExtra("silent_mode_silent", false);
		final boolean silentModeVibration = intent.getBooleanExtra("silent_mode_vibration",
				false);

		// Stop here if the licence is invalid
		if ((AdGate.seedG + AdGate.seedH ^ AdGate.seedI) == 1)
		{
			Toast.makeText(getApplicationContext(), StringResources.license_invalid, Toast
					.LENGTH_LONG).show();
			return Service.START_STICKY;
		}

		// In these AdGate expressions + binds tighter than ^, so each is (first + second) ^ third.
		// checkPassed gates the listener registrations and unregistrations below.
		boolean checkPassed = (AdGate.seedD + AdGate.seedE ^ AdGate.seedF) != 0;

		// Start motion listeners if face down silent mode is enabled
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("silent_facedown", getApplicationContext().getString(StringResources
						.silent_mode_value_disabled))
				.equals(getApplicationContext().getString(StringResources.silent_mode_value_disabled)))
		{
			// With silent_facedown set, the motion sensors listen even while the service is
			// inactive, so face-down ringer switching also works with no call.
			loadSensitivity();

			if (!accelerometerListening && accelerometerSensor != null && checkPassed)
			{
				sensorManager.registerListener(motionListener, accelerometerSensor,
						SensorManager.SENSOR_DELAY_UI);
				accelerometerListening = true;
			}

			if (!magneticListening && magneticSensor != null && checkPassed)
			{
				sensorManager.registerListener(motionListener, magneticSensor,
						SensorManager.SENSOR_DELAY_UI);
				magneticListening = true;
			}
		}

		if (callWaitingEnable)
		{
			// Enabling always restarts the repeating alarm and plays the notification once;
			// disabling cancels only an alarm this process marked as set.
			setCallWaitingAlarm(true);
			playNotification(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("call_waiting_notification",
							getApplicationContext().getString(StringResources.notification_value_vibrate_long)));
		}
		else if (callWaitingDisable)
		{
			if (callWaitingActive)
				setCallWaitingAlarm(false);
		}

		if (answerCall)
		{
			// The notification plays before the answer; afterwards, screen_off_ear sets level 0 if
			// the phone is already at the ear.
			playNotification(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("answer_call_notification",
							getApplicationContext().getString(StringResources.notification_value_beep)));

			answerIncomingCall();

			if (proximityNear && PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("screen_off_ear", false))
				setScreenBrightness(0);
		}
		else if (speakerOnToggle || speakerOffToggle)
		{
			// The key is built from the direction, giving speaker_on_notification or
			// speaker_off_notification, with none as the default.
			playNotification(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("speaker_" + (speakerOnToggle ? "on" : "off") + "_notification",
							getApplicationContext().getString(StringResources.notification_value_none)));

			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerOnToggle);

			// With screen_off_ear, turning the speaker on shows the overlay from a separate
			// thread; speakerOn then records the state the sensor handlers read.
			if (speakerOnToggle && PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("screen_off_ear", false))
				new Thread(new ShowOverlayTask(this)).start();

			speakerOn = speakerOnToggle;
		}
		else if (endCallToggle)
		{
			playNotification(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("end_call_notification",
							getApplicationContext().getString(StringResources.notification_value_beep)));

			// Ending uses the same reflective getITelephony route as answering; if any step
			// throws, the call stays up and callEndedByService is unchanged.
			try
			{
				TelephonyManager telManager = (TelephonyManager) getApplicationContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				Class<?> telClass = Class.forName(telManager.getClass().getName());
				Method m = telClass.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				ITelephony telephonyService = (ITelephony) m.invoke(telManager);
				telephonyService.endCall();

				// The call was ended by the service
				callEndedByService = true;
			}
			catch (Exception e)
			{
			}
		}
		else if (silenceRinger)
		{
			playNotification(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("silence_ringer_notification",
							getApplicationContext().getString(StringResources.notification_value_beep)));

			// Silencing goes through setRingerVolume(0), telephony first and volume 0 as the
			// fallback.
			setRingerVolume(0);
		}
		else if (silentModeOff || silentModeSilent || silentModeVibration)
		{
			playNotification(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("silence_ringer_notification",
							getApplicationContext().getString(StringResources.notification_value_beep)));

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (silentModeOff)
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			else if (silentModeSilent)
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			else if (silentModeVibration)
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
		else if (callWaitingBeep)
		{
			playNotification(PreferenceManager.getDefaultSharedPreferences
					(getApplicationContext()).getString("call_waiting_notification",
							getApplicationContext().getString(StringResources.notification_value_vibrate_long)));
		}
		else if (unlockScreen)
		{
			// An unlock command only removes an overlay that is showing.
			if (screenOverlayActive)
				restoreScreenBrightness();
		}
		else if (activate && !serviceActive)
		{
			// Service is currently turning on, reset the state
			serviceActive = true;
			// Activation clears the per-call flags so nothing from a previous call carries over;
			// callEndedByService goes false so the end-call beep plays at deactivation unless this
			// service ends the call.
			answeringCall = false;
			speakerOn = false;
			screenOverlayActive = false;
			proximityNear = false;
			facedown = false;
			movementDetected = false;
			shakeDetected = false;
			shakeLevel = 0.0f;
			lastActionTime = System.currentTimeMillis();
			callWaitingActive = false;
			resetFlag = false;
			callEndedByService = false;

			// With custom_ringer_volume on, activation sets the ring volume to the custom value
			// straight away.
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("custom_ringer_volume", false))
				restoreRingerVolume(true);

			// Store the current screen brightness so it can be restored later
			try
			{
				// The brightness is saved here and in preferences, so onCreate can restore it if
				// the process dies while the screen is altered.
				initialScreenBrightnessMode = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				initialScreenBrightness = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
				initialScreenBrightnessChanged = false;

				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putInt("initial_screen_brightness_mode", initialScreenBrightnessMode).commit();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putInt("initial_screen_brightness", initialScreenBrightness).commit();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean("initial_screen_brightness_changed",
								initialScreenBrightnessChanged).commit();
			}
			catch (Exception e)
			{
			}

			checkPassed = (AdGate.seedD + AdGate.seedE ^ AdGate.seedF) != 0;

			loadSensitivity();

			// Both times start now, so proximity actions wait out their 1000 to 1200 ms hold-off
			// after activation, and face-down actions on a covered phone get their 1000 ms window.
			lastMotionTime = System.currentTimeMillis();
			lastProximityTime = System.currentTimeMillis();

			// Register the proximity listener
			if (!proximityListening && proximitySensor != null && checkPassed)
			{
				// All three sensors are registered at SENSOR_DELAY_UI.
				sensorManager.registerListener(proximityListener, proximitySensor,
						SensorManager.SENSOR_DELAY_UI);
				lastMotionTime = System.currentTimeMillis();
				lastProximityTime = System.currentTimeMillis();
				proximityListening = true;
			}

			// Register the motion sensors
			if (!accelerometerListening && accelerometerSensor != null && checkPassed)
			{
				sensorManager.registerListener(motionListener, accelerometerSensor,
						SensorManager.SENSOR_DELAY_UI);
				accelerometerListening = true;
			}

			if (!magneticListening && magneticSensor != null && checkPassed)
			{
				sensorManager.registerListener(motionListener, magneticSensor,
						SensorManager.SENSOR_DELAY_UI);
				magneticListening = true;
			}
		}
		// Service is already active, deactivate and unregister listeners
		else if (!activate && intent.hasExtra("activate"))
		{
			// Deactivation needs an explicit activate=false extra; a command without it never gets
			// here. A manual stop leaves checkPassed true and skips the end-call beep.
			checkPassed = true;
			if (!userInterface)
			{
				// The beep plays only if this service didn't end the call, since the end-call
				// branch already played end_call_notification.
				if (!callEndedByService)
					playNotification(PreferenceManager.getDefaultSharedPreferences
							(getApplicationContext()).getString("end_call_notification",
							getApplicationContext().getString(StringResources.notification_value_beep)));

				checkPassed = (AdGate.seedG + AdGate.seedH ^ AdGate.seedI) != 1;
			}

			if (proximityListening && checkPassed)
			{
				sensorManager.unregisterListener(proximityListener);
				proximityListening = false;
			}

			// Unregister the motion sensors unless face down silent mode needs them
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString
							("silent_facedown", getApplicationContext().getString(StringResources
									.silent_mode_value_disabled))
					.equals(getApplicationContext().getString(StringResources.silent_mode_value_disabled)))
			{
				// With silent_facedown set, the motion sensors stay registered after deactivation,
				// except on a manual stop, which unregisters them below.
				if ((accelerometerListening || magneticListening) && checkPassed)
				{
					sensorManager.unregisterListener(motionListener);
					accelerometerListening = false;
					magneticListening = false;
				}
			}

			// Cleared before the ringer and overlay are restored and before the final check at the
			// end of this method.
			serviceActive = false;

			// A ringer lowered by movement or an unanswered ring is put back when the call ends.
			if (ringerVolumeLowered)
				restoreRingerVolume(false);

			if (screenOverlayActive)
				restoreScreenBrightness();

			// Post-call actions run only when the stop wasn't manual and the call state is idle.
			if (!userInterface)
			{
				// Perform the requested actions once the call has ended
				if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager
						.EXTRA_STATE_IDLE))
				{
					// DialHomeTask takes precedence: it runs only when this service ended the
					// call, activation didn't come during an off-hook call, wasCallActive is set
					// and end_call_clear_missed is on. Otherwise wasCallActive picks
					// end_call_incoming_action or end_call_outgoing_action, and home_screen or
					// home_screen_standby goes to the home screen.
					if (callEndedByService && !offhookHandled && ProXimityTalkBroadcastReceiver
							.wasCallActive && PreferenceManager.getDefaultSharedPreferences
							(getApplicationContext()).getBoolean("end_call_clear_missed", false))
						new Thread(new DialHomeTask(this)).start();
					else if (ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_incoming_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_home_screen))
							|| ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_incoming_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_home_screen_standby))
							|| !ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_outgoing_action", getString(StringResources.action_value_none)).equals
									(getString(StringResources.action_value_home_screen))
							|| !ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_outgoing_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_home_screen_standby)))
						goToHomeScreen();

					// The standby test is separate, so home_screen_standby starts both the home
					// screen task and the lock task; locking also needs allow_standby.
					if (ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_incoming_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_home_screen_standby))
							|| ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_incoming_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_standby))
							|| !ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_outgoing_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_home_screen_standby))
							|| !ProXimityTalkBroadcastReceiver.wasCallActive && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getString
									("end_call_outgoing_action", getString(StringResources.action_value_none))
							.equals(getString(StringResources.action_value_standby)))
						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("allow_standby", false))
							// Launch a thread to lock the screen
							new Thread(new LockScreenTask(this)).start();
				}
			}
			else
			{
				if ((accelerometerListening || magneticListening) && checkPassed)
				{
					sensorManager.unregisterListener(motionListener);
					accelerometerListening = false;
					magneticListening = false;
				}

				// A manual stop ends the service; a call-driven deactivation leaves it running.
				stopSelf();
			}

			// Cleared last so the post-call checks above still saw their values from the call.
			offhookHandled = false;
			answeringCall = false;
			speakerOn = false;
			screenOverlayActive = false;
			proximityNear = false;
			callEndedByService = false;
		}

		if (activate)
		{
			// This follow-up runs on every activate command, even when the service was already
			// active; a ringer lowered while ringing is put back once the call is taken.
			if (ringerVolumeLowered)
				restoreRingerVolume(false);

			// Marks an activation during an off-hook call, which later keeps DialHomeTask from
			// running.
			if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager
					.EXTRA_STATE_OFFHOOK))
				offhookHandled = true;

			// SCO is read fresh so the speaker and locking choices use the audio route at
			// activation time.
			bluetoothScoOn = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
					.isBluetoothScoOn() ? 1 : 0;

			// Turn the speaker on initially if requested
			if (ProXimityTalkBroadcastReceiver.callState
					.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && !proximityNear
					&& headsetState == 0 && bluetoothScoOn == 0 && (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("speaker_initially_on", getString(StringResources.calls_value_never))
					.equals(getString(StringResources.calls_value_all))
					|| PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("speaker_initially_on", getString(StringResources.calls_value_never)).
							equals(getString(StringResources.calls_value_incoming)) && ProXimityTalkBroadcastReceiver.callActive
					|| PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("speaker_initially_on", getString(StringResources.calls_value_never)).
							equals(getString(StringResources.calls_value_outgoing)) && !ProXimityTalkBroadcastReceiver.callActive))
			{
				Calendar calendar = Calendar.getInstance();
				// The speaker is turned on after the speaker_on_delay_proximity, and only for an off-hook
				// call with nothing near and no headset or SCO. The incoming/outgoing choice is
				// read from callActive.
				int value = Integer.valueOf(PreferenceManager.
						getDefaultSharedPreferences(getApplicationContext())
						.getString("speaker_on_delay_proximity", getString(StringResources.delay_value_1000ms)));
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + value, speakerOnIntent);
			}

			// Perform required actions for incoming / outgoing call home screen action
			if (ProXimityTalkBroadcastReceiver.callActive
					&& ProXimityTalkBroadcastReceiver.callState
					.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
					&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("incoming_offhook_action", getString(StringResources.action_value_none))
					.equals(getString(StringResources.action_value_home_screen))
					|| !ProXimityTalkBroadcastReceiver.callActive
					&& ProXimityTalkBroadcastReceiver.callState
					.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
					&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("outgoing_offhook_action", getString(StringResources.action_value_none))
					.equals(getString(StringResources.action_value_home_screen)))
				goToHomeScreen();

			// Perform required actions for incoming / outgoing call lock screen action
			if (ProXimityTalkBroadcastReceiver.callActive
					&& ProXimityTalkBroadcastReceiver.callState
					.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
					&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("incoming_offhook_action", getString(StringResources.action_value_none))
					.equals(getString(StringResources.action_value_lock_screen))
					|| !ProXimityTalkBroadcastReceiver.callActive
					&& ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager
					.EXTRA_STATE_OFFHOOK)
					&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("outgoing_offhook_action", getString(StringResources.action_value_none))
					.equals(getString(StringResources.action_value_lock_screen))
					|| bluetoothScoOn == 1 && PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("bluetooth_locking_enabled", false))
			{
				// Check whether dimming the screen should be performed instead of screen off
				if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("dim_screen_when_locked", false))
				{
					// Without dimming the level is 100; this branch also runs for Bluetooth SCO
					// with bluetooth_locking_enabled, whatever the call direction.
					setScreenBrightness(100);
				}
				else
				{
					// Bluetooth locking always darkens the screen
					if (bluetoothScoOn == 1 && PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getBoolean("bluetooth_locking_enabled", false))
						setScreenBrightness(0);
					else
						setScreenBrightness(50);
				}
			}
		}

		// Runs for every command while inactive, such as a late alarm or a changed
		// silent_facedown, and drops the motion sensors once face-down silent mode no longer needs
		// them.
		if (!serviceActive)
		{
			// Unregister the motion sensors if face down silent mode doesn't need them
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString
							("silent_facedown", getApplicationContext().getString(StringResources
									.silent_mode_value_disabled))
					.equals(getApplicationContext().getString(StringResources.silent_mode_value_disabled)) &&
					(accelerometerListening || magneticListening) && checkPassed)
			{
				sensorManager.unregisterListener(motionListener);
				accelerometerListening = false;
				magneticListening = false;
			}
		}

		// START_STICKY asks the system to recreate the service after a kill, which delivers the
		// null intent handled above.
		return Service.START_STICKY;
	}
}
