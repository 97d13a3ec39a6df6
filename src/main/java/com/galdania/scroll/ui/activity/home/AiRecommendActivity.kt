/*
 * Builds a four-row preference form: four picker rows and one numeric score field. The picker rows
 * take their item lists from the same asset-loaded HomePickerOptions. Each picker stores its
 * confirmed choices in a dedicated list that is reused as the preselection the next time its sheet
 * opens. Setup happens entirely in initData. Submitting ignores the form contents and calls
 * playMultiRewardAndExitApp with the recommend trigger and titles.
 */
package com.galdania.scroll.ui.activity.home

import android.text.InputType
import android.view.View

import com.galdania.scroll.R
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.common.utils.AssetJsonLoader
import com.galdania.scroll.data.model.HomePickerOptions
import com.galdania.scroll.databinding.ActivityAiRecommendBinding
import com.galdania.scroll.databinding.LayoutFormRowInputBinding
import com.galdania.scroll.databinding.LayoutFormRowPickerBinding
import com.galdania.scroll.ui.common.playMultiRewardAndExitApp
import com.galdania.scroll.ui.common.PickerSummaryFormatter
import com.galdania.scroll.ui.dialog.PickerSheetDialog

class AiRecommendActivity : BaseActivity<ActivityAiRecommendBinding, BaseViewModel>() {

    /**
     * Only valid after initData loads it; the row bindings below depend on it being set first.
     */
    private lateinit var options: HomePickerOptions
    /**
     * Per-row selection stores. They are empty until a sheet returns a result, and are then
     * overwritten as a whole on each confirmation.
     */
    private val subjectSel = mutableListOf<String>()
    private val interestSel = mutableListOf<String>()
    private val jobSel = mutableListOf<String>()
    private val excludeSel = mutableListOf<String>()

    override fun getViewBinding(): ActivityAiRecommendBinding {
        return ActivityAiRecommendBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initData() {
        super.initData()
        options = AssetJsonLoader.loadHomePickerOptions(this)

        // Subject is limited to one pick; interest, job and exclusion below each accept up to 3.
        bindPickerRow(binding.rowSubject, R.string.form_label_subject, options.subjectType, 1, subjectSel)
        bindInputRow(binding.rowScore, R.string.form_label_score)
        bindPickerRow(binding.rowInterest, R.string.form_label_interest, options.interestDirection, 3, interestSel)
        bindPickerRow(binding.rowJob, R.string.form_label_job, options.jobPreference, 3, jobSel)
        bindPickerRow(binding.rowExclude, R.string.form_label_exclude, options.excludeDirection, 3, excludeSel)

        binding.btnSubmit.setOnClickListener {
            playMultiRewardAndExitApp(
                trigger = AdTrigger.CP_HOME_AI_RECOMMEND_WATCH,
                dialogTitle = getString(R.string.home_feature_ai_recommend_title),
                dialogSubtitle = getString(R.string.multi_ad_unlock_subtitle_ai_recommend),
            )
        }
        binding.toolbarBack.setOnClickListener { finish() }
    }

    /**
     * Wires a row's label, initial summary and tap handler. A snapshot of current goes to the
     * dialog as its preselection, so edits inside the sheet do not touch the stored list before
     * confirmation.
     */
    private fun bindPickerRow(
        row: LayoutFormRowPickerBinding,
        labelRes: Int,
        items: List<String>,
        maxSelect: Int,
        current: MutableList<String>,
    ) {
        row.formRowLabel.text = getString(labelRes)
        updatePickerValue(row, current.toList())
        row.root.setOnClickListener {
            PickerSheetDialog(
                context = this,
                title = getString(labelRes),
                items = items,
                maxSelect = maxSelect,
                selected = current.toList(),
            ).setOnResultListener { result ->
                current.clear()
                // Because of the preceding clear, a confirmed result fully replaces the earlier
                // choice, and an empty result leaves the list empty.
                current.addAll(result)
                updatePickerValue(row, result)
            }.show()
        }
    }

    /**
     * Hides the read-only value view and turns the row's input into a focusable, clickable
     * digits-only field with a placeholder hint.
     */
    private fun bindInputRow(row: LayoutFormRowInputBinding, labelRes: Int) {
        row.formRowLabel.text = getString(labelRes)
        row.formRowValue.visibility = View.GONE
        row.formRowInput.apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "请输入"
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
        }
    }

    /**
     * Falls back to the placeholder whenever the formatter yields null for the given selection.
     */
    private fun updatePickerValue(row: LayoutFormRowPickerBinding, selected: List<String>) {
        row.formRowValue.text = PickerSummaryFormatter.format(selected) ?: "请选择"
    }
}
