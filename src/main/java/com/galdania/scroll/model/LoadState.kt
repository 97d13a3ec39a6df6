package com.galdania.scroll.model

/** State of a paged list's next load, shown in its footer row. */
enum class LoadState { IDLE, LOADING, FAILED }
