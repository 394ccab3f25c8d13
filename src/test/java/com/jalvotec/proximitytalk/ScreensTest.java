/*
 * Starts the activities and receivers around the service as the phone would, then checks what they
 * show, store and send. The checks cover the launcher, main screen and settings screen, settings
 * migration, export and import, and the device-admin flow for standby. They also cover help,
 * about, the rating prompt and the lock and black overlays. Most tests read results from stored
 * preferences and from shadow records of started activities, started services and toasts.
 */
package com.jalvotec.proximitytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvotec.adgate.AdGate;
import com.jalvotec.apprating.AppRating;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** The screens and the receivers around them, each started as the phone would. */
@RunWith(ServiceHost.Runner.class)
public class ScreensTest extends ServiceHost {

	ProXimityTalkMain main() {
		// setup() takes the main screen through create, start and resume, so anything it stores or
		// starts on opening has already happened.
		return Robolectric.buildActivity(ProXimityTalkMain.class).setup().get();
	}

	CheckBox enableBox(ProXimityTalkMain main) {
		return (CheckBox)main.findViewById(IdResources.enable_proximity_talk);
	}

	ActivityController<Preferences> settings() {
		enable();
		// Stores the enabled setting before building the settings screen, so each settings test
		// starts from the app switched on.
		return Robolectric.buildActivity(Preferences.class).setup();
	}

	@SuppressWarnings("deprecation")
	<T> T preference(Preferences screen, String key) {
		// The unchecked cast lets the caller's variable type pick T; a wrong type fails with a
		// ClassCastException at the caller's assignment.
		return (T)screen.findPreference(key);
	}

	// Launcher
	@Test
	public void launcherOpensTheMainScreenWhichStartsTheService() {
		ProXimityTalk launcher = Robolectric.buildActivity(ProXimityTalk.class).setup().get();
		assertEquals(ProXimityTalkMain.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// With no overlay extra, the launcher only opens the main screen and finishes.
		assertTrue(launcher.isFinishing());

		prefs.edit().putBoolean("enabled_proximity_talk", true).commit();
		ProXimityTalkMain main = main();
		// Opening the main screen stores the app version, and the checkbox follows the stored
		// setting.
		assertEquals("1.31", prefs.getString("app_version", null));
		assertTrue(enableBox(main).isChecked());
		assertEquals(ProXimityTalkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// Enable switch
	@Test
	public void enableSwitchStoresTheSettingAndStartsOrStopsTheService() {
		ProXimityTalkMain main = main();
		// Clears the start the main screen made on opening, so the next read returns the start
		// caused by the checkbox.
		shadowOf(app).clearStartedServices();
		enableBox(main).setChecked(true);
		assertTrue(prefs.getBoolean("enabled_proximity_talk", false));
		assertFalse(shadowOf(app).getNextStartedService().hasExtra("activate"));

		enableBox(main).setChecked(false);
		assertFalse(prefs.getBoolean("enabled_proximity_talk", true));
		Intent off = shadowOf(app).peekNextStartedService();
		// Switching off sends a start with manual set, and handing that start to the service makes
		// it stop itself.
		assertTrue(off.getBooleanExtra("manual", false));
		deliverStarted();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// UPDATE_UI
	@Test
	public void updateUiBringsTheCheckboxInStep() {
		ProXimityTalkMain main = main();
		// The setting changes after the screen was built, so only the UPDATE_UI broadcast, through
		// ScreenReceiver, can bring the checkbox in step.
		prefs.edit().putBoolean("enabled_proximity_talk", true).commit();
		app.sendBroadcast(new Intent("com.jalvotec.proximitytalk.ProXimityTalkService.UPDATE_UI"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(enableBox(main).isChecked());
	}

	// Settings migration
	@Test
	public void olderSettingsAreMigrated() {
		// PreferencesDefaultSet marks an earlier install, so migration converts the old keys
		// instead of writing every default.
		prefs.edit().putString("app_version", "1.16").putBoolean("PreferencesDefaultSet", true).putBoolean("speaker_onoff_enabled", false)
				.putBoolean("end_call_enabled", true).putString("speaker_on_delay", "300").putString("shake_sensitivity", "LOW").commit();
		Preferences.migratePreferences(app);
		// The old boolean switches turn into method values: speaker off gives NEVER, and end call
		// on gives FACEDOWN_SHAKE.
		assertEquals("NEVER", prefs.getString("speaker_onoff_method", null));
		assertEquals("FACEDOWN_SHAKE", prefs.getString("end_call_method", null));
		assertEquals("300", prefs.getString("speaker_on_delay_proximity", null));
		// The old LOW shake sensitivity is raised to MEDIUM.
		assertEquals("MEDIUM", prefs.getString("shake_sensitivity", null));
		assertEquals("TELEPHONY_SERVICE", prefs.getString("call_answering_method", null));
		assertEquals("1.31", prefs.getString("app_version", null));
		// Unlike a first run, which stores answer_call_delay as 500, a migration adds no default
		// for that key.
		assertFalse(prefs.contains("answer_call_delay"));
	}

	@Test
	public void aFirstRunStoresEveryDefault() {
		Preferences.migratePreferences(app);
		for (Object key : new PreferenceKeys().keySet()) {
			// custom_ringer_volume_value is the one key without a stored default, and it has no
			// preference on the settings screen either.
			assertTrue(key.toString(), key.equals("custom_ringer_volume_value") || prefs.contains(key.toString()));
		}
		assertEquals("500", prefs.getString("answer_call_delay", null));
	}

	// Settings screen
	@Test
	public void settingsOpenFromTheMenuAndSummariesShowTheChosenEntry() {
		ProXimityTalkMain main = main();
		shadowOf(main).clickMenuItem(IdResources.menu_settings);
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Preferences screen = settings().get();
		for (Object key : new PreferenceKeys().keySet()) {
			assertTrue(key.toString(), key.equals("custom_ringer_volume_value") || screen.findPreference(key.toString()) != null);
		}
		ListPreference delay = preference(screen, "answer_call_delay");
		// The summary is the setting's info text with the chosen entry appended in full-width
		// brackets. Changing the value from 500 to 1000 changes the entry from 0.5 seconds to 1
		// second.
		assertEquals(app.getString(StringResources.setting_answer_call_delay_info) + "（0.5 seconds）", delay.getSummary());
		delay.setValue("1000");
		assertEquals(app.getString(StringResources.setting_answer_call_delay_info) + "（1 second）", delay.getSummary());
	}

	// Export and import
	@Test
	public void settingsExportAndImportThroughTheMenu() throws Exception {
		ActivityController<Preferences> controller = settings();
		prefs.edit().putString("end_call_method", "SHAKE").putInt("custom_ringer_volume_value", 4).commit();
		shadowOf(controller.get()).clickMenuItem(IdResources.menu_export_settings);
		File file = new File(Environment.getExternalStorageDirectory(), "settings_com.jalvotec.proximitytalk");
		List<String> lines = Files.readAllLines(file.toPath());
		// Export writes one line per known key, including the integer custom_ringer_volume_value.
		// Each line holds the key, the value's class and an encoded value, separated by colons.
		assertEquals(new PreferenceKeys().size(), lines.size());
		assertTrue(lines.contains("end_call_method:class java.lang.String:U0hBS0U="));

		prefs.edit().putString("end_call_method", "NEVER").putInt("custom_ringer_volume_value", 1).commit();
		shadowOf(controller.get()).clickMenuItem(IdResources.menu_import_settings);
		assertEquals("SHAKE", prefs.getString("end_call_method", null));
		assertEquals(4, prefs.getInt("custom_ringer_volume_value", 0));
		// A successful import restores both the string and the integer value, and it closes the
		// settings screen.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void importStopsAtAMissingFileOrAMalformedLine() throws Exception {
		ActivityController<Preferences> controller = settings();
		shadowOf(controller.get()).clickMenuItem(IdResources.menu_import_settings);
		// With no export file present, import only shows the failure toast.
		assertEquals(app.getString(StringResources.settings_import_failed), ShadowToast.getTextOfLatestToast());

		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "settings_com.jalvotec.proximitytalk"))) {
			// The second line has no class or value, so it is malformed.
			out.write("end_call_method:class java.lang.String:U0hBS0U=\nshake_sensitivity\nmovement_sensitivity:class java.lang.String:T0ZG\n");
		}
		shadowOf(controller.get()).clickMenuItem(IdResources.menu_import_settings);
		assertEquals("SHAKE", prefs.getString("end_call_method", null));
		// The line before the malformed one is applied and the line after it is not, so
		// movement_sensitivity keeps MEDIUM. A failed import leaves the screen open.
		assertEquals("MEDIUM", prefs.getString("movement_sensitivity", null));
		assertEquals(app.getString(StringResources.settings_import_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(controller.get().isFinishing());
	}

	// Allow standby
	@Test
	public void allowStandbyAsksForAndRemovesTheDeviceAdmin() {
		ComponentName admin = new ComponentName(app, ProXimityTalkDeviceAdminReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		Preferences screen = settings().get();
		CheckBoxPreference standby = preference(screen, "allow_standby");
		assertEquals(app.getString(StringResources.setting_allow_standby_info_off), standby.getSummary());
		standby.setChecked(true);
		// Checking the box asks the system to add the device admin, with the app's explanation
		// text.
		Intent asked = shadowOf(screen).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		assertEquals(app.getString(StringResources.device_admin_explanation), asked.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

		shadowOf(dpm).setActiveAdmin(admin);
		// The screen is rebuilt so its summary is read while the admin is active.
		screen = settings().get();
		standby = preference(screen, "allow_standby");
		assertEquals(app.getString(StringResources.setting_allow_standby_info_on), standby.getSummary());
		standby.setChecked(false);
		// Unchecking removes the active admin.
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	public void deviceAdminReceiverTellsOfEnableAndDisable() {
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(StringResources.setting_allow_standby_info_on), ShadowToast.getTextOfLatestToast());
		// The disable request returns the warning text the system shows before the admin is
		// removed.
		assertEquals(app.getString(StringResources.device_admin_onDisableRequested), new ProXimityTalkDeviceAdminReceiver().onDisableRequested(app, new Intent()));
	}

	// Custom ringer volume
	@Test
	public void customRingerVolumeStoresTheCurrentVolume() {
		AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		Preferences screen = settings().get();
		CheckBoxPreference custom = preference(screen, "custom_ringer_volume");
		custom.setChecked(true);
		// Checking the box stores the current ring volume of 3 and shows it against the stream
		// maximum in the summary.
		assertEquals(3, prefs.getInt("custom_ringer_volume_value", -1));
		assertEquals(app.getString(StringResources.setting_custom_ringer_volume_info_on) + "3/" + audio.getStreamMaxVolume(AudioManager.STREAM_RING), custom.getSummary());
	}

	// Help
	@Test
	public void helpLoadsTheEnglishPage() throws Exception {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		assertHelpPage(help, "file:///android_asset/help_en.html");
	}

	@Test
	@Config(qualifiers = "zh")
	public void helpLoadsTheChinesePageInChinese() throws Exception {
		assertHelpPage(Robolectric.buildActivity(Help.class).setup().get(), "file:///android_asset/help_zh.html");
	}

	void assertHelpPage(Help help, String url) throws Exception {
		// The WebView is the first child of the activity's content view.
		WebView page = (WebView)((android.view.ViewGroup)help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The asset path is the URL with the asset prefix removed, and opening it throws if the
		// page is not packaged.
		assertNotNull(app.getAssets().open(url.substring("file:///android_asset/".length())));
	}

	// About
	@Test
	public void aboutShowsNameAndVersionWithTheLicenceWordOnlyWhenLicensed() {
		ProXimityTalkMain main = main();
		shadowOf(main).clickMenuItem(IdResources.menu_about);
		TextView name = (TextView)ShadowDialog.getLatestDialog().findViewById(IdResources.about_name);
		assertEquals("ProXimity Talk v1.31", name.getText().toString());

		AdGate.licensed = true;
		try {
			shadowOf(main).clickMenuItem(IdResources.menu_about);
			name = (TextView)ShadowDialog.getLatestDialog().findViewById(IdResources.about_name);
			// With the licensed flag set, the name gets the bracketed app_license_invalid text
			// after the version.
			assertEquals("ProXimity Talk v1.31 (" + app.getString(StringResources.app_license_invalid) + ")", name.getText().toString());
		} finally {
			// The flag is static, so it is reset even if the assertion fails, and later tests
			// start unlicensed.
			AdGate.licensed = false;
		}
	}

	// Rating prompt
	@Test
	public void ratingOpensOnceItsTimeHasPassedUntilNever() {
		ActivityController<ProXimityTalkMain> controller = Robolectric.buildActivity(ProXimityTalkMain.class).setup();
		long next = prefs.getLong("AppRatingNextTimestamp", -1);
		// The first opening schedules the prompt 4 days ahead (345,600,000 ms), within one second
		// of the test's clock.
		assertEquals(ShadowSystem.currentTimeMillis() + 4L * 24 * 60 * 60 * 1000, next, 1000);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// One millisecond past the scheduled time, so the next resume finds the prompt due.
		advance(4L * 24 * 60 * 60 * 1000 + 1);
		controller.pause().resume();
		assertEquals(AppRating.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

		// A timestamp of 0 stops the prompt even though the time has passed.
		prefs.edit().putLong("AppRatingNextTimestamp", 0).commit();
		controller.pause().resume();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	// Overlays
	@Test
	public void overlaysShowTheLockOrBlackScreenOrCloseAtOnce() {
		ProXimityTalk locked = overlay("locked").get();
		assertNotNull(locked.findViewById(IdResources.lock_screen));
		ProXimityTalk black = overlay("black").get();
		assertNotNull(black.findViewById(IdResources.black_screen));
		// A finish overlay closes as soon as it is created.
		assertTrue(overlay("finish").get().isFinishing());
	}

	@Test
	public void horizontalSwipeOnTheLockScreenUnlocks() {
		View lock = overlay("locked").get().findViewById(IdResources.lock_screen);
		shadowOf(app).clearStartedServices();
		swipe(lock, 50, 0);
		// A 50-pixel horizontal move is too short, and a diagonal 400 by 400 move does not count
		// as horizontal; neither one sends a service start.
		swipe(lock, 400, 400);
		assertNull(shadowOf(app).getNextStartedService());
		swipe(lock, 400, 0);
		// A 400-pixel horizontal swipe sends the unlock start to the service.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("unlock", false));
	}

	@Test
	public void overlayTakesTheSystemBrightnessAndClosesOnPause() {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		ActivityController<ProXimityTalk> controller = overlay("locked");
		// The window brightness is the system setting scaled to 0..1: 51 / 255 = 0.2.
		assertEquals(0.2f, controller.get().getWindow().getAttributes().screenBrightness, 0.001f);
		controller.pause();
		// Pausing the overlay finishes it.
		assertTrue(controller.get().isFinishing());
	}

	ActivityController<ProXimityTalk> overlay(String mode) {
		// Each overlay gets the overlay flag plus exactly one mode extra.
		return Robolectric.buildActivity(ProXimityTalk.class, new Intent(app, ProXimityTalk.class).putExtra("overlay", true).putExtra(mode, true)).setup();
	}

	void swipe(View view, float dx, float dy) {
		// Down at (10, 10) and up at the given offset make one gesture, with no moves in between.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
	}
}
