/*
 * Shows a bottom sheet of checkable chips and keeps the picked item strings in the order they were
 * picked. chipGroupOf builds one chip per item, checked when the item is already in picks, and
 * sends each tap to pick. pick updates picks and may undo the chip's own check. The confirm button
 * hands a copy of picks to the listener given to setOnResultListener, then dismisses; until a
 * listener is set, confirm only dismisses.
 */
package com.galdania.scroll.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import com.galdania.scroll.R
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.databinding.DialogCollegeSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/** A group of checkable chips, one per item. */
internal fun chipGroupOf(context: Context, items: List<String>, checked: (String) -> Boolean, onClick: (Chip, String) -> Unit) =
    ChipGroup(context).apply {
        items.forEach { item ->
            addView(Chip(context).apply {
                text = item
                isCheckable = true
                isChecked = checked(item)
                setOnClickListener { onClick(this, item) }
            })
        }
    }

/**
 * Picks up to [maxSelect] of [items] (one pick replaces the other when [maxSelect] is 1); the
 * confirm button hands the picks, in the order made, to the result listener.
 */
class PickerSheetDialog(
    context: Context,
    title: String,
    items: List<String>,
    private val maxSelect: Int,
    selected: List<String>,
) : BottomSheetDialog(context) {

    /**
     * A new list built from selected, so the caller's list is not changed; duplicates in selected
     * are kept.
     */
    private val picks = selected.toMutableList()
    private var onResult: (List<String>) -> Unit = {}
    private val binding = DialogCollegeSheetBinding.inflate(LayoutInflater.from(getContext()))

    init {
        binding.sheetTitle.text = title
        // The checked lambda is read once per chip while the group is built, so the chips start
        // out matching the preselected items.
        val group = chipGroupOf(getContext(), items, { it in picks }) { chip, item -> pick(chip, item) }
        binding.sheetContent.addView(group)
        binding.sheetButton.setText(R.string.picker_confirm)
        binding.sheetButton.setOnClickListener {
            // toList passes a snapshot, so picks changing later does not alter what the listener
            // got.
            onResult(picks.toList())
            dismiss()
        }
        setContentView(binding.root)
    }

    private fun pick(chip: Chip, item: String) {
        // A checkable Chip flips its own state before its click listener runs, so isChecked here
        // is the new state. Unchecked means the user just removed the item.
        if (!chip.isChecked) {
            picks -= item
            return
        }
        // Single pick: picks is cleared and every chip but the tapped one is unchecked. Example:
        // picks [A], tap B → picks [B], only B checked.
        if (maxSelect == 1) {
            picks.clear()
            val group = chip.parent as ChipGroup
            for (i in 0 until group.childCount) (group.getChildAt(i) as Chip).let { it.isChecked = it == chip }
        } else if (picks.size >= maxSelect) {
            chip.isChecked = false
            ToastUtil.showMessage(context.getString(R.string.picker_max, maxSelect))
            return
        }
        picks += item
    }

    /**
     * Returns the dialog so the call can be chained, for example with show().
     */
    fun setOnResultListener(listener: (List<String>) -> Unit): PickerSheetDialog {
        onResult = listener
        return this
    }
}
