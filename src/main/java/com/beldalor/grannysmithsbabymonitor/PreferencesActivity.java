/*
 * Shows the settings from R.xml.preferences under its own title; the PreferenceActivity base
 * stores each edit as it is made, so nothing is saved on exit.
 */
package com.beldalor.grannysmithsbabymonitor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * This activity supports the preferences screen: the baby's name and gender, kept in the default
 * SharedPreferences that BabyMonitorApplication reads.
 */
public class PreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.title_activity_preferences);
	}
}
