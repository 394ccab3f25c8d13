package com.jalvotec.proximitytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalvotec.adgate.AdGate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Does the host's part for the tests: puts the app's static state back as the class loader left
 * it, gives the phone its sensors, runs the service, hands it the commands that the app starts,
 * delivers sensor events to the listeners that it registered and fires the alarms that it set.
 */
abstract class ServiceHost {
	/**
	 * Robolectric as the host, with the phone's hidden telephony interface taken from stubs/:
	 * android-all 15's own lacks the calls that the service makes, which would fail to link before
	 * the code's own catch could take its fallback.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
		}
	}

	private static final Map<Field, Object> initialStatics = new HashMap<>();

	Application app;
	SharedPreferences prefs;
	ServiceController<ProXimityTalkService> controller;
	ProXimityTalkService service;
	Sensor proximity, accelerometer, magnetic;
	private int startId;
	private Set<Thread> threadsBefore;

	@Before
	public void resetHost() throws Exception {
		threadsBefore = Thread.getAllStackTraces().keySet();
		for (Class<?> c : new Class<?>[] {ProXimityTalkService.class, ProXimityTalkBroadcastReceiver.class, ProXimityTalk.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				if (!initialStatics.containsKey(f)) initialStatics.put(f, copy(f.get(null)));
				f.set(null, copy(initialStatics.get(f)));
			}
		}
		// A phone that gives this app no telephony binder: getITelephony answers null.
		ShadowServiceManager.setServiceAvailability(Context.TELEPHONY_SERVICE, false);
		AdGate.seedD = AdGate.seedE = AdGate.seedF = AdGate.seedG = AdGate.seedH = AdGate.seedI = 0;
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Lets the tasks that the app ran on threads of its own end before the next test begins. */
	@After
	public void awaitAppThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(6000);
		}
	}

	private static Object copy(Object value) {
		return value instanceof float[] ? ((float[])value).clone() : value;
	}

	/** Begins behind the licence gate, as the tests are told to. */
	static void passLicenceGate() {
		AdGate.seedD = 1;
	}

	/** Gives the phone its sensors and creates the service, as the host does on the first start. */
	ProXimityTalkService createService() {
		SensorManager sensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensorManager).addSensor(proximity);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(magnetic);
		controller = Robolectric.buildService(ProXimityTalkService.class).create();
		service = controller.get();
		return service;
	}

	/** Hands every command that was started for the service to it, in order. */
	void deliverStarted() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().equals(new ComponentName(app, ProXimityTalkService.class))) {
				if (service == null) createService();
				controller.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	void command(Intent intent) {
		intent.setComponent(new ComponentName(app, ProXimityTalkService.class));
		app.startService(intent);
		deliverStarted();
	}

	/** The phone's PHONE_STATE broadcast, to the receiver in the manifest, and what it starts. */
	void phoneState(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarted();
	}

	void enable() {
		prefs.edit().putBoolean("enabled_proximity_talk", true).commit();
		Preferences.migratePreferences(app);
	}

	/** A call in the given state with the service active: enabled, behind the gate, sensors registered. */
	void call(String... states) {
		enable();
		passLicenceGate();
		createService();
		for (String state : states) phoneState(state);
	}

	void proximity(float distance) {
		sensorEvent(proximity, distance, 0, 0);
	}

	void sensorEvent(Sensor sensor, float... values) {
		SensorManager sensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values.clone()).build(), sensor);
	}

	/** Lays the phone face up or face down: one accelerometer and one magnetic reading. */
	void lay(boolean faceDown) {
		float g = faceDown ? -SensorManager.GRAVITY_EARTH : SensorManager.GRAVITY_EARTH;
		sensorEvent(magnetic, 0, 20, faceDown ? 40 : -40);
		sensorEvent(accelerometer, 0, 0, g);
	}

	/** Picks the phone up from lying face up: more than the medium movement and orientation limits. */
	void pickUp() {
		lay(false);
		sensorEvent(magnetic, 0, 20, -40);
		sensorEvent(accelerometer, 0, 9.8f, 6f);
	}

	/** Shakes the phone: accelerometer readings 50 ms apart that swing by 10 m/s/s. */
	void shake(int samples) {
		for (int i = 0; i < samples; i++) {
			advance(50);
			sensorEvent(accelerometer, i % 2 == 0 ? 10 : 0, 0, SensorManager.GRAVITY_EARTH);
		}
	}

	void setBrightness(int value, int mode) {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
	}

	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	}

	ShadowAlarmManager.ScheduledAlarm alarm(PendingIntent operation) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (alarm.operation.equals(operation)) return alarm;
		}
		return null;
	}

	/** Fires the alarm that the service set, and hands the command it sends to the service. */
	void fire(PendingIntent operation) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(operation);
		if (alarm == null) throw new AssertionError("no alarm set for " + shadowOf(operation).getSavedIntent().getExtras().keySet());
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarted();
	}

	/** Waits for a task that the service runs on a thread of its own. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
	}
}
