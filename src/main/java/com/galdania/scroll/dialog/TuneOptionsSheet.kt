package com.galdania.scroll.dialog

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.view.children
import com.galdania.scroll.R
import com.galdania.scroll.databinding.DialogTuneOptionsBinding
import com.galdania.scroll.databinding.ItemTuneGroupBinding
import com.galdania.scroll.databinding.ItemTuneOptionBinding
import com.galdania.scroll.model.TuneGroup
import com.galdania.scroll.model.TunePanel

/** The tune options of a game: one row of choices per group, and the initialize button. */
class TuneOptionsSheet(private val activity: Activity) {

    private var dialog: Dialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    /** [onInitialize] runs after the initialize button closed the sheet; [onDismiss] when the user closes it. */
    fun show(panel: TunePanel, onInitialize: () -> Unit, onDismiss: () -> Unit) {
        val binding = DialogTuneOptionsBinding.inflate(LayoutInflater.from(activity))
        binding.tvTuneOptionsTitle.text = activity.getString(R.string.tune_options_title_format, panel.gameName)
        panel.groups.forEach { addGroup(binding.llTuneGroups, it) }
        binding.btnTuneInitialize.setOnClickListener {
            dismiss()
            onInitialize()
        }
        dialog = DialogHelper.showCenterSheet(activity, binding.root, cancelOnOutsideTap = true, onCancel = onDismiss)
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /** The first option of a group starts chosen; a tap chooses another. */
    private fun addGroup(parent: LinearLayout, group: TuneGroup) {
        val inflater = LayoutInflater.from(activity)
        val row = ItemTuneGroupBinding.inflate(inflater, parent, true)
        row.tvTuneGroupTitle.text = group.title
        group.options.forEachIndexed { index, option ->
            val chip = ItemTuneOptionBinding.inflate(inflater, row.llTuneOptions, true).root
            chip.text = option
            chip.isSelected = index == 0
            chip.setOnClickListener { tapped -> row.llTuneOptions.children.forEach { it.isSelected = it == tapped } }
        }
    }
}
