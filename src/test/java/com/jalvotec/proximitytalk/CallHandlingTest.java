/*
 * Drives the service through whole call scenarios as the phone would: phone-state broadcasts,
 * sensor readings, clock advances and alarm firings, all through the ServiceHost helpers. Each
 * test then reads the outcome from Robolectric shadows: ring volume, vibration length, played
 * tones, brightness settings, started activities and services, and scheduled alarms. Timed actions
 * are checked in two steps. First the pending alarm and its delay are checked, then the alarm is
 * fired and its effect is checked. The small helpers at the top only read audio, vibration, tone
 * and brightness state.
 */
package com.jalvotec.proximitytalk;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** How the service handles calls, each case driven as the phone would through Robolectric. */
@RunWith(ServiceHost.Runner.class)
public class CallHandlingTest extends ServiceHost {

	AudioManager audio() {
		return (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
	}

	long vibrated() {
		// Reads the shadow vibrator's duration in milliseconds, so the tests compare it with the
		// 100 ms answered or end notification and the 300 ms call-waiting alert.
		return shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	boolean beeped() {
		// True if any tone played so far was the proportional beep, whatever tone came before or
		// after it.
		return ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_PROP_BEEP);
	}

	int brightness() {
		// Gives -1 when the brightness setting has never been written, so an unset value cannot
		// pass for a real level.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	/** Waits for the activity that a task of the service starts on its own thread. */
	Intent startedActivity() throws InterruptedException {
		// A one-element array lets the lambda store what it found, because a lambda can only
		// capture effectively final locals.
		Intent[] found = new Intent[1];
		// Each poll takes the next started activity off the queue, so two calls in a row return
		// the first and the second activity started.
		await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		return found[0];
	}

	long delayOf(ShadowAlarmManager.ScheduledAlarm alarm) {
		// Gives the milliseconds left before the alarm fires; tests allow 300 ms either side of
		// the expected delay, because time passes between scheduling and reading.
		return alarm.triggerAtTime - Calendar.getInstance().getTimeInMillis();
	}

	void ring(int volume) {
		// Normal mode is set before the volume, so later tests can see silencing or lowering as a
		// change from this stream value.
		audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio().setStreamVolume(AudioManager.STREAM_RING, volume, 0);
	}

	int ringVolume() {
		return audio().getStreamVolume(AudioManager.STREAM_RING);
	}

	// Boot
	@Test
	public void bootStartsTheServiceOnlyWhenEnabled() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are only delivered once the main looper runs, so every check below waits for
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// While the app is not enabled, boot starts nothing.
		assertNull(shadowOf(app).getNextStartedService());

		enable();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ProXimityTalkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// Phone state
	@Test
	public void phoneStatesActivateAndDeactivateTheService() {
		call(EXTRA_STATE_RINGING);
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// A proximity listener is registered as soon as the phone rings.
		assertTrue(shadowOf(sensors).getListeners().stream().anyMatch(listener -> shadowOf(sensors).hasListener(listener, proximity)));
		assertTrue(ProXimityTalkBroadcastReceiver.callActive);

		phoneState(EXTRA_STATE_OFFHOOK);
		phoneState(EXTRA_STATE_IDLE);
		// After the call goes off-hook and then idle, every sensor listener is unregistered, while
		// wasCallActive remembers that a call took place.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(ProXimityTalkBroadcastReceiver.wasCallActive);
	}

	@Test
	public void ringingWhileOffHookIsACallWaiting() {
		enable();
		phoneState(EXTRA_STATE_OFFHOOK);
		// Clears the service start caused by the off-hook state, so the next read returns the one
		// the ringing broadcast caused.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(android.telephony.TelephonyManager.EXTRA_STATE, EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		Intent sent = shadowOf(app).getNextStartedService();
		assertTrue(sent.getBooleanExtra("unlock", false));
		assertTrue(sent.getBooleanExtra("call_waiting_on", false));
		// The stored state stays off-hook: a second ringing call does not replace the active one.
		assertEquals(EXTRA_STATE_OFFHOOK, ProXimityTalkBroadcastReceiver.callState);
	}

	// Auto-answer
	@Test
	public void nearWhileRingingSilencesAndAnswersAfterTheDelay() throws Exception {
		ring(5);
		call(EXTRA_STATE_RINGING);
		// 1300 ms rather than 1000: a near reading after only 1000 ms schedules no answer, as
		// nearWithinTheSettlingTimeAnswersNothing shows.
		advance(1300);
		proximity(0);
		// Going near while ringing silences the ringer at once, from 5 down to 0, before the
		// answer is scheduled.
		assertEquals(0, ringVolume());
		ShadowAlarmManager.ScheduledAlarm answer = alarm(ProXimityTalkService.answerCallIntent);
		// The answer waits about 500 ms, the stored answer_call_delay that a first run writes.
		assertTrue(Math.abs(delayOf(answer) - 500) < 300);

		fire(ProXimityTalkService.answerCallIntent);
		assertTrue(beeped());
		// After the answer fires, the stored answering method reads HEADSET, and a media-button
		// broadcast carrying the headset-hook key was sent.
		assertEquals("HEADSET", prefs.getString("call_answering_method", null));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())
				&& ((KeyEvent)i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK));

		// Once the phone reports the call off-hook, the answered notification plays.
		phoneState(EXTRA_STATE_OFFHOOK);
		// The 100 ms vibration is produced on the off-hook state, not on the answer itself, so the
		// test waits for it after the state change.
		await(() -> vibrated() == 100);
		assertEquals(100, vibrated());
	}

	@Test
	public void farBeforeTheAnswerCancelsIt() {
		call(EXTRA_STATE_RINGING);
		advance(1300);
		proximity(0);
		advance(600);
		// Going far again before the answer alarm fires removes that alarm.
		proximity(5);
		assertNull(alarm(ProXimityTalkService.answerCallIntent));
	}

	// Speaker by proximity
	@Test
	public void farTurnsTheSpeakerOnAndNearOff() {
		call(EXTRA_STATE_OFFHOOK);
		advance(1300);
		proximity(0);
		advance(600);
		proximity(5);
		// Going far during an off-hook call schedules speaker-on about 1000 ms ahead.
		assertTrue(Math.abs(delayOf(alarm(ProXimityTalkService.speakerOnIntent)) - 1000) < 300);
		fire(ProXimityTalkService.speakerOnIntent);
		assertTrue(audio().isSpeakerphoneOn());

		advance(600);
		proximity(0);
		// Near again schedules speaker-off, and firing it turns the speakerphone back off.
		fire(ProXimityTalkService.speakerOffIntent);
		assertFalse(audio().isSpeakerphoneOn());
	}

	// Speaker by face-down
	@Test
	public void faceDownTurnsTheSpeakerOnAndFaceUpOff() {
		call(EXTRA_STATE_OFFHOOK);
		prefs.edit().putString("speaker_onoff_method", "FACEDOWN").commit();
		// Face up first, then face down: speaker-on follows the change into face down, not a phone
		// that was already lying face down.
		lay(false);
		lay(true);
		fire(ProXimityTalkService.speakerOnIntent);
		assertTrue(audio().isSpeakerphoneOn());

		lay(false);
		fire(ProXimityTalkService.speakerOffIntent);
		assertFalse(audio().isSpeakerphoneOn());
	}

	// Speaker initially on
	@Test
	public void speakerInitiallyOnFollowsTheCallDirection() {
		enable();
		prefs.edit().putString("speaker_initially_on", "INCOMING").putString("speaker_on_delay_proximity", "1600").commit();
		call(EXTRA_STATE_OFFHOOK);
		// With INCOMING, a call that goes straight off-hook (an outgoing one) schedules no
		// speaker-on.
		assertNull(alarm(ProXimityTalkService.speakerOnIntent));
		phoneState(EXTRA_STATE_IDLE);

		phoneState(EXTRA_STATE_RINGING);
		phoneState(EXTRA_STATE_OFFHOOK);
		// A call that rang before going off-hook is incoming, so speaker-on is scheduled with the
		// configured 1600 ms delay instead of the default.
		assertTrue(Math.abs(delayOf(alarm(ProXimityTalkService.speakerOnIntent)) - 1600) < 300);
		fire(ProXimityTalkService.speakerOnIntent);
		assertTrue(audio().isSpeakerphoneOn());
	}

	// End call by face-down or shake
	@Test
	public void faceDownEndsTheCall() {
		call(EXTRA_STATE_OFFHOOK);
		prefs.edit().putString("end_call_method", "FACEDOWN").commit();
		lay(false);
		lay(true);
		fire(ProXimityTalkService.endCallIntent);
		// With no notification setting changed, ending the call beeps.
		assertTrue(beeped());
	}

	@Test
	public void shakeEndsTheCall() {
		call(EXTRA_STATE_OFFHOOK);
		// The VIBRATE notification makes the end of the call show up as the 100 ms vibration
		// checked below, instead of a beep.
		prefs.edit().putString("end_call_method", "SHAKE").putString("end_call_notification", "VIBRATE").commit();
		pickUp();
		// A shake of level 6 passes the default threshold, while level 4 does not
		// (shakeLevelMustPassTheSensitivityThreshold).
		shake(6);
		assertTrue(ProXimityTalkService.shakeDetected);
		fire(ProXimityTalkService.endCallIntent);
		assertEquals(100, vibrated());
	}

	// Silence the ringer face down
	@Test
	public void faceDownWhileRingingSilencesTheRinger() {
		ring(5);
		call(EXTRA_STATE_RINGING);
		prefs.edit().putBoolean("silence_ringer_enabled", true).commit();
		lay(false);
		lay(true);
		fire(ProXimityTalkService.silenceRingerIntent);
		assertEquals(0, ringVolume());
	}

	// Silent or vibrate mode face down while idle
	@Test
	public void faceDownWhileIdleSwitchesSilentMode() {
		enable();
		// Sensors are registered only once the licence gate is passed, as
		// withTheSeedsAtTheirDefaultsNoSensorIsRegistered shows. Without this line the face-down
		// readings would change nothing.
		passLicenceGate();
		prefs.edit().putString("silent_facedown", "VIBRATION").commit();
		// A plain start command starts the service while no call is active.
		command(new Intent());
		lay(false);
		lay(true);
		// VIBRATION chooses the vibrate ringer mode rather than silent; face up again puts the
		// ringer back to normal.
		fire(ProXimityTalkService.silentModeVibrationIntent);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());

		lay(false);
		fire(ProXimityTalkService.silentModeOffIntent);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
	}

	// Lower the ringer on pickup
	@Test
	public void pickupLowersTheRingerUntilTheCallEnds() {
		ring(5);
		call(EXTRA_STATE_RINGING);
		prefs.edit().putString("decrease_ringer_volume", "40").commit();
		pickUp();
		// 40 percent of a ring volume of 5 gives 2.
		assertEquals(2, ringVolume());

		phoneState(EXTRA_STATE_IDLE);
		// The ringer volume from before the pickup, 5, is put back only when the line goes idle.
		assertEquals(5, ringVolume());
	}

	// Call-waiting alert
	@Test
	public void callWaitingAlertRepeatsUntilTheLineIsIdle() {
		call(EXTRA_STATE_OFFHOOK, EXTRA_STATE_RINGING);
		// The second ringing during the off-hook call alerts with a 300 ms vibration.
		assertEquals(300, vibrated());
		ShadowAlarmManager.ScheduledAlarm repeating = alarms().peekNextScheduledAlarm();
		// The alert repeats every 5000 ms through an alarm whose intent carries call_waiting.
		assertEquals(5000, repeating.interval);
		assertTrue(shadowOf(repeating.operation).getSavedIntent().getBooleanExtra("call_waiting", false));
		alarms().fireAlarm(repeating);
		// Firing the alarm only queues a service start, so deliverStarted hands that start to the
		// service before the vibration is checked again.
		deliverStarted();
		assertEquals(300, vibrated());

		phoneState(EXTRA_STATE_IDLE);
		// Going idle cancels the repeating alert.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	// Off-hook actions
	@Test
	public void incomingCallGoesToTheHomeScreen() throws Exception {
		enable();
		prefs.edit().putString("incoming_offhook_action", "HOME_SCREEN").commit();
		call(EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK);
		// The overlay activity is started first and the home screen second, so these two reads
		// must stay in this order.
		assertTrue(startedActivity().getBooleanExtra("overlay", false));
		assertTrue(startedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void outgoingCallDimsAndLocksTheScreen() throws Exception {
		setBrightness(200, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		enable();
		prefs.edit().putString("outgoing_offhook_action", "LOCK_SCREEN").commit();
		call(EXTRA_STATE_OFFHOOK);
		assertTrue(startedActivity().getBooleanExtra("locked", false));
		// The lock overlay halves the manual brightness, from 200 to 100.
		assertEquals(100, brightness());

		// Unlocking puts the brightness back and closes the overlay.
		command(new Intent().putExtra("unlock", true));
		// The unlock command puts back the 200 saved before dimming, then asks the overlay to
		// finish.
		assertEquals(200, brightness());
		assertTrue(startedActivity().getBooleanExtra("finish", false));
	}

	@Test
	public void bluetoothLockingDarkensTheScreen() throws Exception {
		setBrightness(200, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		audio().setBluetoothScoOn(true);
		enable();
		prefs.edit().putBoolean("bluetooth_locking_enabled", true).commit();
		call(EXTRA_STATE_OFFHOOK);
		assertTrue(startedActivity().getBooleanExtra("black", false));
		// With Bluetooth SCO on, the screen is locked to black at brightness 1 rather than the
		// halved lock-screen level.
		assertEquals(1, brightness());
	}

	// End-of-call actions
	@Test
	public void outgoingCallEndGoesToTheHomeScreen() throws Exception {
		call(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
		// With nothing configured, the end of an outgoing call beeps, shows the overlay and opens
		// the home screen.
		assertTrue(beeped());
		assertTrue(startedActivity().getBooleanExtra("overlay", false));
		assertTrue(startedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void incomingCallEndPutsThePhoneToStandby() throws Exception {
		ComponentName admin = new ComponentName(app, ProXimityTalkDeviceAdminReceiver.class);
		// Standby is only reached while the app's device admin is active, so it is made active
		// before the call.
		shadowOf((DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		enable();
		prefs.edit().putString("end_call_incoming_action", "STANDBY").putBoolean("allow_standby", true).commit();
		call(EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
		KeyguardManager keyguard = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard is locked on a thread of the service, so the test polls for it.
		await(keyguard::isKeyguardLocked);
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void aCallTheServiceCouldNotEndKeepsItsMissedCall() throws Exception {
		enable();
		prefs.edit().putBoolean("end_call_clear_missed", true).commit();
		call(EXTRA_STATE_RINGING);
		// This phone has no telephony binder, so the service's end call fails.
		command(new Intent().putExtra("end_call", true));
		phoneState(EXTRA_STATE_IDLE);
		// Waits for the service's own threads to finish, so the null below means no activity was
		// started, rather than one not started yet.
		awaitAppThreads();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Screen off at the ear
	@Test
	public void screenGoesBlackAtTheEarAndComesBackAway() throws Exception {
		// The manual level of 180 is what must come back once the phone moves away from the ear.
		setBrightness(180, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		enable();
		prefs.edit().putBoolean("screen_off_ear", true).commit();
		call(EXTRA_STATE_OFFHOOK);
		advance(1300);
		proximity(0);
		assertTrue(startedActivity().getBooleanExtra("black", false));
		// Near during an off-hook call shows the black overlay and drops the brightness to 1.
		assertEquals(1, brightness());

		advance(600);
		proximity(5);
		assertEquals(180, brightness());
	}

	@Test
	public void screenOnRestoresTheBrightnessOfTheLockScreen() throws Exception {
		setBrightness(200, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		enable();
		prefs.edit().putString("outgoing_offhook_action", "LOCK_SCREEN").commit();
		call(EXTRA_STATE_OFFHOOK);
		// Waits for the lock overlay to start before the screen-on broadcast, so the broadcast
		// meets a dimmed screen.
		startedActivity();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen-on puts back the 200 saved before dimming and clears the overlay flag.
		assertEquals(200, brightness());
		assertFalse(ProXimityTalkService.screenOverlayActive);
	}

	// Foreground notification
	@Test
	public void foregroundWhileEnabledWithPreventStopping() {
		enable();
		prefs.edit().putBoolean("prevent_stopping", true).commit();
		// Each start command reads prevent_stopping again, so the same empty command first puts
		// the service in the foreground and later takes it out.
		command(new Intent());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		prefs.edit().putBoolean("prevent_stopping", false).commit();
		command(new Intent());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	// Brightness put back after a crash
	@Test
	public void onCreatePutsBackTheBrightnessOfTheLastRun() {
		setBrightness(1, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// These three stored values stand for a run that dimmed the screen and never put it back:
		// the changed flag set, plus the level and mode from before.
		prefs.edit().putBoolean("initial_screen_brightness_changed", true).putInt("initial_screen_brightness", 150)
				.putInt("initial_screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC).commit();
		createService();
		// Creating the service writes the stored level back and clears the flag, so the next
		// creation does not restore it a second time.
		assertEquals(150, brightness());
		assertFalse(prefs.getBoolean("initial_screen_brightness_changed", true));
	}

	// Headset plug
	@Test
	public void pluggedHeadsetHoldsBackTheAnswerUnlessIgnored() {
		call(EXTRA_STATE_RINGING);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// With ignore set, the unplug is not recorded, so the headset still counts as plugged in.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("ignore", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ProXimityTalkService.headsetState);
		advance(1300);
		proximity(0);
		// While a headset is plugged in, going near does not schedule an answer.
		assertNull(alarm(ProXimityTalkService.answerCallIntent));
	}

	// Custom ringer volume
	@Test
	public void screenOffWhileIdleRestoresTheCustomRingerVolume() {
		ring(2);
		enable();
		// The custom value of 6 differs from the current ring volume of 2, so the check below can
		// only pass if the custom value is written.
		prefs.edit().putBoolean("custom_ringer_volume", true).putInt("custom_ringer_volume_value", 6).commit();
		createService();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, ringVolume());
	}

	// Licence
	@Test
	public void withTheSeedsAtTheirDefaultsNoSensorIsRegistered() {
		enable();
		createService();
		phoneState(EXTRA_STATE_RINGING);
		// Without passLicenceGate, the licence seeds stay at their defaults and even a ringing
		// call registers no sensor.
		assertTrue(shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
	}

	@Test
	public void anInvalidLicenceShowsItsToastAndDoesNothingMore() {
		enable();
		// Changing seedG after the gate is passed makes the licence check fail.
		com.jalvotec.adgate.AdGate.seedG = 1;
		passLicenceGate();
		createService();
		phoneState(EXTRA_STATE_RINGING);
		assertEquals(app.getString(StringResources.license_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
	}

	@Test
	public void theServiceChecksItsLicenceThirtySecondsAfterCreation() {
		createService();
		advance(29000);
		// The licence checker does not exist yet 29 s after creation; one more second brings it to
		// 30 s, when it must exist.
		assertNull(ProXimityTalkService.licenseChecker);
		advance(1000);
		assertNotNull(ProXimityTalkService.licenseChecker);
		controller.destroy();
	}
}
