/*
 * A modifier whose modify call clears every entry through the given editor. It never commits or
 * applies the editor, and it does not use the stored store.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceModifier {
  PreferencesClearer(PreferenceStore owner) {
    super();
    this.store = owner;
  }

  final PreferenceStore store;

  @Override
  public void modify(SharedPreferences prefs, SharedPreferences.Editor prefsEditor) {
    prefsEditor.clear();
  }
}
