/*
 * Shows one wallpaper and lets the user save it after watching reward ads. The screen reads the
 * wallpaper id from the launching intent, shows a loading dialog and asks the view model for the
 * details. The result observer stores the details and loads the image, and the save button opens a
 * download dialog whose normal and HD choices go through the reward helper. Once the ads are
 * finished, the reward callback saves the chosen image to the gallery and closes the dialog.
 */
package com.galdania.scroll.ui.activity

import android.widget.FrameLayout
import com.galdania.scroll.App
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.WallpaperRewardHelper
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.WallpaperSaveUtil
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperDetailData
import com.galdania.scroll.databinding.ActivityWallpaperDetailBinding
import com.galdania.scroll.ui.dialog.WallpaperDownloadDialog
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.viewmodel.wallpaper.WallpaperViewModel

class WallpaperDetailActivity : BaseActivity<ActivityWallpaperDetailBinding, WallpaperViewModel>() {

    private val TAG = "WallpaperDetailActivity"
    /**
     * Stays 0 when the intent carries no "wallpaperId" extra, and the detail request is still sent
     * with that 0.
     */
    private var wallpaperId: Long = 0
    /**
     * Null until the detail result arrives and stays null after an error, so a save started before
     * then passes null URLs and a null title.
     */
    private var detailData: WallpaperDetailData? = null
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }
    /**
     * Built on first use, and its onAllWatched callback is replaced every time the download dialog
     * opens.
     */
    private val rewardHelper by lazy { WallpaperRewardHelper(this, loadingDialog) }
    private var downloadDialog: WallpaperDownloadDialog? = null

    override fun getViewBinding() = ActivityWallpaperDetailBinding.inflate(layoutInflater)

    override fun getViewModelClass() = WallpaperViewModel::class.java

    override fun isStatusBarLightMode() = false

    override fun initData() {
        super.initData()
        wallpaperId = intent.getLongExtra("wallpaperId", 0)
        showLoadingDialog()
        viewModel.wallpaperDetail(wallpaperId)
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.wallpaperDetailResult.observe(this) {
            LogUtil.d(TAG, "wallpaperDetailResult: $it")
            dismissLoadingDialog()
            detailData = it
            // An empty or null imageUrl falls back to coverUrl, so an imageUrl of "" shows the
            // cover.
            val imageUrl = it.imageUrl?.takeIf { it.isNotEmpty() } ?: it.coverUrl
            GlideUtil.loadImage(this, imageUrl, binding.ivWallpaper)
        }
        // The failure paths only close the loading dialog and leave the screen without an image.
        viewModel.apiException.observe(this) {
            dismissLoadingDialog()
        }
        viewModel.errorState.observe(this) {
            dismissLoadingDialog()
        }
    }

    override fun initClick() {
        super.initClick()
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { showDownloadDialog() }
    }

    private fun showDownloadDialog() {
        // Each tap makes a new dialog and replaces the stored reference, so the save callback
        // closes whichever dialog is stored when the save finishes.
        downloadDialog = WallpaperDownloadDialog(this).apply {
            setData(detailData?.coverUrl, detailData?.title)
        }
        rewardHelper.onAllWatched = { isHd ->
            // HD saves the full image when available (not null or empty), otherwise the cover
            val targetImageUrl = if (isHd) detailData?.imageUrl?.takeIf { it.isNotEmpty() } ?: detailData?.coverUrl else detailData?.coverUrl
            WallpaperSaveUtil.saveToGallery(this, targetImageUrl, detailData?.title) {
                downloadDialog?.dismiss()
            }
        }
        downloadDialog?.setTipListener(object : WallpaperDownloadDialog.TipListener {
            override fun onNormalDownload() { rewardHelper.watchNormalAd() }
            override fun onHdDownload() { rewardHelper.watchHdAd() }
            override fun showNativeAdView(nativeAdView: FrameLayout) {
                // The native ad is tagged with this dialog's trigger value and gets the VIP flag.
                AdShowManager.showNativeAd(this@WallpaperDetailActivity, nativeAdView, object: NativeAdStateDelegate(adsViewModel, AdTrigger.BZ_WALLPAPER_DOWNLOAD_DIALOG_NATIVE.value) {}, App.isVIP)
            }
        })
        downloadDialog?.show()
    }
}
