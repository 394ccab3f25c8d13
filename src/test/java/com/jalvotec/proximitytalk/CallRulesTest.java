/*
 * Pins down the limits and thresholds that call handling depends on. The tests send sensor
 * readings just inside and just outside each boundary: proximity distances, settling time, shake
 * level, tilt from face down and dimmed brightness. Each then checks whether the service's state
 * flag or pending alarm changed. Between readings the clock is advanced, as in the call tests.
 */
package com.jalvotec.proximitytalk;

import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that call handling rests on: limits, thresholds and tolerances. */
@RunWith(ServiceHost.Runner.class)
public class CallRulesTest extends ServiceHost {

	/** Lays the phone face down, tilted by the given angle from flat. */
	void layTilted(double tilt) {
		sensorEvent(magnetic, 0, 20, 40);
		// Gravity is split over x and z, so the full 9.81 m/s² stays on the device's axes. The
		// negative z means face down. For example, a tilt of 0.15 rad gives about 1.47 on x and
		// -9.70 on z.
		sensorEvent(accelerometer, (float)(SensorManager.GRAVITY_EARTH * Math.sin(tilt)), 0, (float)(-SensorManager.GRAVITY_EARTH * Math.cos(tilt)));
	}

	void idleWithSilentFaceDown(String sensitivity) {
		enable();
		passLicenceGate();
		prefs.edit().putString("silent_facedown", "SILENT").putString("face_down_sensitivity", sensitivity).commit();
		command(new Intent());
		// Starts face up, so the tilted face-down reading that follows is a change into face down.
		lay(false);
	}

	@Test
	public void readingsBetweenTheNearAndFarLimitsChangeNothing() {
		call(EXTRA_STATE_OFFHOOK);
		advance(1300);
		proximity(2);
		// A reading of 2 is not near enough to count as near.
		assertFalse(ProXimityTalkService.proximityNear);
		proximity(1.6f);
		// 1.6 counts as near, while 2 did not, so the near limit lies between them.
		assertTrue(ProXimityTalkService.proximityNear);
		advance(600);
		proximity(3.3f);
		// Once near, 3.3 keeps the state near and schedules no speaker-on, while 3.4 turns it far.
		// The far limit is higher than the near limit, so readings in between leave the state as
		// it was.
		assertTrue(ProXimityTalkService.proximityNear);
		assertNull(alarm(ProXimityTalkService.speakerOnIntent));
		proximity(3.4f);
		assertFalse(ProXimityTalkService.proximityNear);
	}

	@Test
	public void nearWithinTheSettlingTimeAnswersNothing() {
		call(EXTRA_STATE_RINGING);
		advance(1000);
		proximity(0);
		// The near state is recorded, but at 1000 ms after ringing it answers nothing.
		assertTrue(ProXimityTalkService.proximityNear);
		assertNull(alarm(ProXimityTalkService.answerCallIntent));
	}

	@Test
	public void answerWaitsForMovementWhenAskedAndNeverAnswersFaceDown() {
		enable();
		prefs.edit().putBoolean("answer_only_moved", true).commit();
		call(EXTRA_STATE_RINGING);
		lay(false);
		advance(1300);
		proximity(0);
		// With answer_only_moved set, a phone that has not moved does not answer when near.
		assertNull(alarm(ProXimityTalkService.answerCallIntent));

		advance(600);
		proximity(5);
		pickUp();
		assertTrue(ProXimityTalkService.movementDetected);
		lay(true);
		advance(600);
		proximity(0);
		// Even after movement is detected, near while face down does not answer.
		assertNull(alarm(ProXimityTalkService.answerCallIntent));

		advance(600);
		proximity(5);
		lay(false);
		advance(600);
		proximity(0);
		// Moved, face up and then near: only this combination schedules the answer.
		assertNotNull(alarm(ProXimityTalkService.answerCallIntent));
	}

	@Test
	public void shakeLevelMustPassTheSensitivityThreshold() {
		call(EXTRA_STATE_OFFHOOK);
		pickUp();
		shake(4);
		// A shake of level 4 stays under the default threshold.
		assertFalse(ProXimityTalkService.shakeDetected);

		prefs.edit().putString("shake_sensitivity", "OFF").commit();
		shake(10);
		// The OFF setting ignores even a shake of level 10.
		assertFalse(ProXimityTalkService.shakeDetected);
	}

	@Test
	public void faceDownToleranceFollowsTheSensitivity() {
		idleWithSilentFaceDown("LOWEST");
		layTilted(0.15);
		// A tilt of 0.15 rad is outside the LOWEST tolerance but within the HIGHEST one, so only
		// the second pass schedules silent mode.
		assertNull(alarm(ProXimityTalkService.silentModeSilentIntent));

		// Face up again before the second pass, so HIGHEST sees a fresh change into face down.
		lay(false);
		idleWithSilentFaceDown("HIGHEST");
		layTilted(0.15);
		assertNotNull(alarm(ProXimityTalkService.silentModeSilentIntent));
	}

	@Test
	public void leavingFaceDownTakesTwiceTheTolerance() {
		idleWithSilentFaceDown("LOWEST");
		lay(true);
		layTilted(0.15);
		// Once face down, a tilt of 0.15 rad still counts as face down under LOWEST, while 0.25
		// rad counts as leaving it.
		assertNull(alarm(ProXimityTalkService.silentModeOffIntent));
		layTilted(0.25);
		assertNotNull(alarm(ProXimityTalkService.silentModeOffIntent));
	}

	@Test
	public void lockScreenUnderAutomaticBrightnessDimsFromTheMiddle() throws Exception {
		setBrightness(200, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		enable();
		prefs.edit().putString("outgoing_offhook_action", "LOCK_SCREEN").commit();
		call(EXTRA_STATE_OFFHOOK);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Under manual mode, 200 dims to 100 (outgoingCallDimsAndLocksTheScreen). Under automatic
		// mode the same 200 gives 64, and the mode is switched to manual so the level takes
		// effect.
		assertEquals(64, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
	}
}
