/*
 * Builds the home screen: a FAQ list read from a bundled JSON asset, plus five feature tiles that
 * are each gated behind a rewarded ad. Each tile click goes through playFeatureReward, which shows
 * the ad once per trigger, records the trigger when a reward arrives and then runs the tile's
 * action. FAQ items are revealed through a separate ad path that keeps no record. The unlocked set
 * lives only in this fragment instance, so a recreated fragment asks for ads again.
 */
package com.galdania.scroll.ui.fragment.home

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.cssky.adadapter.model.AdEcpmInfo
import com.google.gson.Gson
import com.galdania.scroll.App
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseFragment
import com.galdania.scroll.data.model.FaqItem
import com.galdania.scroll.databinding.FragmentHomeBinding
import com.galdania.scroll.ui.activity.home.AiGeneratePlanActivity
import com.galdania.scroll.ui.activity.home.AiRecommendActivity
import com.galdania.scroll.ui.activity.home.MajorRankingActivity
import com.galdania.scroll.ui.activity.home.PickLeakSchoolsActivity
import com.galdania.scroll.ui.adapter.FaqAdapter
import com.galdania.scroll.viewmodel.home.HomeViewModel
import kotlin.system.exitProcess

class HomeFragment : BaseFragment<FragmentHomeBinding, HomeViewModel>() {

    private val TAG = "HomeFragment"

    private val faqAdapter = FaqAdapter()
    /**
     * Resolved on first use from the application-wide holder, so every ad delegate created here
     * shares one view model.
     */
    private val adsViewModel by lazy {
        App.adsViewModel

    }


    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java


    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentHomeBinding = FragmentHomeBinding.inflate(inflater, container, false)


    /**
     * An unreadable or malformed asset leaves the list empty, because loadFaqData returns an empty
     * list on any exception.
     */
    override fun initData() {
        super.initData()
        binding.faqList.layoutManager = LinearLayoutManager(mContext)
        binding.faqList.adapter = faqAdapter
        faqAdapter.setData(loadFaqData())

        faqAdapter.setOnUnlockListener { item ->
            showFaqRewardAd(item)
        }

        binding.featureAiPlan.setOnClickListener {
            playFeatureReward(AdTrigger.CP_HOME_AI_PLAN_WATCH) {
                startActivity(Intent(mContext, AiGeneratePlanActivity::class.java))
            }
        }
        binding.featureAiRecommend.setOnClickListener {
            playFeatureReward(AdTrigger.CP_HOME_AI_RECOMMEND_WATCH) {
                startActivity(Intent(mContext, AiRecommendActivity::class.java))
            }
        }
        binding.featurePickLeak.setOnClickListener {
            playFeatureReward(AdTrigger.CP_HOME_PICK_LEAK_WATCH) {
                startActivity(Intent(mContext, PickLeakSchoolsActivity::class.java))
            }
        }
        binding.featureRanking.setOnClickListener {
            playFeatureReward(AdTrigger.CP_HOME_RANKING_WATCH) {
                startActivity(Intent(mContext, MajorRankingActivity::class.java))
            }
        }
        binding.featureExpert.setOnClickListener {
            // No action is passed here because, once rewarded, this tile finishes every activity
            // of the task and ends the process, both on the first reward and on later taps.
            playFeatureReward(AdTrigger.CP_HOME_EXPERT_WATCH,true)
        }

    }

    // Trigger values whose reward ad has already been watched; these skip the ad next time
    private val unlockedRewardTriggers = mutableSetOf<String>()

    /**
     * A new group id is generated for each show, and every tap shows a fresh ad, since this path
     * adds nothing to unlockedRewardTriggers. The reward callback ignores its argument and only
     * reveals the item with this id in the adapter.
     */
    private fun showFaqRewardAd(item: FaqItem) {
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        AdShowManager.showRewardAd(
            activity = requireActivity(),
            delegate = object : RewardAdStateDelegate(
                adsViewModel = adsViewModel,
                triggerPoint = AdTrigger.CP_HOME_FAQ_UNLOCK.value,
                groupId = adGroupId,
                loadingDialog = (requireActivity() as BaseActivity<*, *>).loadingDialog,
                rewardCallback = { _ ->
                    faqAdapter.reveal(item.id)
                }
            ) {},
            isVip = App.isVIP
        )
    }

    /**
     * Example: the first tap on the ranking tile shows an ad. If the user closes it after the
     * reward arrives, the trigger value is stored and the ranking screen opens. A second tap skips
     * the ad and opens the screen at once. Closing before the reward leaves the set unchanged, so
     * the next tap shows an ad again.
     */
    private fun playFeatureReward(
        rewardTrigger: AdTrigger,
        exitOnRewarded: Boolean = false,
        onRewarded: () -> Unit = {}
    ) {
        val triggerValue = rewardTrigger.value
        if (unlockedRewardTriggers.contains(triggerValue)) {
            if (exitOnRewarded) {
                requireActivity().finishAffinity()
                exitProcess(0)
            }
            onRewarded()
            return
        }

        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        AdShowManager.showRewardAd(
            activity = requireActivity(),
            delegate = object : RewardAdStateDelegate(
                adsViewModel = adsViewModel,
                triggerPoint = triggerValue,
                groupId = adGroupId,
                loadingDialog = (requireActivity() as BaseActivity<*, *>).loadingDialog
            ) {
                // The base delegate's close handling runs first. Only a close after the reward has
                // arrived unlocks the trigger and runs the action.
                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)
                    if (!isRewardArrived) return
                    unlockedRewardTriggers.add(triggerValue)
                    if (exitOnRewarded) {
                        requireActivity().finishAffinity()
                        exitProcess(0)
                    }
                    onRewarded()
                }
            },
            isVip = App.isVIP
        )
    }

    /**
     * Reads the whole asset as text and maps it with Gson into FaqItem objects. A missing file, an
     * I/O error or JSON that does not match is logged, and an empty list is returned instead.
     */
    private fun loadFaqData(): List<FaqItem> {
        return try {
            val json = requireContext().assets.open("gaokao_volunteer_qa.json")
                .bufferedReader()
                .use { it.readText() }
            Gson().fromJson(json, Array<FaqItem>::class.java).toList()
        } catch (e: Exception) {
            Log.e(TAG, "loadFaqData failed", e)
            emptyList()
        }
    }

}
