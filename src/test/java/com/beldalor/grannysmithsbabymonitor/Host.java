/*
 * Plays the system's part around the app. answer and open take the intent that an activity last
 * started for a result and check its action or class; answer then replies at once, while open
 * builds the activity that was asked for. returnResult closes the loop by delivering a finished
 * activity's code and data to the activity that started it. idleUntil runs the main looper while
 * background threads work. Radio and Lens are shadows that a test enables with @Config; they
 * record, in static fields, the server socket and the camera the app obtained.
 */
package com.beldalor.grannysmithsbabymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/*
 * The host's part in the tests: the system that starts activities for a result and hands results
 * back, and the radio and camera that Robolectric's shadows stand for.
 */
final class Host {

	// The system answering the request the app made last, as a user's choice would.
	static Intent answer(Activity from, String action, int resultCode) {
		// The request is taken off the queue, so each call answers the next one waiting.
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		// The data intent is null, so this fits requests answered by the code alone, such as the
		// discoverable request, whose code carries the granted duration.
		shadowOf(from).receiveResult(request, resultCode, null);
		return request;
	}

	// Starts the activity the app asked for last, as the system would.
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so it is ready for
		// clicks.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// Hands a finished activity's result back to the activity that started it.
	static void returnResult(Activity to, Activity finished) {
		// Only a finishing activity has a final result, for example after onBackPressed or
		// finish().
		assertTrue(finished.isFinishing());
		// finished.getIntent() is the request it was opened with, which receiveResult matches to
		// route the result.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/**
	 * Polls up to 2000 times with a 5 ms sleep, about ten seconds plus idling time, before
	 * failing. Each round first runs the tasks queued on the main looper, so messages posted by
	 * background threads are handled before the condition is checked.
	 */
	static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt stops the wait early and falls through to the failure.
				break;
			}
		}
		fail("timed out");
	}

	// The colour at the middle of the picture an ImageView shows.
	static int shownColor(Activity activity, int id) {
		Bitmap bitmap = shown(activity, id);
		// For a 640x480 bitmap this is the pixel at (320, 240).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static Bitmap shown(Activity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		// Returns null when the view shows nothing.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	// The radio: remembers the socket the baby's phone listens on.
	@Implements(BluetoothAdapter.class)
	public static class Radio extends ShadowBluetoothAdapter {
		static BluetoothServerSocket listening;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Keeps the socket that the base shadow returns, so a test can later make a phone
			// connect to it through its shadow.
			return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	// The camera: remembers the one the app opened; a phone without one opens none.
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		static boolean present = true;
		static Camera opened;

		@Implementation
		protected static Camera open() {
			// The no-argument open goes through open(int), so both ways of opening are recorded.
			return open(0);
		}

		@Implementation
		protected static Camera open(int cameraId) {
			// With present false the app gets null, as Camera.open returns on a phone without a
			// back camera.
			return opened = present ? ShadowCamera.open(cameraId) : null;
		}
	}
}
