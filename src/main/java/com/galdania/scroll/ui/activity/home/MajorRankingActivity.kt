/*
 * Shows two ranked lists that come from one asset JSON, under a two-tab TabLayout. A single
 * adapter is reused, and its data is swapped on each tab change. initData loads both lists, adds
 * the first tab already selected, attaches the listener, and then sets the first list explicitly.
 * Tapping the ad bar asks AdShowManager for an interstitial, passing the app-wide VIP flag.
 */
package com.galdania.scroll.ui.activity.home

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.galdania.scroll.App
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.common.utils.AssetJsonLoader
import com.galdania.scroll.data.model.MajorRankingItem
import com.galdania.scroll.databinding.ActivityMajorRankingBinding
import com.galdania.scroll.ui.adapter.MajorRankingAdapter

class MajorRankingActivity : BaseActivity<ActivityMajorRankingBinding, BaseViewModel>() {

    private val adapter = MajorRankingAdapter()
    /**
     * Both lists are kept so tab switches can reuse them without reloading the asset; they are
     * valid only after initData.
     */
    private lateinit var redList: List<MajorRankingItem>
    private lateinit var blackList: List<MajorRankingItem>

    override fun getViewBinding(): ActivityMajorRankingBinding {
        return ActivityMajorRankingBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initData() {
        super.initData()
        val content = AssetJsonLoader.loadMajorRanking(this)
        redList = content.red_list.list
        blackList = content.black_list.list

        binding.rankingList.layoutManager = LinearLayoutManager(this)
        binding.rankingList.adapter = adapter
        // The true argument selects this tab while it is added, before any listener exists, so no
        // onTabSelected fires for it.
        binding.rankingTabs.addTab(
            binding.rankingTabs.newTab().setText(content.red_list.title),
            true,
        )
        binding.rankingTabs.addTab(
            binding.rankingTabs.newTab().setText(content.black_list.title),
        )
        binding.rankingTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 is the first tab, added from red_list; any other position, here only
                // the second tab, shows the black list.
                adapter.setData(if (tab.position == 0) redList else blackList)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Required because the first tab was selected before the listener was attached; without
        // this line the list would stay empty until the user switched tabs.
        adapter.setData(redList)
        binding.toolbarBack.setOnClickListener { finish() }
        // Uses an anonymous IntersAdStateDelegate with no overrides, built from the shared ads
        // view model, the dialog-close trigger value and this activity's loadingDialog.
        binding.rankingAdBar.setOnClickListener {
            AdShowManager.showIntersAd(
                this,
                object : IntersAdStateDelegate(
                    App.adsViewModel,
                    AdTrigger.CP_DIALOG_CLOSE_SHOW_INTERS.value,
                    loadingDialog = loadingDialog,
                ) {},
                App.isVIP,
            )
        }
    }
}
