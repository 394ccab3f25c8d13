/*
 * Runs the app's start the way a phone's launcher would. It resolves this package's launch intent,
 * builds and starts that activity, then builds the activity it asked to start and makes it
 * visible. The visible screen is laid out at a fixed 480 by 800 pixels and drawn into a bitmap,
 * which is written as a PNG. The enable checkbox's text and checked state are printed so a reader
 * can check them by eye.
 */
package com.jalvotec.proximitytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (kept out of the normal test run): launches
 * the manifest's MAIN/LAUNCHER activity as a phone's launcher would, follows the activity that
 * it starts, draws that screen to target/main-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the launcher activity through create, start and resume, which is when it
		// asks for the next activity; the next line reads that request back.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// visible() is needed on top of setup() so the window is shown and its decor view can be
		// measured and drawn below.
		Activity main = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().visible().get();

		View root = main.getWindow().getDecorView();
		// Exact specs force a 480 by 800 layout whatever the emulated display is, and they match
		// the bitmap size so the whole screen lands in the image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory the test runs in.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		CheckBox enable = (CheckBox)main.findViewById(IdResources.enable_proximity_talk);
		System.out.println("Main screen drawn to " + png.getAbsolutePath());
		System.out.println(main.getClass().getSimpleName() + " shows \"" + enable.getText() + "\": " + (enable.isChecked() ? "checked" : "unchecked"));
	}
}
