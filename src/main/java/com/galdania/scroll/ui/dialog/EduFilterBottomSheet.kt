/*
 * Builds the whole filter sheet in its constructor. For each of province, category and tag it adds
 * a label and a chip group of that field's choices, with the choice equal to the current value
 * checked. A tap passes the filter type and value to onSelected and dismisses; the clear button
 * calls onCleared and dismisses.
 */
package com.galdania.scroll.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.galdania.scroll.R
import com.galdania.scroll.data.model.remote.ranking.EduFilterOptions
import com.galdania.scroll.databinding.DialogCollegeSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The ranking filter: one section each for province, category and tag, the current choices
 * checked (no province is "全国"). Tapping a choice reports it and closes; the clear button
 * reports the clearing and closes.
 */
class EduFilterBottomSheet(
    context: Context,
    options: EduFilterOptions,
    province: String?,
    category: String?,
    tag: String?
) : BottomSheetDialog(context) {

    enum class FilterType { PROVINCE, CATEGORY, TAG }

    private var onSelected: (FilterType, String) -> Unit = { _, _ -> }
    private var onCleared: () -> Unit = {}

    init {
        val binding = DialogCollegeSheetBinding.inflate(LayoutInflater.from(getContext()))
        binding.sheetTitle.setText(R.string.ranking_filter_btn)
        // A null province is compared as "全国", so with no province chosen that choice starts
        // checked; category and tag are compared as given.
        listOf(
            Triple(R.string.ranking_filter_province, FilterType.PROVINCE, options.provinces to (province ?: "全国")),
            Triple(R.string.ranking_filter_category, FilterType.CATEGORY, options.categories to category),
            Triple(R.string.ranking_filter_tag, FilterType.TAG, options.tags to tag),
        ).forEach { (label, type, choices) ->
            binding.sheetContent.addView(TextView(getContext()).apply { setText(label) })
            binding.sheetContent.addView(chipGroupOf(getContext(), choices.first, { it == choices.second }) { _, value ->
                onSelected(type, value)
                dismiss()
            })
        }
        binding.sheetButton.setText(R.string.ranking_filter_clear)
        binding.sheetButton.setOnClickListener {
            onCleared()
            dismiss()
        }
        setContentView(binding.root)
    }

    fun setOnSelectedListener(listener: (FilterType, String) -> Unit) {
        onSelected = listener
    }

    fun setOnClearedListener(listener: () -> Unit) {
        onCleared = listener
    }
}
