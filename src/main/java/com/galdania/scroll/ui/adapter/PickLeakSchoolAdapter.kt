package com.galdania.scroll.ui.adapter

/** The pick-leak schools, shown as the major ranking's rows are. */
class PickLeakSchoolAdapter : MajorRankingAdapter()
