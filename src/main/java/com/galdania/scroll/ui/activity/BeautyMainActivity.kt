/*
 * Shows the beauty home screen and keeps its node-service label in step with BeautyStore. The
 * label is recomputed when the view model's state emits and again on every resume, so steps
 * finished on the node service screen show when the user comes back. Taps open the node service
 * screen, or the mine screen from the bottom bar's Mine tab.
 */
package com.galdania.scroll.ui.activity

import android.content.Intent
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.BeautyStore
import com.galdania.scroll.config.BeautyResource
import com.galdania.scroll.databinding.ActivityBeautyMainBinding
import com.galdania.scroll.viewmodel.beauty.BeautyViewModel

/** The beauty home: the app's name, the node service entry with its state, and the bottom tabs (Home selected). */
class BeautyMainActivity : BaseActivity<ActivityBeautyMainBinding, BeautyViewModel>() {

    override fun getViewBinding() = ActivityBeautyMainBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BeautyViewModel> = BeautyViewModel::class.java

    override fun initData() {
        binding.tvAppName.text = getString(R.string.app_name)
    }

    override fun initObserver() {
        viewModel.state.observe(this) { refreshNodeState() }
    }

    override fun initClick() {
        binding.llNodeService.setOnClickListener {
            startActivity(Intent(this, BeautyNodeServiceActivity::class.java))
        }
        binding.bottomNav.llTabMine.setOnClickListener {
            startActivity(Intent(this, BeautyMineActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        refreshNodeState()
    }

    private fun refreshNodeState() {
        // When every node step is done the label reads as running; otherwise it shows done over
        // total, e.g. 2 steps done out of 5 fills the progress string with 2 and 5.
        binding.tvNodeState.text = if (BeautyStore.isAllNodeStepsDone()) getString(R.string.beauty_node_running)
        else getString(R.string.beauty_node_progress, BeautyStore.current().doneSteps.size, BeautyResource.nodeSteps.size)
    }
}
