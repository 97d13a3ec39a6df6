package com.galdania.scroll.model

/** A row of the home list: the search banner or an app. */
sealed class HomeItem {
    data class Banner(val title: String, val imageUrl: String?) : HomeItem()

    /** [script] is the backend tune script, null when the app has none. */
    data class AppEntry(val name: String, val iconUrl: String?, val script: String?) : HomeItem()
}
