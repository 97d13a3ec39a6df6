/*
 * Close callback for the splash ad shown on a foreground switch, which removes its container from
 * the content root and clears the activity's splashAdContainer reference.
 */
package com.galdania.scroll.ui.main

import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

class MainActivitySplashAdClosed(
  private val contentRoot: ViewGroup,
  private val container: FrameLayout,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    Log.d("MainActivity", "前后台切换开屏广告已关闭")
    contentRoot.removeView(container)
    activity.splashAdContainer = null
  }
}
