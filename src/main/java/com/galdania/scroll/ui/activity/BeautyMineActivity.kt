/*
 * Shows the "mine" tab screen, with the app name, a fixed usage guide and the shared bottom
 * navigation set to show this tab as the current one. Everything is set once in initData. Tapping
 * the home tab closes this activity rather than opening another screen.
 */
package com.galdania.scroll.ui.activity

import android.content.res.ColorStateList
import android.graphics.Color
import androidx.core.widget.ImageViewCompat
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.applyBoldFont
import com.galdania.scroll.common.utils.collectBoldTextViews
import com.galdania.scroll.databinding.ActivityBeautyMineBinding
import com.galdania.scroll.viewmodel.beauty.BeautyViewModel

class BeautyMineActivity : BaseActivity<ActivityBeautyMineBinding, BeautyViewModel>() {

    override fun getViewBinding(): ActivityBeautyMineBinding =
        ActivityBeautyMineBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BeautyViewModel> =
        BeautyViewModel::class.java

    override fun initData() {
        binding.tvAppName.text = getString(R.string.app_name)
        binding.tvUseGuide.text = USE_GUIDE
        updateBottomNav()
        // The bold text views are gathered right away, but the font is applied in a posted call,
        // so it runs after the current setup pass instead of during it.
        val boldViews = collectBoldTextViews(binding.root)
        binding.root.post { applyBoldFont(boldViews) }
    }

    override fun initClick() {
        // Finishing removes this screen from the back stack, so the screen underneath shows again
        // instead of a second copy being stacked.
        binding.bottomNav.llTabHome.setOnClickListener { finish() }
        binding.bottomNav.llTabMine.setOnClickListener { /* 当前已是我的 */ }
    }

    /**
     * Colours are set only in code, once per launch. Home is always shown as unselected and mine
     * as selected.
     */
    private fun updateBottomNav() {
        setNavItem(binding.bottomNav.tvTabHome, binding.bottomNav.ivTabHome, selected = false)
        setNavItem(binding.bottomNav.tvTabMine, binding.bottomNav.ivTabMine, selected = true)
    }

    /**
     * The text and the icon tint get the same colour, so an item looks fully on or fully off.
     * ColorStateList.valueOf applies that one colour in every view state, such as pressed or
     * disabled.
     */
    private fun setNavItem(textView: android.widget.TextView, imageView: android.widget.ImageView, selected: Boolean) {
        val color = Color.parseColor(if (selected) COLOR_PRIMARY else COLOR_TEXT_SECOND)
        textView.setTextColor(color)
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color))
    }

    companion object {
        /**
         * These are #RRGGBB strings, parsed by Color.parseColor on each setNavItem call.
         */
        private const val COLOR_PRIMARY = "#2B7FFF"
        private const val COLOR_TEXT_SECOND = "#8A9099"

        private const val USE_GUIDE =
            "为保证游戏安全运行，请按步骤操作：\n" +
                "1、配置好你心仪的游戏装扮；\n" +
                "2、点击启动节点服务；\n" +
                "3、根据指引完成授权，进入游戏即可生效；\n\n" +
                "小贴士：开启服务时若发生闪退，请退出软件重新进入重试。\n\n" +
                "本软件永久免费公益！\n" +
                "请为了我们能免费继续运营，请多看广告支持我们。"
    }
}
