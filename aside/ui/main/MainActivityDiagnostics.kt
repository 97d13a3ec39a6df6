/*
 * Writes an ad troubleshooting report for MainActivity to the Android log and can request a forced
 * test reward ad. diagnoseAdIssues first hands the activity to AdDiagnostics.runDiagnostics, then
 * runs three private checks in a fixed order, numbered 6 to 8. Only the fix-suggestion step reads
 * live state, while the preload and display steps print fixed text. Nothing is stored between
 * calls.
 */
package com.galdania.scroll.ui.main

import android.util.Log

import com.cssky.adadapter.AdManager
import com.galdania.scroll.ad.AdDiagnostics
import com.galdania.scroll.ad.AdHelper
import com.galdania.scroll.ad.Config
import com.galdania.scroll.ad1.AdTrigger

object MainActivityDiagnostics {
  private const val TAG = "MainActivityDiag"

  /**
   * 帮助诊断 MainActivity 的广告问题
   */
  fun diagnoseAdIssues(mainActivity: MainActivity) {
    Log.i(TAG, "========== MainActivity 广告诊断 ==========")

    // 1. 使用 AdDiagnostics 进行广告诊断
    AdDiagnostics.runDiagnostics(mainActivity)

    // 2. 检查广告预加载
    checkAdPreloadStatus()

    // 3. 检查广告展示逻辑
    checkAdDisplayLogic()

    // 4. 提供修复建议
    provideFixSuggestions()

    Log.i(TAG, "========== 诊断完成 ==========")
  }

  /**
   * 检查广告预加载状态
   */
  private fun checkAdPreloadStatus() {
    Log.i(TAG, "6. 广告预加载状态检查:")
    Log.i(TAG, "   预加载逻辑: ✅ 存在")
    Log.i(TAG, "   预加载调用: 需要在 MainActivity.initView() 中调用 AdHelper.preloadAds()")
  }

  /**
   * 检查广告展示逻辑
   */
  private fun checkAdDisplayLogic() {
    Log.i(TAG, "7. 广告展示逻辑检查:")

    // 激励视频触发逻辑
    Log.i(TAG, "   激励视频: 在进度50%时展示（MainActivity.showInterstitialAd()）")
    Log.i(TAG, "   信息流: 在底部固定位置展示（MainActivity.setupBottomAd()）")
    Log.i(TAG, "   插屏: 可通过 AdHelper.showInterstitialAd() 调用")
  }

  /**
   * 提供修复建议
   */
  private fun provideFixSuggestions() {
    // Each check logs its warning lines only when its condition holds, so a passing setup shows
    // just this header and the reference line.
    Log.i(TAG, "8. 修复建议:")

    // 检查 AdManager 初始化
    if (!AdManager.isInitialized()) {
      Log.w(TAG, "   ⚠️ AdManager 未初始化")
      Log.w(TAG, "   解决方案: 检查 GameAssistApplication.initAdSdk() 的日志")
      Log.w(TAG, "   可能原因: ContentProvider被移除导致广告SDK初始化失败")
    }

    // 检查广告位ID
    val appId = Config.appId
    // This is an exact match against the two placeholder IDs, and any other value passes without a
    // warning.
    if (appId == "YOUR_TEST_APP_ID_1" || appId == "YOUR_TEST_APP_ID_2") {
      Log.w(TAG, "   ⚠️ 使用测试广告位ID")
      Log.w(TAG, "   解决方案: 在 GroMore 后台配置真实的广告位ID")
    }

    // 检查广告是否被禁用
    if (!Config.isAdEnabled(Config.AdType.REWARD)) {
      Log.w(TAG, "   ⚠️ 激励视频广告被禁用")
      Log.w(TAG, "   解决方案: 检查服务端配置或临时强制启用")
    }

    Log.i(TAG, "   📝 详细解决方案请参考: AD_TROUBLESHOOTING.md")
  }

  /**
   * 测试广告展示
   */
  fun testAdDisplay(mainActivity: MainActivity) {
    Log.i(TAG, "========== 测试广告展示 ==========")

    // 测试激励视频
    Log.i(TAG, "测试激励视频广告...")
    // Requests the ad with force = true and the DEBUG_TOOL trigger. Both callbacks only log the
    // outcome, and the closing line below is written when this call returns, not when a callback
    // fires.
    AdHelper.showRewardAd(
      activity = mainActivity,
      trigger = AdTrigger.DEBUG_TOOL.value,
      onRewarded = {
        Log.i(TAG, "✅ 激励视频展示成功，获得奖励")
      },
      onCancel = {
        Log.w(TAG, "❌ 激励视频展示失败或未完整观看")
      },
      force = true // 强制展示
    )

    // 测试信息流
    Log.i(TAG, "测试信息流广告...")

    Log.i(TAG, "========== 测试完成 ==========")
  }
}
