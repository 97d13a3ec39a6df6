/*
 * Shows a wallpaper's title and cover and passes the normal and HD download taps to TipListener.
 * setData only stores the values. initData reads them once, so setData has to come before initData
 * runs. The native-ad container is handed over from the show listener, not while the content is
 * built. Neither button dismisses the dialog.
 */
package com.galdania.scroll.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.databinding.DialogWallpaperDownloadBinding

/**
 * Offers a normal download (cover) and an HD download (full image); the bottom slot is handed to
 * the listener for a native ad once the dialog shows.
 */
class WallpaperDownloadDialog(context: Context) :
    BaseDialog<DialogWallpaperDownloadBinding>(context, R.style.UpdataDialog) {

    /**
     * Null until setData; a null title shows an empty text.
     */
    private var coverUrl: String? = null
    private var title: String? = null
    private var tipListener: TipListener? = null

    override fun getViewBinding(inflater: LayoutInflater) = DialogWallpaperDownloadBinding.inflate(inflater)

    override fun initData() {
        binding.tvTitle.text = title
        GlideUtil.loadImage(context, coverUrl, binding.ivCover)
        // Handed out on show, so the listener gets a container that is already attached to a
        // visible window.
        setOnShowListener { tipListener?.showNativeAdView(binding.flNativeAd) }
    }

    override fun initClick() {
        binding.btnNormalDownload.setOnClickListener { tipListener?.onNormalDownload() }
        binding.btnHdDownload.setOnClickListener { tipListener?.onHdDownload() }
    }

    fun setData(coverUrl: String?, title: String?) {
        this.coverUrl = coverUrl
        this.title = title
    }

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }

    interface TipListener {
        fun onNormalDownload()
        fun onHdDownload()
        fun showNativeAdView(nativeAdView: FrameLayout)
    }
}
