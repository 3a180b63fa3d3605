package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferencesEditAction {
  PreferencesClearer(PreferenceStore owner) {
    super();
    this.store = owner;
  }

  final PreferenceStore store;

  @Override
  public void clearPreferences(SharedPreferences prefs, SharedPreferences.Editor prefsEditor) {
    prefsEditor.clear();
  }
}
