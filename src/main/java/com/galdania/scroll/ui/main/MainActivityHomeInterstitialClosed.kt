/*
 * Close callback for the home interstitial that only writes a debug log line.
 */
package com.galdania.scroll.ui.main

import android.util.Log

object MainActivityHomeInterstitialClosed : () -> Unit {
  override fun invoke() {
    Log.d("MainActivity", "首页插屏广告已关闭")
  }
}
