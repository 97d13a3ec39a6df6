/*
 * Runs a rewarded-ad flow for wallpaper downloads that needs one or two completed ads before it
 * reports success through onAllWatched. watchNormalAd and watchHdAd set how many ads are required
 * and show one ad. Each ad's delegate records whether a valid reward arrived; on close it either
 * counts the ad, finishes the flow, or resets progress. totalCount and watchedCount carry progress
 * across successive ads that share one adGroupId.
 */
package com.galdania.scroll.ad

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.common.utils.getMainHandler

/**
 * 壁纸下载激励广告处理类
 */
class WallpaperRewardHelper(
    private val activity: Activity,
    private val loadingDialog: Dialog?
) {
    private val TAG = "WallpaperRewardHelper"
    private val adsViewModel by lazy { App.adsViewModel }

    // 固定的广告分组ID
    private val adGroupId = AdIdGenerator.generateIdForAdGroupId()

    // 需要看几个广告
    private var totalCount = 1
    // 已看几个广告
    private var watchedCount = 0

    // 全部看完的回调，参数表示是否为高清下载（看了两个广告）
    var onAllWatched: ((isHd: Boolean) -> Unit)? = null

    /**
     * 开始看普通广告（看1个）
     */
    fun watchNormalAd() {
        totalCount = 1
        watchedCount = 0
        showRewardAd()
    }

    /**
     * 开始看高清广告（看2个）
     */
    fun watchHdAd() {
        totalCount = 2
        // watchedCount is kept here, so calling this again after the first completed HD ad shows
        // the second ad with lookAdNum 2.
        showRewardAd()
    }

    /**
     * 展示激励广告
     */
    private fun showRewardAd() {
        LogUtil.d(TAG, "showRewardAd -> watchedCount: $watchedCount, totalCount: $totalCount")
        AdShowManager.showRewardAd(
            activity = activity,
            delegate = object : RewardAdStateDelegate(
                adsViewModel = adsViewModel,
                triggerPoint = AdTrigger.BZ_WALLPAPER_DOWNLOAD_REWARD.value,
                groupId = adGroupId,
                lookAdNum = watchedCount + 1,  // adSeq从1开始
                loadingDialog = loadingDialog
            ) {
                // 跟踪是否看完当前广告
                var isComplete = false

                override fun onReward(adEcpmInfo: AdEcpmInfo?, transId: String?, isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                    super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                    // Only a valid reward marks completion; otherwise isComplete stays false and
                    // closing counts as unfinished.
                    if (isRewardValid) {
                        isComplete = true
                    }
                }

                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)

                    // 只有完成了当前广告才计数
                    if (isComplete) {
                        watchedCount++

                        // 检查是否全部看完
                        if (watchedCount >= totalCount) {
                            // 全部看完
                            watchedCount = 0
                            onAllWatched?.invoke(totalCount > 1)
                        } else {
                            // 还有广告没看，延迟弹Toast提示
                            getMainHandler().postDelayed({
                                ToastUtil.showMessage("高清下载还需观看 1 个广告")
                            }, 1500)
                        }
                    } else {
                        // 广告未完成，重置计数
                        watchedCount = 0
                        ToastUtil.showMessage("广告未完成，请重新观看")
                    }
                }
            },
            isVip = App.isVIP
        )
    }
}
