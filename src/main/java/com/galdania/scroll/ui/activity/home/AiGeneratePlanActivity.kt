/*
 * Builds a form screen from an asset JSON, with five picker rows and two number-input rows. Each
 * picker row keeps its confirmed choices in its own mutable list. Tapping a row opens
 * PickerSheetDialog seeded from that list, and the dialog's result replaces the list and redraws
 * the row summary. initData must run before any row is tapped, because it assigns options and
 * installs every click listener. The submit button reads none of the entered values; it passes
 * this screen's ad trigger and dialog texts to playMultiRewardAndExitApp.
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
import com.galdania.scroll.databinding.ActivityAiGeneratePlanBinding
import com.galdania.scroll.databinding.LayoutFormRowInputBinding
import com.galdania.scroll.databinding.LayoutFormRowPickerBinding
import com.galdania.scroll.ui.common.playMultiRewardAndExitApp
import com.galdania.scroll.ui.common.PickerSummaryFormatter
import com.galdania.scroll.ui.dialog.PickerSheetDialog

class AiGeneratePlanActivity : BaseActivity<ActivityAiGeneratePlanBinding, BaseViewModel>() {

    /**
     * Assigned in initData from the asset loader; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var options: HomePickerOptions
    /**
     * One list per picker row. Only that row's result listener clears and refills it, so it always
     * holds the row's last confirmed choice and starts empty.
     */
    private val provinceSel = mutableListOf<String>()
    private val subjectSel = mutableListOf<String>()
    private val citySel = mutableListOf<String>()
    private val majorSel = mutableListOf<String>()
    private val schoolTypeSel = mutableListOf<String>()

    override fun getViewBinding(): ActivityAiGeneratePlanBinding {
        return ActivityAiGeneratePlanBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initData() {
        super.initData()
        options = AssetJsonLoader.loadHomePickerOptions(this)

        // A max-select of 1 makes province and subject single-choice rows, while city, major and
        // school type further down allow up to 3 entries.
        bindPickerRow(binding.rowProvince, R.string.form_label_province, options.province, 1, provinceSel)
        bindPickerRow(binding.rowSubject, R.string.form_label_subject, options.subjectType, 1, subjectSel)
        bindInputRow(binding.rowScore, R.string.form_label_score)
        bindInputRow(binding.rowRank, R.string.form_label_rank)
        bindPickerRow(binding.rowCity, R.string.form_label_city, options.intentionCity, 3, citySel)
        bindPickerRow(binding.rowMajor, R.string.form_label_major, options.majorPreference, 3, majorSel)
        bindPickerRow(binding.rowSchoolType, R.string.form_label_school_type, options.schoolType, 3, schoolTypeSel)

        // The click passes only the trigger and the two titles; the score, rank and picker
        // selections gathered above are not part of the call.
        binding.btnSubmit.setOnClickListener {
            playMultiRewardAndExitApp(
                trigger = AdTrigger.CP_HOME_AI_PLAN_WATCH,
                dialogTitle = getString(R.string.home_feature_ai_plan_title),
                dialogSubtitle = getString(R.string.multi_ad_unlock_subtitle_ai_plan),
            )
        }
        binding.toolbarBack.setOnClickListener { finish() }
    }

    /**
     * Sets the label, draws the initial summary from current (empty on first bind), and opens the
     * sheet on tap. The dialog gets a toList copy, so the stored list only changes when a result
     * is delivered.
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
                // Clearing first makes the result replace the old choice rather than append to it:
                // with [A, B] stored, picking [C] leaves [C], not [A, B, C].
                current.addAll(result)
                updatePickerValue(row, result)
            }.show()
        }
    }

    /**
     * Turns the shared row layout into a numeric entry field. It hides the display-only value text
     * and makes the input view focusable and clickable, so a tap lets the user type digits.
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
     * When PickerSummaryFormatter.format returns null, the row falls back to the fixed placeholder
     * text instead of a summary.
     */
    private fun updatePickerValue(row: LayoutFormRowPickerBinding, selected: List<String>) {
        row.formRowValue.text = PickerSummaryFormatter.format(selected) ?: "请选择"
    }
}
