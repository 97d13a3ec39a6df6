// Stand-in for the splash-ad SDK (not available to this build): the front-ad screen. A plain
// fragment with a view built in code: an image, a title with the progress "n/N" and a button.
// Each tap asks the listener for a rewarded ad; the host calls addNum() for each ad watched, and
// the listener's complete() is called once numberOfAds ads have been watched.
package com.cssky.splash.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cssky.splash.data.SplashAdData

class SplashFragment : Fragment() {

    interface SplashEventListener {
        /** Asks the host to show a rewarded ad; hasLookAdNum is the number already watched. */
        fun showReward(hasLookAdNum: Int)
        fun showToast(msg: String)
        /** All ads have been watched. */
        fun complete()
        /** The image was tapped while a download url is set. */
        fun jumpUrl()
        /** Drawable shown in the image before setImg loads anything. */
        fun placeholderRes(): Int
        fun setImg(img: ImageView)
    }

    companion object {
        private const val ARG_DATA = "splash_ad_data"
        private const val ARG_SHOW_PROGRESS = "show_progress"
        private const val STATE_NUM = "look_ad_num"

        /** showProgress: the title shows the count "n/N" after the title text. */
        fun newInstance(data: SplashAdData, showProgress: Boolean): SplashFragment {
            val fragment = SplashFragment()
            val args = Bundle()
            args.putSerializable(ARG_DATA, data)
            args.putBoolean(ARG_SHOW_PROGRESS, showProgress)
            fragment.arguments = args
            return fragment
        }
    }

    private var listener: SplashEventListener? = null
    private var lookAdNum = 0
    private var titleView: TextView? = null
    private var button: Button? = null
    private val handler = Handler(Looper.getMainLooper())
    private val enableButton = Runnable { button?.isEnabled = true }

    private val data: SplashAdData
        get() = requireArguments().getSerializable(ARG_DATA) as SplashAdData

    fun setSplashEventListener(listener: SplashEventListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lookAdNum = savedInstanceState?.getInt(STATE_NUM) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER

        val image = ImageView(context)
        listener?.let {
            image.setImageResource(it.placeholderRes())
            it.setImg(image)
        }
        image.setOnClickListener {
            if (!data.floatingTrafficDownloadUrl.isNullOrEmpty()) listener?.jumpUrl()
        }
        root.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val title = TextView(context)
        title.gravity = Gravity.CENTER
        titleView = title
        root.addView(title)

        val watch = Button(context)
        watch.text = "观看广告"
        watch.setOnClickListener { onWatchClick() }
        button = watch
        root.addView(watch)

        updata()
        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_NUM, lookAdNum)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(enableButton)
        titleView = null
        button = null
    }

    /** Counts one watched ad; calls complete() when the configured number is reached. */
    fun addNum() {
        lookAdNum++
        updata()
        val left = data.numberOfAds - lookAdNum
        if (left <= 0) {
            listener?.complete()
        } else {
            listener?.showToast("还需观看${left}个广告")
        }
    }

    /** The ad has closed: drops the pending button cooldown and enables the button again. */
    fun removeCallback() {
        handler.removeCallbacks(enableButton)
        button?.isEnabled = true
    }

    /** Refreshes the title with the current progress. */
    fun updata() {
        val title = titleView ?: return
        val text = data.titleOfAds ?: ""
        title.text = if (requireArguments().getBoolean(ARG_SHOW_PROGRESS)) {
            "$text ${lookAdNum.coerceAtMost(data.numberOfAds)}/${data.numberOfAds}".trim()
        } else {
            text
        }
    }

    /** Asks for the next ad; the button stays disabled for buttonCooldown ms or until the ad closes. */
    private fun onWatchClick() {
        if (lookAdNum >= data.numberOfAds) {
            listener?.complete()
            return
        }
        button?.isEnabled = false
        handler.postDelayed(enableButton, data.buttonCooldown)
        listener?.showReward(lookAdNum)
    }
}
