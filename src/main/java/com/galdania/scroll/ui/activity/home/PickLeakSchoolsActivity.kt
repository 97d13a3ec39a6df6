/*
 * Shows a single list of schools read from an asset JSON in a vertical RecyclerView, filled once
 * during initData.
 */
package com.galdania.scroll.ui.activity.home

import androidx.recyclerview.widget.LinearLayoutManager

import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.common.utils.AssetJsonLoader
import com.galdania.scroll.databinding.ActivityPickLeakSchoolsBinding
import com.galdania.scroll.ui.adapter.PickLeakSchoolAdapter

class PickLeakSchoolsActivity : BaseActivity<ActivityPickLeakSchoolsBinding, BaseViewModel>() {

    private val adapter = PickLeakSchoolAdapter()

    override fun getViewBinding(): ActivityPickLeakSchoolsBinding {
        return ActivityPickLeakSchoolsBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initData() {
        super.initData()
        // The layout manager and adapter are attached first. The loader's result is then handed to
        // setData in one synchronous call, so the list is populated by the time initData returns.
        binding.pickLeakList.layoutManager = LinearLayoutManager(this)
        binding.pickLeakList.adapter = adapter
        adapter.setData(AssetJsonLoader.loadPickLeakSchools(this))
        binding.toolbarBack.setOnClickListener { finish() }
    }
}
