/*
 * Shows a paged ranking list of schools, filtered by province, category and tag, with native ads
 * in ad rows and rewarded ads guarding the top three entries and every filter change. initData
 * wires the RecyclerView and sends the first request; initObserver receives each page from the
 * ViewModel's eduListResult. The shared pageNum field decides whether a result replaces or extends
 * the list, so each handler sets it before calling eduList. The refresh, load-more, clear and
 * filter paths all send the current filter fields with the request.
 */
package com.galdania.scroll.ui.fragment.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseFragment
import com.galdania.scroll.common.utils.AssetJsonLoader
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.data.model.remote.ranking.EduFilterOptions
import com.galdania.scroll.databinding.FragmentRankingListBinding
import com.galdania.scroll.ui.activity.home.SchoolDetailActivity
import com.galdania.scroll.ui.adapter.RankingListAdapter
import com.galdania.scroll.ui.dialog.EduFilterBottomSheet
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.viewmodel.home.RankingListViewModel

/**
 * 排行榜 Fragment
 */
class RankingListFragment : BaseFragment<FragmentRankingListBinding, RankingListViewModel>() {
    
    private val TAG = "RankingListFragment"
    
    // 适配器
    private val adapter = RankingListAdapter()

    // 广告视图模型（取自 App）
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }
    
    // 分页参数
    private var pageNum = 1
    /**
     * Also the end-of-list threshold: a page with fewer than 20 records, say 13, turns off
     * load-more.
     */
    private val pageSize = 20
    /**
     * Taken only from a first-page result and shown in the subtitle.
     */
    private var totalCount: Long = 0

    // 筛选条件（province=null 表示不限省份）
    private var selectedProvince: String? = null
    /**
     * Like the province, null means no limit on this dimension; the non-null values also make up
     * the filter button text.
     */
    private var selectedCategory: String? = null
    private var selectedTag: String? = null

    // 教育 Filter 选项数据（懒加载，从 assets 读取）
    private val filterOptions: EduFilterOptions by lazy { AssetJsonLoader.loadEduFilterOptions(mContext) }

    // 已加载原生广告的广告位 view 集合（列表项复用时避免重复请求）
    private val adContainersLoaded = mutableSetOf<View>()

    /**
     * attachToParent is false, so the container only supplies layout params.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentRankingListBinding {
        return FragmentRankingListBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<RankingListViewModel> {
        return RankingListViewModel::class.java
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 初始副标题占位，数据加载后替换为真实人数
        binding.rankingListSubtitle.text = getString(R.string.ranking_list_subtitle, "—")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The set holds View instances of the destroyed RecyclerView; clearing it drops them, so
        // ad rows in a new view request ads again.
        adContainersLoaded.clear()
    }

    override fun initObserver() {
        super.initObserver()

        // 监听学校列表数据
        viewModel.eduListResult.observe(viewLifecycleOwner) { pageData ->
            // 首屏刷新或加载更多更新列表
            if (pageNum == 1) {
                // pageNum is read when the result arrives, not taken from the request, so every
                // caller must set pageNum before calling eduList.
                adapter.setData(pageData.records)
            } else {
                adapter.addData(pageData.records)
            }
            // 首屏加载后更新副标题人数（基于服务端返回的 totalCount）
            if (pageNum == 1) {
                totalCount = pageData.total
                binding.rankingListSubtitle.text = getString(R.string.ranking_list_subtitle, totalCount.toString())
            }
            // 空状态：首屏无数据显示
            val isEmpty = pageNum == 1 && pageData.records.isEmpty()
            // Later pages always pass false: a page-2 result with no records hides the empty state
            // and keeps the page-1 rows.
            showEmptyState(isEmpty)
            // 没有更多数据
            if (pageData.records.size < pageSize) {
                // Only a first-page refresh or a filter change calls resetNoMoreData to turn
                // load-more back on.
                binding.rankingListRefresh.setNoMoreData(true)
            }
        }
    }

    override fun initData() {
        super.initData()

        // 设置列表
        binding.rankingListRecycler.layoutManager = LinearLayoutManager(mContext)
        // The adapter is created with the fragment, not the view, so its rows outlive a destroyed
        // view.
        binding.rankingListRecycler.adapter = adapter

        // 广告位 view 附着到窗口时加载原生广告；按 view 实例去重，避免反复请求
        binding.rankingListRecycler.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Fires each time a child enters the list, including recycled views bound to new
                // rows.
                val holder = binding.rankingListRecycler.getChildViewHolder(view)
                // add() returns false for a view already seen, so a recycled ad view gets one
                // request. The set keeps every ad view it has seen until the fragment's view goes.
                if (holder is RankingListAdapter.AdHolder && adContainersLoaded.add(view)) {
                    loadNativeAdInto(holder.adContainer)
                }
            }

            // Ads are kept when scrolled off; nothing is released or reloaded on detach.
            override fun onChildViewDetachedFromWindow(view: View) {}
        })

        // 初次请求（province=null 表示全国）
        viewModel.eduList(pageNum, pageSize, selectedProvince, selectedCategory, selectedTag)

        // 初始化筛选按钮文案
        refreshFilterButtonText()
    }

    override fun initClick() {
        super.initClick()

        // 下拉刷新
        binding.rankingListRefresh.setOnRefreshListener {
            // Going back to page 1 makes the next result replace the list and reread the total.
            pageNum = 1
            binding.rankingListRefresh.resetNoMoreData()
            viewModel.eduList(pageNum, pageSize, selectedProvince, selectedCategory, selectedTag)
            // Called right after the request is sent, so the indicator stops before the data
            // arrives.
            binding.rankingListRefresh.finishRefresh()
        }

        // 上拉加载更多
        binding.rankingListRefresh.setOnLoadMoreListener {
            // Advanced before the request so the observer appends, e.g. 1 becomes 2 and addData is
            // used.
            pageNum++
            viewModel.eduList(pageNum, pageSize, selectedProvince, selectedCategory, selectedTag)
            binding.rankingListRefresh.finishLoadMore()
        }

        // 筛选按钮
        binding.rankingFilterBtn.setOnClickListener {
            showEduFilterSheet()
        }

        // 点击列表项
        adapter.setOnItemClick { item ->
            handleSchoolClick(item)
        }
    }

    /**
     * 处理学校点击：1-3 名且未解锁 → 先播放解锁激励广告，看完后揭示；
     * 否则有 univUp 时进入详情页，没有则提示
     */
    private fun handleSchoolClick(row: RankingListAdapter.Row.SchoolRow) {
        val school = row.school
        val rank = row.position
        // Example: an unrevealed rank 2 plays an ad and is revealed only after the reward; a later
        // click on it skips the ad and goes on to the univUp check.
        if (rank in 1..3 && !adapter.isRevealed(school.id)) {
            playUnlockReward(AdTrigger.CP_HOME_RANKING_ITEM_UNLOCK) {
                adapter.reveal(school.id)
            }
            // A click that unlocks never also opens details.
            return
        }
        val univUp = school.univUp
        if (!univUp.isNullOrBlank()) {
            SchoolDetailActivity.start(requireContext(), univUp)
            return
        }
        // Reached when univUp is null or blank.
        ToastUtil.showMessage(R.string.ranking_school_toast_detail)
    }

    /**
     * 播放排行榜解锁激励广告，奖励到账后回调 [onRewarded]
     */
    private fun playUnlockReward(trigger: AdTrigger, onRewarded: () -> Unit) {
        // onRewarded runs only from onAdClose, so any unlock happens after the ad screen closes,
        // never at reward time.
        AdShowManager.showRewardAd(
            requireActivity(),
            object : RewardAdStateDelegate(
                adsViewModel = adsViewModel,
                triggerPoint = trigger.value,
                groupId = AdIdGenerator.generateIdForAdGroupId(),
                loadingDialog = (activity as BaseActivity<*, *>).loadingDialog
            ) {
                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)
                    // 仅在激励奖励真正到账后才解锁，关闭但未看完视为放弃
                    if (isRewardArrived) onRewarded()
                }
            },
            App.isVIP
        )
    }

    /**
     * 加载并展示原生广告到列表项的广告位 FrameLayout 中
     */
    private fun loadNativeAdInto(container: FrameLayout) {
        AdShowManager.showNativeAd(
            requireActivity(),
            container,
            object : NativeAdStateDelegate(
                adsViewModel = adsViewModel,
                triggerPoint = AdTrigger.CP_TIP_DIALOG_BOTTOM.value
            ) {
                override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdShow(adEcpmInfo, transId)
                    // 广告展示后在广告位下方留出 10dp 间距
                    (container.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                        lp.bottomMargin = (container.resources.displayMetrics.density * 10).toInt()
                        // Assigning the params back triggers a new layout pass; mutating them
                        // alone would not.
                        container.layoutParams = lp
                    }
                }
            },
            App.isVIP
        )
    }

    /**
     * 打开教育 Filter 弹框，支持选择后看激励广告自动应用，也支持清空恢复默认
     */
    private fun showEduFilterSheet() {
        // Captured by the three listeners; a new sheet with fresh pending values is built on each
        // open, so no choice carries over between openings.
        var pendingType: EduFilterBottomSheet.FilterType? = null
        var pendingValue: String? = null

        val sheet = EduFilterBottomSheet(
            mContext, filterOptions,
            selectedProvince, selectedCategory, selectedTag
        )

        sheet.setOnSelectedListener { type, value ->
            // 用户点击了某个选项，记录并等待弹窗关闭后再触发广告
            pendingType = type
            // Each tap overwrites the last, so only the final choice of one filter type is
            // applied.
            pendingValue = value
        }

        sheet.setOnClearedListener {
            // 用户点击清空栏目，立即恢复默认全国数据，不需要看广告
            pendingType = null
            // Cleared so the dismiss that follows plays no ad.
            pendingValue = null
            clearEduFilter()
        }

        sheet.setOnDismissListener {
            val type = pendingType
            val value = pendingValue
            // Closing without a choice changes nothing and plays no ad.
            if (type != null && value != null) {
                // Reset before the ad starts so a repeated dismiss cannot apply the same choice
                // twice.
                pendingType = null
                pendingValue = null
                applyEduFilterAfterAd(type, value)
            }
        }

        sheet.show()
    }

    /**
     * 清空所有教育 Filter 条件，恢复默认全国数据
     */
    private fun clearEduFilter() {
        selectedProvince = null
        selectedCategory = null
        selectedTag = null
        refreshFilterButtonText()

        // 立即清空当前列表并显示空状态
        adapter.setData(emptyList())
        // The list shows as empty until the observer gets the first unfiltered page, which hides
        // this state if it has rows.
        showEmptyState(true)

        pageNum = 1
        binding.rankingListRefresh.resetNoMoreData()
        // The filter fields were set to null above, so these nulls are the same values.
        viewModel.eduList(pageNum, pageSize, null, null, null)
    }

    /**
     * 用户选择筛选条件后播放解锁广告，看完后更新筛选并重新加载列表
     */
    private fun applyEduFilterAfterAd(type: EduFilterBottomSheet.FilterType, value: String) {
        playUnlockReward(AdTrigger.CP_HOME_RANKING_WATCH) {
            // "全国"用 null 代表无省份限制；分类和标签始终传具体值
            val province = if (value == "全国") null else value
            when (type) {
                EduFilterBottomSheet.FilterType.PROVINCE -> selectedProvince = province
                EduFilterBottomSheet.FilterType.CATEGORY -> selectedCategory = value
                EduFilterBottomSheet.FilterType.TAG -> selectedTag = value
            }
            refreshFilterButtonText()
            pageNum = 1
            binding.rankingListRefresh.resetNoMoreData()
            // Runs inside the reward callback, so closing the ad early leaves the filters and the
            // list unchanged.
            viewModel.eduList(pageNum, pageSize, selectedProvince, selectedCategory, selectedTag)
        }
    }

    /**
     * 根据当前选中的省份/分类/标签刷新筛选按钮文案
     * 未筛选时显示默认文案；有筛选时显示已选条件，如 "北京·综合性"
     */
    private fun refreshFilterButtonText() {
        // Order is province, category, tag; with a category of X and a tag of Y the button shows
        // X·Y.
        val parts = listOfNotNull(selectedProvince, selectedCategory, selectedTag)
        binding.rankingFilterBtn.text = if (parts.isEmpty()) {
            getString(R.string.ranking_filter_btn)
        } else {
            getString(R.string.ranking_filter_btn_active, parts.joinToString("·"))
        }
    }

    /**
     * 显示/隐藏列表空状态提示框
     */
    private fun showEmptyState(show: Boolean) {
        // GONE also removes the view from layout, so it takes no space when hidden.
        binding.rankingEmptyState.root.visibility = if (show) View.VISIBLE else View.GONE
    }
}
