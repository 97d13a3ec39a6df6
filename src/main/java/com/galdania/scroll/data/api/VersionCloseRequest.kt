package com.galdania.scroll.data.api

/** Body of content/version/close: the version record the user closed. */
data class VersionCloseRequest(val tksyVersionUpdateSubChannelId: String)
