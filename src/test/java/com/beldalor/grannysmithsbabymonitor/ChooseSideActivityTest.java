/*
 * Checks the first screen against the stored baby settings, through assertShows: the name in
 * babyNameTextView, the colour of the name and of minderCaption, and the colour at the centre of
 * the baby picture. One test starts from empty preferences. One stores values and runs the
 * application's onCreate again to see that they stay. One goes through the settings menu to
 * PreferencesActivity and back, using Host, so the first screen gets the result and redraws.
 */
package com.beldalor.grannysmithsbabymonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseSideActivityTest {
	/**
	 * A single application instance, shared with every activity that Robolectric builds in the
	 * test.
	 */
	private final BabyMonitorApplication app = BabyMonitorApplication.getInstance();

	@Test
	public void firstStartShowsTheDefaultNameInTheBoyColourAndPicture() {
		ChooseSideActivity activity = Robolectric.setupActivity(ChooseSideActivity.class);

		// With nothing stored, the defaults apply: the R.string.baby_name text and the boy colour,
		// and the picture's centre pixel must match exactly.
		assertShows(activity, app.getString(R.string.baby_name), R.color.boy_color, Color.rgb(66, 133, 244));
		assertEquals(app.getString(R.string.baby_gender_boy_value), app.getBabyGender());
	}

	@Test
	public void defaultsAreStoredOnlyWhenUnset() {
		setPreferences("Lily", app.getString(R.string.baby_gender_girl_value));

		// onCreate runs again over values that are already stored; they must be kept, not replaced
		// by the defaults.
		app.onCreate();

		assertEquals("Lily", app.getBabyName());
		assertEquals(app.getString(R.string.baby_gender_girl_value), app.getBabyGender());
	}

	@Test
	public void settingsChangeTheNameColourAndPicture() {
		ChooseSideActivity activity = Robolectric.setupActivity(ChooseSideActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// The menu click must have started PreferencesActivity for a result; Host.open checks this
		// and builds the activity from that same intent.
		PreferencesActivity preferences = Host.open(activity, PreferencesActivity.class);

		((EditTextPreference) preferences.findPreference(app.getString(R.string.baby_name_key))).setText("Lily");
		((ListPreference) preferences.findPreference(app.getString(R.string.baby_gender_key)))
				.setValue(app.getString(R.string.baby_gender_girl_value));
		// Back finishes the settings screen, and returnResult asserts that before it hands the
		// result to the chooser.
		preferences.onBackPressed();
		Host.returnResult(activity, preferences);

		assertShows(activity, "Lily", R.color.girl_color, Color.rgb(233, 30, 99));
	}

	private void setPreferences(String name, String gender) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.baby_name_key), name)
				.putString(app.getString(R.string.baby_gender_key), gender).commit();
	}

	private static void assertShows(Activity activity, String name, int colorId, int picture) {
		TextView nameView = (TextView) activity.findViewById(R.id.babyNameTextView);
		assertEquals(name, nameView.getText().toString());
		assertEquals(activity.getColor(colorId), nameView.getCurrentTextColor());
		// minderCaption must take the same colour as the name.
		assertEquals(activity.getColor(colorId), ((TextView) activity.findViewById(R.id.minderCaption)).getCurrentTextColor());
		assertEquals(picture, Host.shownColor(activity, R.id.babyImageView));
	}
}
