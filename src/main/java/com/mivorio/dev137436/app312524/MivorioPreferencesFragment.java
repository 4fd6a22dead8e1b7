package com.mivorio.dev137436.app312524;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  /**
   * Overrides onCreatePreferences() with an empty body, so calls to it do nothing here.
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }
}
