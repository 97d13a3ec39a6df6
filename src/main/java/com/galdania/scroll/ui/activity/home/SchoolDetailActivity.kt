/*
 * Shows one school's detail page, keyed by a univUp string passed in the launch intent. initData
 * reads the key and asks SchoolDetailViewModel.eduDetail for data; the eduDetailResult observer
 * then calls bind, which fills the header, tags, intro, apply-reason and contact cards. The reason
 * and contact cards start locked behind overlays, and each unlock button plays a rewarded ad
 * through playUnlockReward. A rewarded close flips a per-instance flag and records univUp in a
 * companion set, so later pages for the same school open already unlocked.
 */
package com.galdania.scroll.ui.activity.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.data.model.remote.ranking.SchoolDetailData
import com.galdania.scroll.databinding.ActivitySchoolDetailBinding
import com.galdania.scroll.databinding.ItemSchoolDetailContactRowBinding
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.viewmodel.home.SchoolDetailViewModel

/**
 * 学校详情页。
 *
 * [univUp] 从 intent 中取 [EXTRA_UNIV_UP]，传入
 * [SchoolDetailViewModel.eduDetail] 拉取 [SchoolDetailData]。
 *
 * 页面展示：
 *  - 顶部 Header：学校名、英文名、tag chips
 *  - Intro Card：学校介绍
 *  - 申请理由 Card：申请理由 + 遮罩（点击广告解锁）
 *  - 联系方式 Card：电话 / 邮箱 / 官网 / 地址 + 遮罩（点击广告解锁）
 *
 * 申请理由与联系方式区域默认隐藏，通过 [RewardAdStateDelegate] 激励视频广告奖励后解锁。
 */
class SchoolDetailActivity : BaseActivity<ActivitySchoolDetailBinding, SchoolDetailViewModel>() {

    /**
     * The two sets live in the companion object, so every instance in the process shares them;
     * they are never cleared here, so an unlock lasts until the process ends.
     */
    companion object {
        const val EXTRA_UNIV_UP = "extra_univ_up"

        /** 当前会话已解锁申请理由的学校 univUp 集合。 */
        @JvmStatic
        private val unlockedReasonSchools = mutableSetOf<String>()

        /** 当前会话已解锁联系方式的学校 univUp 集合。 */
        @JvmStatic
        private val unlockedContactSchools = mutableSetOf<String>()

        /**
         * Uses the given context directly; from a non-Activity context, starting an Activity
         * without FLAG_ACTIVITY_NEW_TASK is rejected by Android.
         */
        @JvmStatic
        fun start(context: Context, univUp: String) {
            val intent = Intent(context, SchoolDetailActivity::class.java).apply {
                putExtra(EXTRA_UNIV_UP, univUp)
            }
            context.startActivity(intent)
        }
    }

    private val TAG = "SchoolDetailActivity"
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }
    /**
     * Stays empty until initData copies the intent extra; the unlock sets are keyed by this value.
     */
    private var univUp: String = ""
    /**
     * These flags only ever go from false to true, either from a rewarded ad close or from the
     * companion sets when bind or a click runs.
     */
    private var reasonUnlocked = false
    private var contactUnlocked = false

    override fun getViewBinding(): ActivitySchoolDetailBinding {
        return ActivitySchoolDetailBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<SchoolDetailViewModel> {
        return SchoolDetailViewModel::class.java
    }

    override fun initData() {
        super.initData()
        // A missing extra becomes an empty string, so the emptiness check below covers both absent
        // and empty values.
        univUp = intent.getStringExtra(EXTRA_UNIV_UP).orEmpty()
        if (univUp.isEmpty()) {
            ToastUtil.showMessage(R.string.school_detail_contact_empty)
            finish()
            // Returning here means eduDetail is never requested and the observer never fires for
            // this instance.
            return
        }
        viewModel.eduDetail(univUp)
    }

    override fun initObserver() {
        super.initObserver()
        // Each emission re-runs bind in full, so every view it touches is reset from the new data.
        viewModel.eduDetailResult.observe(this) { detail ->
            // 数据用于展示 申请理由 & Contact 等信息。
            bind(detail!!)
        }
    }

    override fun initClick() {
        super.initClick()
        binding.toolbarBack.setOnClickListener { finish() }
        binding.schoolReasonUnlockBtn.setOnClickListener { onReasonUnlockClick() }
        binding.schoolContactUnlockBtn.setOnClickListener { onContactUnlockClick() }
    }

    /**
     * 拿到详情数据后渲染页面。
     */
    private fun bind(detail: SchoolDetailData) {
        // ===== Header =====
        binding.schoolHeroName.text = detail.univNameCn.orEmpty()
        binding.schoolHeroNameEn.text = detail.univNameEn.orEmpty()
        binding.schoolHeroNameEn.visibility =
            if (!detail.univNameEn.isNullOrBlank()) View.VISIBLE else View.GONE

        // tag chips ==> 放入 schoolHeroTags
        binding.schoolHeroTags.removeAllViews()
        val tags = detail.tagList()
        // The container was cleared just above, so a repeated bind does not stack duplicate chips.
        tags.forEachIndexed { index, tagText ->
            val tagView = makeTagView(tagText)
            binding.schoolHeroTags.addView(tagView)
            // Only non-final chips get an end margin; with three tags, the first two get 8dp and
            // the last gets none.
            if (index != tags.lastIndex) {
                // This is the chip just added, since addView appends it at the end.
                val child = binding.schoolHeroTags.getChildAt(binding.schoolHeroTags.childCount - 1)
                // addView without explicit params lets the container supply default params; if
                // they are not LinearLayout params, the cast gives null and no margin is set.
                val lp = child.layoutParams as? LinearLayout.LayoutParams
                if (lp != null) {
                    lp.marginEnd = dp(8)
                    child.layoutParams = lp
                }
            }
        }
        binding.schoolHeroTags.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE

        // Intro
        binding.schoolDetailIntro.text = detail.intro.orEmpty()
        binding.introCard.visibility =
            if (detail.intro.isNullOrBlank()) View.GONE else View.VISIBLE

        // 复原"已解锁"状态：Activity 重建或重新进入时，避免本次会话已解锁的内容再次打码。
        if (univUp in unlockedReasonSchools) reasonUnlocked = true
        if (univUp in unlockedContactSchools) contactUnlocked = true

        // Reason
        binding.schoolReasonContent.text = detail.applyReason.orEmpty()
        // Text is set before the lock state is applied, so the content is ready whenever the
        // overlay is hidden.
        applyReasonLockState()

        // Contact
        fillContactRow(
            binding.schoolContactRowPhone,
            getString(R.string.school_detail_contact_phone),
            detail.phone
        )
        fillContactRow(
            binding.schoolContactRowEmail,
            getString(R.string.school_detail_contact_email),
            detail.email
        )
        fillContactRow(
            binding.schoolContactRowOfficial,
            getString(R.string.school_detail_contact_official),
            detail.officialUrl
        )
        // A blank address becomes null here, so fillContactRow shows the empty-placeholder string
        // for it.
        fillContactRow(
            binding.schoolContactRowAddress,
            getString(R.string.school_detail_contact_address),
            detail.addressText().takeUnless { it.isBlank() }
        )
        applyContactLockState()
    }

    /** 生成一个 Tag TextView。 */
    private fun makeTagView(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            // Opaque white as an ARGB int; toInt keeps the bit pattern, which is negative as a
            // signed Int.
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 11f
            setBackgroundResource(R.drawable.school_hero_tag_bg)
            val hPad = dp(8)
            val vPad = dp(3)
            setPadding(hPad, vPad, hPad, vPad)
        }
    }

    /** 填充 Contact row（label + value）。 */
    private fun fillContactRow(rowBinding: ItemSchoolDetailContactRowBinding, label: String, value: String?) {
        rowBinding.contactRowLabel.text = label
        // Both null and blank values fall back to the empty-placeholder string.
        rowBinding.contactRowValue.text = value?.takeUnless { it.isBlank() } ?: getString(R.string.school_detail_contact_empty)
    }

    /** 根据 [reasonUnlocked] 切换 申请理由 锁定/解锁 视图。 */
    private fun applyReasonLockState() {
        // Content and overlay always have opposite visibility, so exactly one of them shows.
        binding.schoolReasonContent.visibility = if (reasonUnlocked) View.VISIBLE else View.GONE
        binding.schoolReasonOverlay.visibility = if (reasonUnlocked) View.GONE else View.VISIBLE
    }

    /** 根据 [contactUnlocked] 切换 联系方式 锁定/解锁 视图。 */
    private fun applyContactLockState() {
        binding.schoolContactContent.visibility = if (contactUnlocked) View.VISIBLE else View.GONE
        binding.schoolContactOverlay.visibility = if (contactUnlocked) View.GONE else View.VISIBLE
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero; at density 2.75, dp(3) is 8.25, which gives 8 px.
        return (value * resources.displayMetrics.density).toInt()
    }

    // ===== 解锁逻辑 =====

    /** 点击解锁申请理由：已解锁直接展开；未解锁拉起激励视频广告。 */
    private fun onReasonUnlockClick() {
        // An already-unlocked card ignores further clicks, so no second ad is played.
        if (reasonUnlocked) return
        // This catches a school unlocked earlier in the session while this instance's flag is
        // still false, for example if the detail data has not arrived yet.
        if (univUp in unlockedReasonSchools) {
            reasonUnlocked = true
            applyReasonLockState()
            return
        }
        playUnlockReward(AdTrigger.CP_HOME_RANKING_REASON_UNLOCK, isReason = true)
    }

    /** 点击解锁联系方式：已解锁直接展开；未解锁拉起激励视频广告。 */
    private fun onContactUnlockClick() {
        if (contactUnlocked) return
        if (univUp in unlockedContactSchools) {
            contactUnlocked = true
            applyContactLockState()
            return
        }
        playUnlockReward(AdTrigger.CP_HOME_RANKING_CONTACT_UNLOCK, isReason = false)
    }

    /**
     * 拉起激励视频并在收到奖励后解锁对应内容。
     *
     * @param trigger 广告触发点
     * @param isReason true 解锁 申请理由；false 解锁 联系方式
     */
    private fun playUnlockReward(trigger: AdTrigger, isReason: Boolean) {
        // Each play gets a fresh group id from AdIdGenerator.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        val delegate = object : RewardAdStateDelegate(
            adsViewModel,
            trigger.value,
            adGroupId,
            false,
            0,
            loadingDialog
        ) {
            // The base onAdClose runs first; if the ad was closed before isRewardArrived became
            // true, the card stays locked and can be retried.
            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                if (!isRewardArrived) return
                if (isReason) {
                    // Recording univUp in the shared set lets later instances restore the unlocked
                    // state in bind.
                    unlockedReasonSchools.add(univUp)
                    reasonUnlocked = true
                    applyReasonLockState()
                } else {
                    unlockedContactSchools.add(univUp)
                    contactUnlocked = true
                    applyContactLockState()
                }
            }
        }
        // App.isVIP is passed through to AdShowManager together with the delegate that handles the
        // close.
        AdShowManager.showRewardAd(this, delegate, App.isVIP)
    }
}
