/*
 * Runs the node-service setup screen, where each step in BeautyResource.nodeSteps is completed by
 * watching a rewarded ad. Progress lives in BeautyStore, not in this activity, and refreshUi reads
 * it again after each change and on every view model state update. A granted ad marks the step as
 * loading, and a main-thread timer marks it done STEP_LOADING_MS later. Once every step is done,
 * the launch button appears. Launching shows a loading dialog, then exits the app when the dialog
 * finishes or when the fallback timer fires, whichever comes first.
 */
package com.galdania.scroll.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.BeautyRewardHelper
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.AppExitUtil
import com.galdania.scroll.common.utils.BeautyStore
import com.galdania.scroll.common.utils.applyBoldFont
import com.galdania.scroll.common.utils.collectBoldTextViews
import com.galdania.scroll.common.utils.getMainHandler
import com.galdania.scroll.config.BeautyResource
import com.galdania.scroll.databinding.ActivityBeautyNodeServiceBinding
import com.galdania.scroll.ui.adapter.BeautyNodeAdapter
import com.galdania.scroll.ui.dialog.beauty.BeautyLoadingDialog
import com.galdania.scroll.viewmodel.beauty.BeautyViewModel

class BeautyNodeServiceActivity : BaseActivity<ActivityBeautyNodeServiceBinding, BeautyViewModel>() {

    private lateinit var nodeAdapter: BeautyNodeAdapter
    /**
     * Lazy, so the helper is built on the first step tap, after setup has run, rather than when
     * the activity object is created.
     */
    private val rewardHelper by lazy {
        BeautyRewardHelper(this, loadingDialog, AdTrigger.CP_BEAUTY_NODE_STEP_REWARD)
    }
    /**
     * Index of the step whose done-timer is pending. A value of -1 means no step is loading.
     */
    private var loadingStep = -1
    /**
     * Set by the first exitApp call, so AppExitUtil.exit runs at most once even if the dialog and
     * the fallback both fire.
     */
    private var hasExited = false

    override fun getViewBinding(): ActivityBeautyNodeServiceBinding =
        ActivityBeautyNodeServiceBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BeautyViewModel> =
        BeautyViewModel::class.java

    override fun initData() {
        nodeAdapter = BeautyNodeAdapter(this)
        binding.rvSteps.layoutManager = LinearLayoutManager(this)
        binding.rvSteps.adapter = nodeAdapter
        nodeAdapter.setData(BeautyResource.nodeSteps)
        nodeAdapter.setOnStepClick(::onStepClick)
        refreshUi()
        val boldViews = collectBoldTextViews(binding.root)
        binding.root.post { applyBoldFont(boldViews) }
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.state.observe(this) { refreshUi() }
    }

    override fun initClick() {
        binding.ivBack.setOnClickListener { finish() }
        binding.tvLaunchNode.setOnClickListener { launchNode() }
    }

    /**
     * Both runnables are posted to the shared main handler, which outlives this activity. Removing
     * them keeps them from touching views after destroy.
     */
    override fun onDestroy() {
        getMainHandler().removeCallbacks(stepDoneRunnable)
        getMainHandler().removeCallbacks(exitFallbackRunnable)
        super.onDestroy()
    }

    private fun refreshUi() {
        // Every row is redrawn, because step states change in BeautyStore while the adapter's list
        // stays the same.
        nodeAdapter.notifyDataSetChanged()
        val done = BeautyStore.isAllNodeStepsDone()
        binding.tvLaunchNode.visibility = if (done) View.VISIBLE else View.GONE
        binding.tvNodeState.text = if (done) "节点服务运行中" else "节点服务未运行"
    }

    private fun onStepClick(index: Int) {
        if (BeautyStore.isNodeStepDone(index)) return
        // The callback is replaced on each tap, so it always refers to the step tapped most
        // recently.
        rewardHelper.onResult = { granted ->
            if (granted) {
                loadingStep = index
                BeautyStore.setNodeLoadingStep(index)
                refreshUi()
                // Restarts the timer. If step 1 is loading and step 2 is granted, loadingStep
                // becomes 2, and after 3000 ms only step 2 is marked done.
                getMainHandler().removeCallbacks(stepDoneRunnable)
                getMainHandler().postDelayed(stepDoneRunnable, STEP_LOADING_MS)
            }
        }
        rewardHelper.showAd()
    }

    private val stepDoneRunnable = object : Runnable {
        override fun run() {
            // The guard skips marking when no step is pending, but the loading state is still
            // cleared.
            if (loadingStep >= 0) BeautyStore.setNodeStepDone(loadingStep, true)
            loadingStep = -1
            BeautyStore.setNodeLoadingStep(-1)
            refreshUi()
        }
    }

    private fun launchNode() {
        val dialog = BeautyLoadingDialog(this)
        dialog.setOnFinished {
            dialog.dismiss()
            exitApp()
        }
        // The fallback timer is posted only after show, and it is separate from the dialog's own
        // callback.
        dialog.show()
        // 兜底：防止 dialog 未回调导致卡住
        getMainHandler().postDelayed(exitFallbackRunnable, EXIT_FALLBACK_DELAY_MS)
    }

    private val exitFallbackRunnable = Runnable { exitApp() }

    private fun exitApp() {
        if (hasExited) return
        hasExited = true
        // When the dialog finishes first, this drops the pending fallback, so it doesn't run a
        // second time later.
        getMainHandler().removeCallbacks(exitFallbackRunnable)
        AppExitUtil.exit(this)
    }

    companion object {
        /**
         * Both values are milliseconds, used with postDelayed.
         */
        private const val STEP_LOADING_MS = 3000L
        private const val EXIT_FALLBACK_DELAY_MS = 11000L
    }
}
