/*
 * Shows the intimacy ranking for one AI: its avatar and name, the user's own rank and intimacy
 * value, and a top list in a RecyclerView. Loading is a chain of observers: a featured-page result
 * picks an AI id, the AI-details result stores aiDetailsData and then requests the ranking, and
 * the ranking result fills the badge and the adapter. The companion aiId is the shared AI choice;
 * when it is null, MainActivity.aiId is used. A rewarded ad raises intimacy, and nickname changes
 * go through a dialog whose result reloads the ranking.
 */
package com.galdania.scroll.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.galdania.scroll.common.base.BaseFragment
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.NicknameGenerator
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.ranking.RankingData
import com.galdania.scroll.databinding.FragmentIntimacyRankingBinding
import com.galdania.scroll.ui.activity.MainActivity
import com.galdania.scroll.ui.adapter.IntimacyRankingAdapter
import com.galdania.scroll.ui.dialog.chat.ChangeAppellationDialog
import com.galdania.scroll.ui.dialog.rank.RankSelectAIDialog
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.viewmodel.home.IntimacyRankingViewModel

class IntimacyRankingFragment : BaseFragment<FragmentIntimacyRankingBinding, IntimacyRankingViewModel>() {
    private val TAG = "IntimacyRankingFragment"

    private var rankingAdapter: IntimacyRankingAdapter? = null

    /**
     * Holds the last AI-details result; it supplies the gender passed to the adapter and the id
     * sent with the intimacy-add request, and stays null until the first details result arrives.
     */
    private var aiDetailsData: AIDetailsData? = null

    /**
     * Lazy, so the app-wide App.adsViewModel is read on first ad use rather than at construction.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    companion object {
        /**
         * Lives in the companion object, so every instance of this fragment shares one value. It
         * is set by the featured-page result and by the AI selection dialog.
         */
        var aiId: String? = null
    }


    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentIntimacyRankingBinding {
        return FragmentIntimacyRankingBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<IntimacyRankingViewModel> {
        return IntimacyRankingViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // Picks the rank badge: "1", "2" and "3" show the gold, silver and bronze icons and hide
        // the number. Any other non-zero value, for example "7", shows "7" as text. "0" or an
        // empty value shows the not-ranked text instead.
        viewModel.rankingResult.observe(this) { data ->
            LogUtil.d(TAG, "contentAiAdConfigPageResult: ${data}")
            // Size is reset to 15 on every result because the not-ranked branch shrinks it to 10;
            // without the reset, a later real rank would keep the small size.
            binding.tvRankingNumber.textSize = 15f
            if (data.myRankNo == "0" || TextUtils.isEmpty(data.myRankNo)) {
                binding.tvRankingNumber.textSize = 10f
                binding.ivRankingIcon.visibility = View.GONE
                binding.tvRankingNumber.visibility = View.VISIBLE
                binding.tvRankingNumber.text = "未上榜"
            } else {
                //名次 String 1金牌、2银牌、3铜牌
                if (data.myRankNo == "1") {
                    binding.ivRankingIcon.visibility = View.VISIBLE
                    binding.tvRankingNumber.visibility = View.GONE
                    binding.ivRankingIcon.setImageResource(R.drawable.ic_jin)
                } else if (data.myRankNo == "2") {
                    binding.ivRankingIcon.visibility = View.VISIBLE
                    binding.tvRankingNumber.visibility = View.GONE
                    binding.ivRankingIcon.setImageResource(R.drawable.ic_yin)
                } else if (data.myRankNo == "3") {
                    binding.ivRankingIcon.visibility = View.VISIBLE
                    binding.tvRankingNumber.visibility = View.GONE
                    binding.ivRankingIcon.setImageResource(R.drawable.ic_tong)
                } else {
                    binding.ivRankingIcon.visibility = View.GONE
                    binding.tvRankingNumber.visibility = View.VISIBLE
                    binding.tvRankingNumber.text = data.myRankNo.toString()
                }
            }


            //亲密度
            binding.intimacy.text = data.myIntimacyValue
            binding.intimacyValue.text = data.myIntimacyValue

            // Gender falls back to 0 while aiDetailsData is still null; the whole list is then
            // redrawn.
            rankingAdapter?.setData(
                data.topList,
                aiDetailsData?.gender ?: 0
            )
            rankingAdapter?.notifyDataSetChanged()

        }

        // The intimacyList request from the select button ends here, and the returned AI list
        // opens the selection dialog.
        viewModel.intimacyListResult.observe(this) { it ->
            LogUtil.d(TAG, "intimacyListResult: ${it}")
            showSelectAIDialog(it)
        }


        // Each details result requests the ranking, so in this fragment a ranking load always
        // follows a details load.
        viewModel.getAiAdConfigResult.observe(this) { data ->
            LogUtil.d(TAG, "getAiAdConfigResult: ${data}")


            aiDetailsData = data

            //Ai形象
            GlideUtil.loadImage(mContext, data.avatar, binding.aiImg)
            //Ai 名称
            binding.aiName.text = data.aiName


            viewModel.ranking(
                aiId ?: MainActivity.aiId!!,
                SpUtil.getInt(mContext, "GENDER", 0)
            )
        }


        // A false result does nothing; on success only the ranking is reloaded, not the user
        // details.
        viewModel.userInfoUpdateResult.observe(this) { it ->
            LogUtil.d(TAG, "userInfoUpdateResult: ${it}")
            if (it) {
                ToastUtil.showMessage("更改成功，请等待审核")

                viewModel.ranking(
                    aiId ?: MainActivity.aiId!!,
                    SpUtil.getInt(mContext, "GENDER", 0)
                )
            }
        }


        // Overwrites both intimacy labels with intimacyAfter directly, without reloading the
        // ranking.
        viewModel.aiIntimacyAddResult.observe(this) { it ->
            binding.intimacy.text = it.intimacyAfter.toString()
            binding.intimacyValue.text = it.intimacyAfter.toString()
        }


        // An empty nickname is replaced in both labels by a name generated from App.userInfo.id,
        // so the same user always gets the same substitute.
        viewModel.userInfoDetailResult.observe(this) { it ->

            if (TextUtils.isEmpty(it?.userNickname)) {
                binding.name.text = NicknameGenerator.generate(App.userInfo.id)
                binding.nickName.text = NicknameGenerator.generate(App.userInfo.id)
            } else {
                binding.name.text = it.userNickname
                binding.nickName.text = it.userNickname
            }

            binding.userId.text = "用户ID：${it.userId}"
        }

        // Only the first record is used; with no records, aiId keeps its previous value and no
        // details request is made.
        viewModel.contentAiAdConfigPageResult.observe(this) { data ->
            if (data.records.size != 0) {
                aiId = data.records[0]?.id.toString()
                viewModel.getAiAdConfig(data.records[0]?.id.toString())
            }
        }

    }

    /**
     * The adapter is created here, and the item listener set in initClick can reach it only if
     * this runs first.
     */
    override fun initData() {
        super.initData()
        rankingAdapter = IntimacyRankingAdapter(mContext)

        //第一步 设置布局管理器
        val layoutManager = LinearLayoutManager(
            mContext, LinearLayoutManager.VERTICAL, false
        )
        //第二步 给RecyclerView设置布局管理器
        binding.recyclerView.layoutManager = layoutManager
        //第三步 设置适配器
        binding.recyclerView.adapter = rankingAdapter

        GlideUtil.loadGif(mContext, R.drawable.ic_rank_climbing, binding.intimacyUp)
        setHeadImgByGender()


        // First load: details, which chain into the ranking, and then the user's own details.
        viewModel.getAiAdConfig(aiId ?: MainActivity.aiId!!)

        //查询用户信息
        viewModel.userInfoDetail()


    }


    override fun initClick() {
        super.initClick()
        binding.changeNickname.setOnClickListener {
            showChangeAppellationDialog()
        }

        // A new ad group id is generated per tap. The delegate is given a callback that requests
        // an intimacy add of type "reward_video" for the current AI, and the result updates the
        // labels through aiIntimacyAddResult.
        binding.intimacyUp.setOnClickListener {
            LogUtil.d(TAG, "intimacyUp---Click")
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            AdShowManager.showRewardAd(
                requireActivity(),
                object : RewardAdStateDelegate(
                    adsViewModel,
                    AdTrigger.AI_RANK_INTIMACY_UP.value,
                    adGroupId,
                    false,
                    0,
                    (activity as BaseActivity<*, *>).loadingDialog,
                    {
                        viewModel.aiIntimacyAdd(aiDetailsData?.id.toString(), "reward_video")
                    }
                ) {
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                    }

                    var isComplete = false

                    override fun onReward(
                        adEcpmInfo: AdEcpmInfo?,
                        transId: String?,
                        isRewardValid: Boolean,
                        rewardType: Int,
                        extraInfo: Bundle?,
                    ) {
                        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                        // isComplete is set only when the ad reports a valid reward.
                        if (isRewardValid) {
                            isComplete = true
                        }
                    }
                },
                false
            )
        }

        // Requests the AI list with an empty first argument and the stored "GENDER" value (default
        // 0); the result opens the selection dialog.
        binding.selectAi.setOnClickListener {
            viewModel.intimacyList(
                "",
                SpUtil.getInt(mContext, "GENDER", 0)
            )
        }

        rankingAdapter?.setOnItemClickListener(object :
            IntimacyRankingAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: RankingData) {
            }

        })


        // finishRefresh runs right after the requests are sent, so the spinner stops before the
        // results arrive.
        binding.refreshLayout.setOnRefreshListener { it ->

            viewModel.getAiAdConfig(aiId ?: MainActivity.aiId!!)

            //查询用户信息
            viewModel.userInfoDetail()

            it.finishRefresh()

        }


    }

    /**
     * When shown again, refresh() asks for the featured page, which may replace aiId. The details
     * load here uses the aiId held at that moment, so two details loads can follow.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refresh()
            viewModel.getAiAdConfig(aiId ?: MainActivity.aiId!!)
        }
    }


    /**
     * Sets both head images to the same default drawable; gender is not read here.
     */
    private fun setHeadImgByGender() {
        binding.mineHeadImg.setImageResource(R.drawable.ic_head_img)
        binding.img.setImageResource(R.drawable.ic_head_img)
    }


    /**
     * Redraws the list with its current data and then requests featured page 1 with page size 10
     * for the stored gender, which leads to a new AI id and the rest of the chain.
     */
    fun refresh() {
        setHeadImgByGender()
        rankingAdapter?.notifyDataSetChanged()

        viewModel.contentAiAdConfigPage(
            1,
            10,
            SpUtil.getInt(mContext, "GENDER", 0),
            "featured"
        )
    }

    /**
     * Confirming dismisses the dialog before sending the nickname update. Closing it shows an
     * interstitial with cache set to true. The dialog supplies a container for a native ad. Both
     * ads receive App.isVIP.
     */
    private fun showChangeAppellationDialog() {
        val changeAppellationDialog = ChangeAppellationDialog(mContext)
        changeAppellationDialog.setTipListener(object : ChangeAppellationDialog.TipListener {
            override fun sure(nicknameStr: String) {
                changeAppellationDialog.dismiss()
                viewModel.userInfoUpdate(nicknameStr)
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    requireActivity(),
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.CP_DIALOG_CLOSE_SHOW_INTERS.value,
                        cache = true
                    ) {},
                    App.isVIP
                )
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    requireActivity(),
                    nativeAdView!!,
                    object : NativeAdStateDelegate(
                        adsViewModel,
                        AdTrigger.CP_TIP_DIALOG_BOTTOM.value,
                    ) {},
                    App.isVIP
                )
            }

        })
        changeAppellationDialog.show()

    }

    private fun showSelectAIDialog(aIListData: List<AIDetailsData>) {
        val rankSelectAIDialog = RankSelectAIDialog(mContext, aIListData)
        rankSelectAIDialog.setTipListener(object : RankSelectAIDialog.TipListener {

            // Storing the choice in the companion makes later refreshes and reloads use it. The
            // ranking is requested here and again by the details result, so it loads twice.
            override fun sure(aiId: String?) {
                IntimacyRankingFragment.aiId = aiId
                viewModel.getAiAdConfig(aiId ?: MainActivity.aiId!!)

                //查询亲密度排行榜列表
                viewModel.ranking(
                    aiId ?: MainActivity.aiId!!,
                    SpUtil.getInt(mContext, "GENDER", 0)
                )

                rankSelectAIDialog.dismiss()
            }
        })
        rankSelectAIDialog.show()

    }


}
