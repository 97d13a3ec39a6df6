/*
 * Keeps every loaded school in order and rebuilds a flat row list from them on each setData or
 * addData, with an ad row after each AD_EVERY-th school. Ad rows get an empty FrameLayout, and
 * nothing is bound into it here. Schools in places 1 to 3 stay masked until reveal adds their id;
 * revealed ids outlast setData. A click reports the whole SchoolRow, so the caller can check
 * isRevealed and reveal.
 */
package com.galdania.scroll.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.data.model.remote.ranking.SchoolRankItem
import com.galdania.scroll.databinding.ItemRankingSchoolBinding

/**
 * The school ranking: school rows numbered from 1 in list order, with a native ad slot after
 * every [AD_EVERY] schools. Rows 1 to 3 stay masked until [reveal]ed.
 */
class RankingListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class Row {
        data class SchoolRow(val school: SchoolRankItem, val position: Int) : Row()
        object AdRow : Row()
    }

    class SchoolHolder(val binding: ItemRankingSchoolBinding) : RecyclerView.ViewHolder(binding.root)
    class AdHolder(val adContainer: FrameLayout) : RecyclerView.ViewHolder(adContainer)

    private val schools = mutableListOf<SchoolRankItem>()
    /**
     * Derived from schools and assigned only in addData.
     */
    private var rows: List<Row> = emptyList()
    /**
     * School ids, so a reveal stays with the school even if its place in the list changes.
     */
    private val revealed = mutableSetOf<Long>()
    private var onItemClick: ((Row.SchoolRow) -> Unit)? = null

    fun setData(list: List<SchoolRankItem>) {
        schools.clear()
        addData(list)
    }

    fun addData(list: List<SchoolRankItem>) {
        schools += list
        // Rows are rebuilt from all schools, not appended, so places and ad slots stay consistent.
        // With AD_EVERY 3 and 7 schools the rows are S1 S2 S3 Ad S4 S5 S6 Ad S7, nine in all.
        rows = schools.flatMapIndexed { i, s ->
            val row = Row.SchoolRow(s, i + 1)
            if ((i + 1) % AD_EVERY == 0) listOf(row, Row.AdRow) else listOf(row)
        }
        notifyDataSetChanged()
    }

    fun setOnItemClick(listener: (Row.SchoolRow) -> Unit) {
        onItemClick = listener
    }

    fun isRevealed(id: Long): Boolean = id in revealed

    fun reveal(id: Long) {
        revealed += id
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position] is Row.AdRow) TYPE_AD else TYPE_SCHOOL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_AD) {
            AdHolder(FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        } else {
            SchoolHolder(ItemRankingSchoolBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The early return for ad rows keeps the SchoolHolder cast below to school rows only.
        val row = rows[position] as? Row.SchoolRow ?: return
        val b = (holder as SchoolHolder).binding
        val s = row.school
        b.schoolRank.text = row.position.toString()
        // Masking depends on the place in the list, not on any rank from the backend: the first
        // three schools loaded are masked whatever their score.
        if (row.position in 1..3 && !isRevealed(s.id)) {
            b.schoolName.setText(R.string.ranking_locked)
            b.schoolInfo.text = "***"
            b.schoolScore.text = ""
        } else {
            b.schoolName.text = s.univNameCn
            b.schoolInfo.text = listOfNotNull(s.province, s.univCategory, s.tags?.takeIf { it.isNotBlank() }).joinToString(" · ")
            b.schoolScore.text = s.score?.toString().orEmpty()
        }
        b.root.setOnClickListener { onItemClick?.invoke(row) }
    }

    companion object {
        const val AD_EVERY = 3
        private const val TYPE_SCHOOL = 0
        private const val TYPE_AD = 1
    }
}
