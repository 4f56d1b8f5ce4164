/*
 * Finds the launcher activity through the package manager rather than by name, so it follows
 * whatever the manifest declares. It builds the activity through setup(), which runs create,
 * start, resume and visible, then draws the decor view into a bitmap.
 */
package com.beldalor.grannysmithsbabymonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

/*
 * The app's start, not a test (the test run leaves it out): runs the app in Robolectric as a phone
 * would, the Application that the manifest names and then the manifest's launcher activity, and
 * writes a picture of that screen to target/first-screen.png. Start it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent's component names the activity class; asSubclass throws at once if
		// that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();

		// Width and height come from the laid-out decor view, so setup() must already have run.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path resolves against the working directory.
		try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + app.getClass().getSimpleName() + " and " + launcher.getSimpleName()
				+ "; its screen is in target/first-screen.png");
	}
}
