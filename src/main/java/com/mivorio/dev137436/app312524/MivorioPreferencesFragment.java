package com.mivorio.dev137436.app312524;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  /**
   * Overrides a() with an empty body, so calls to it do nothing here.
   */
  @Override
  public final void a() { }
}
