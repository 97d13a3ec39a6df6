package com.galdania.scroll.model

/** The tune options of a game: named groups, each offering a few options. */
data class TunePanel(val gameName: String, val groups: List<TuneGroup>)

data class TuneGroup(val title: String, val options: List<String>)
