/*
 * Shows the intimacy ranking for one AI character and the user's own place in it, and offers
 * ad-driven actions for raising intimacy. The flow is a chain of LiveData results: initData asks
 * for the AI config and the user detail, the config observer stores the AI data and then requests
 * the ranking, and the ranking observer fills the header and the list adapter. The field
 * aiAdConfigId is the shared key for these requests, so refresh, resume, a nickname change and an
 * AI switch all reload whichever AI it currently holds. Dialogs for changing the nickname and
 * picking another AI feed back into the same chain.
 */
package com.galdania.scroll.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.NicknameGenerator
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.ranking.RankingData
import com.galdania.scroll.databinding.ActivityRankingBinding
import com.galdania.scroll.ui.adapter.IntimacyRankingAdapter
import com.galdania.scroll.ui.dialog.chat.ChangeAppellationDialog
import com.galdania.scroll.ui.dialog.rank.RankSelectAIDialog
import com.galdania.scroll.viewmodel.home.IntimacyRankingViewModel

class RankingActivity : BaseActivity<ActivityRankingBinding, IntimacyRankingViewModel>() {
    private val TAG: String = "RankingActivity"
    override fun getViewBinding(): ActivityRankingBinding =
        ActivityRankingBinding.inflate(layoutInflater)

    /**
     * Created in initData, so observers that run before it exists skip the list update through the
     * safe call.
     */
    private var rankingAdapter: IntimacyRankingAdapter? = null
    /**
     * Null until the first config result arrives; until then, list rows get gender 0 and the
     * intimacy reward request uses the text of a null id.
     */
    private var aiDetailsData: AIDetailsData? = null
    /**
     * Empty until initData reads the intent extra; a confirmed choice in the AI selection dialog
     * replaces it.
     */
    private var aiAdConfigId: String = ""
    /**
     * Shared view model from App that every ad delegate in this screen reports to.
     */
    private val adsViewModel by lazy { App.adsViewModel }
    override fun getViewModelClass(): Class<IntimacyRankingViewModel> =
        IntimacyRankingViewModel::class.java

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()
        viewModel.rankingResult.observe(this) { it ->
            LogUtil.d(TAG, "contentAiAdConfigPageResult: ${it}")

            // The size is reset first because only the unranked branch shrinks it, so without this
            // a later result with rank "7" would still show at 10f after an earlier "0".
            binding.tvRankingNumber.textSize = 15f
            // The rank is compared as a string: "0" or empty shows a fixed label in place of an
            // icon, and "1" to "3" each show their own drawable and hide the number.
            if (it.myRankNo == "0" || TextUtils.isEmpty(it.myRankNo)) {
                binding.tvRankingNumber.textSize = 10f
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text = "未上榜"
            } else if (it.myRankNo == "1") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_jin)
            } else if (it.myRankNo == "2") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_yin)
            } else if (it.myRankNo == "3") {
                binding.ivRankingIcon.visibility = View.VISIBLE
                binding.tvRankingNumber.visibility = View.GONE
                binding.ivRankingIcon.setImageResource(R.drawable.ic_tong)
            } else {
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text = it.myRankNo.toString()
            }
            binding.intimacy.text = it.myIntimacyValue
            binding.intimacyValue.text = it.myIntimacyValue

            // The gender given to the adapter comes from the current AI's details, so the ranking
            // should arrive after the config has been stored; the config observer below requests
            // it only after storing it.
            rankingAdapter?.setData(it.topList, aiDetailsData?.gender ?: 0)
            rankingAdapter?.notifyDataSetChanged()
        }
        viewModel.intimacyListResult.observe(this) {
            LogUtil.d(TAG, "intimacyListResult: ${it}")
            showSelectAIDialog(it)
        }
        viewModel.getAiAdConfigResult.observe(this) {
            LogUtil.d(TAG, "getAiAdConfigResult: ${it}")
            // Stored before the ranking request so the ranking observer and the reward callback
            // see this AI's data.
            aiDetailsData = it
            GlideUtil.loadImage(this, it.avatar, binding.aiImg)
            binding.aiName.text = it.aiName
            // Every config result also triggers a ranking fetch, so each getAiAdConfig call in
            // this class refreshes the list as well.
            viewModel.ranking(aiAdConfigId, SpUtil.getInt(this, "GENDER", 0))
        }
        viewModel.userInfoUpdateResult.observe(this) {
            LogUtil.d(TAG, "userInfoUpdateResult: ${it}")
            if (it) {
                ToastUtil.showMessage("更改成功，请等待审核")
                // After a successful update the ranking is requested again so the list reflects
                // the change.
                viewModel.ranking(aiAdConfigId, SpUtil.getInt(this, "GENDER", 0))
            }
        }
        viewModel.aiIntimacyAddResult.observe(this) {
            // The reward result overwrites both intimacy labels, which otherwise show the value
            // from the last ranking result.
            binding.intimacy.text = it.intimacyAfter.toString()
            binding.intimacyValue.text = it.intimacyAfter.toString()
        }
        viewModel.userInfoDetailResult.observe(this) {
            // With an empty nickname, both name views get a nickname generated from
            // App.userInfo.id.
            if (TextUtils.isEmpty(it?.userNickname)) {
                binding.name.text = NicknameGenerator.generate(App.userInfo.id)
                binding.nickName.text = NicknameGenerator.generate(App.userInfo.id)
            } else {
                binding.name.text = it?.userNickname
                binding.nickName.text = it?.userNickname
            }
            binding.userId.text = "用户ID：" + it!!.userId

        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // getStringExtra returns null when the extra is absent, and toString turns that into text
        // rather than failing.
        aiAdConfigId = intent.getStringExtra("aiAdConfigId").toString()
        rankingAdapter = IntimacyRankingAdapter(this)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = rankingAdapter
        GlideUtil.loadGif(this, R.drawable.ic_rank_climbing, binding.intimacyUp)
        setHeadImgByGender()
        // Starts the chain of requests; the ranking itself is requested only from the config
        // observer.
        viewModel.getAiAdConfig(aiAdConfigId)
        viewModel.userInfoDetail()
    }

    override fun initClick() {
        super.initClick()
    binding.back.setOnClickListener {
    finish()
        }
    binding.changeNickname.setOnClickListener {
        showChangeAppellationDialog()
        }
    binding.intimacyUp.setOnClickListener {
        LogUtil.d("IntimacyRankingFragment", "intimacyUp---Click")
        // A fresh group id is made on each tap, so every reward ad shown from this button is
        // tracked apart from the others.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            AdShowManager.showRewardAd(
                this,
                object : RewardAdStateDelegate(
                    adsViewModel, AdTrigger.AI_RANK_INTIMACY_UP.value,
                    adGroupId,
                    false, 0,
                    loadingDialog, rewardCallback = {
                        viewModel.aiIntimacyAdd(aiDetailsData?.id.toString(), "reward_video")
                    }
                ) {
                    var isComplete = false
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                    }

                    override fun onReward(
                        adEcpmInfo: AdEcpmInfo?,
                        transId: String?,
                        isRewardValid: Boolean,
                        rewardType: Int,
                        extraInfo: Bundle?
                    ) {
                        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                        // Only a reward that the ad reports as valid sets this flag.
                        if (isRewardValid) {
                            isComplete = true
                        }
                    }
                },
                false
            )
        }
        binding.selectAi.setOnClickListener {
            // Asks for the AI list with an empty first argument; the result opens the selection
            // dialog through the intimacyListResult observer.
            viewModel.intimacyList("", SpUtil.getInt(this, "GENDER", 0))
        }
        rankingAdapter?.setOnItemClickListener(object : IntimacyRankingAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: RankingData?) {
            }
        })
        binding.refreshLayout.setOnRefreshListener {
            // A pull to refresh reloads the config, and through it the ranking, together with the
            // user detail.
            viewModel.getAiAdConfig(aiAdConfigId)
            viewModel.userInfoDetail()
            it.finishRefresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // The config, and with it the ranking, is reloaded each time the screen comes back to the
        // foreground, using the id in aiAdConfigId at that moment.
        viewModel.getAiAdConfig(aiAdConfigId)
    }

    private fun setHeadImgByGender() {
        // Both avatar views get the same default drawable.
        binding.mineHeadImg.setImageResource(R.drawable.ic_head_img)
        binding.img.setImageResource(R.drawable.ic_head_img)
    }

    private fun showChangeAppellationDialog() {
        val dialog = ChangeAppellationDialog(this)
        dialog.setTipListener(object : ChangeAppellationDialog.TipListener {
            override fun close() {
                // Closing the nickname dialog shows an interstitial, and App.isVIP is passed to
                // the ad manager.
                AdShowManager.showIntersAd(
                    this@RankingActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel, AdTrigger.CP_DIALOG_CLOSE_SHOW_INTERS.value,
                    ) {},
                    App.isVIP
                )
            }

            override fun sure(nicknameStr: String?) {
                // The dialog is dismissed before the update request, and the result comes back
                // through userInfoUpdateResult.
                dialog.dismiss()
                viewModel.userInfoUpdate(nicknameStr)
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                // The dialog supplies the container, and the native ad is rendered into it, with
                // App.isVIP passed on to the ad manager.
                AdShowManager.showNativeAd(
                    this@RankingActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(
                        adsViewModel,
                        AdTrigger.CP_TIP_DIALOG_BOTTOM.value
                    ) {},
                    App.isVIP
                )
            }
        })
        dialog.show()
    }

    private fun showSelectAIDialog(aIListData: List<AIDetailsData>) {
        val dialog = RankSelectAIDialog(this, aIListData)
        dialog.tipListener = object : RankSelectAIDialog.TipListener {
            override fun sure(aiId: String?) {
                // Saving the chosen id here means later resumes and refreshes reload the selected
                // AI instead of the one from the intent.
                aiAdConfigId = aiId ?: ""
                viewModel.getAiAdConfig(aiId ?: aiAdConfigId)
                // The ranking is requested directly as well as through the config observer.
                viewModel.ranking(
                    aiId ?: aiAdConfigId,
                    SpUtil.getInt(this@RankingActivity, "GENDER", 0)
                )
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
