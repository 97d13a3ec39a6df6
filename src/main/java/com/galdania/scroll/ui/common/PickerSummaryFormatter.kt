/*
 * Joins selected labels with "、" and shows up to three of them in full. A longer list shows only
 * the first three, each cut to three characters plus "…", and adds a trailing "…".
 */
package com.galdania.scroll.ui.common

object PickerSummaryFormatter {

    private const val MAX_VISIBLE = 3
    private const val TRUNCATE_LEN = 3

    /**
     * @param items 已选中的文案（顺序有意义时请保证 List 有序）
     * @param includeZeroAsNull 为 true 时空列表返回 null，否则返回空字符串
     */
    fun format(
        items: List<String>,
        includeZeroAsNull: Boolean = true
    ): String? {
        if (items.isEmpty()) {
            return if (includeZeroAsNull) null else ""
        }

        if (items.size <= MAX_VISIBLE) {
            return items.joinToString("、")
        }

        // For example, ["Apple","Banana","Kiwi","Fig"] becomes "App…、Ban…、Kiw……".
        val preview = items.take(MAX_VISIBLE)
            .joinToString("、") { truncate(it) }

        return "$preview…"
    }

    private fun truncate(text: String): String {
        return if (text.length <= TRUNCATE_LEN) text else text.substring(0, TRUNCATE_LEN) + "…"
    }
}
