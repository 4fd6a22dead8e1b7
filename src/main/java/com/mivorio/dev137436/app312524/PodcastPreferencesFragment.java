/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its selected entry. It listens for changes to the default shared preferences only while
 * resumed.
 */
package com.mivorio.dev137436.app312524;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// Requires the XML to declare a ListPreference under this key, since onResume uses it
		// without a null check.
		playModePref = (ListPreference) getPreferenceScreen().findPreference(KEY_DEFAULT_PLAY_MODE);
	}

	private ListPreference playModePref;

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry() is null when the stored value matches no entry, which would throw here, so
		// the stored play mode must be one of the list's values.
		playModePref.setSummary(playModePref.getEntry().toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			// Paired with the unregister in onPause so the listener is active only while the
			// fragment is resumed.
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Afaict, this is how you get a reference to a Preference object from a key string.
		Preference preference = findPreference(key);
		// Preferences of other types keep their summaries unchanged.
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			// Set the summary to reflect the new value.
			listPref.setSummary(listPref.getEntry());
		}
	}

	static final String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
}
