package com.galdania.scroll.common.utils

import android.os.Handler
import android.os.Looper

/** The one main-thread Handler the app posts to. */
@get:JvmName("mainHandlerValue")
val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

fun getMainHandler(): Handler = mainHandler
