/*
 * Each loader opens a named asset, reads it through a new Gson instance and returns the parsed
 * object. A missing file or bad JSON throws to the caller.
 */
package com.galdania.scroll.common.utils

import android.content.Context
import com.galdania.scroll.data.model.HomePickerOptions
import com.galdania.scroll.data.model.MajorRankingContent
import com.galdania.scroll.data.model.MajorRankingItem
import com.galdania.scroll.data.model.remote.ranking.EduFilterOptions
import com.google.gson.Gson

/** Reads the college-planning JSON files shipped in assets. */
object AssetJsonLoader {
    /**
     * Because T is reified, T::class.java is known at each call site, and use closes the reader
     * even when parsing throws.
     */
    private inline fun <reified T> load(context: Context, name: String): T =
        context.assets.open(name).bufferedReader().use { Gson().fromJson(it, T::class.java) }

    fun loadEduFilterOptions(context: Context): EduFilterOptions = load(context, "edu_filter_options.json")

    fun loadHomePickerOptions(context: Context): HomePickerOptions = load(context, "home_picker_options.json")

    fun loadMajorRanking(context: Context): MajorRankingContent = load(context, "major_ranking.json")

    /**
     * The file is parsed as an array and then turned into a list, because a generic List type is
     * erased and Gson cannot target it by class.
     */
    fun loadPickLeakSchools(context: Context): List<MajorRankingItem> =
        load<Array<MajorRankingItem>>(context, "pick_leak_schools.json").toList()
}
