/*
 * Completion callback for the activate guide that clears activateAdPlaying, records
 * assist_activated as true in the pref_activate_guide preferences, shows the success toast and
 * dismisses the guide.
 */
package com.galdania.scroll.ui.main

import android.content.Context
import com.galdania.scroll.R

class MainActivityActivateGuideDone(
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    activity.activateAdPlaying = false
    activity.getSharedPreferences(
      "pref_activate_guide",
      Context.MODE_PRIVATE
    ).edit().putBoolean("assist_activated", true).apply()
    activity.showToast(R.string.activate_success_toast)
    activity.dismissActivateGuide()
  }
}
