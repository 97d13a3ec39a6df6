package com.galdania.scroll.wxapi

/** The registered Douyin pay entry: receives the pay result and hands it on (see the base). */
class DYPayEntryActivity : DYPayEntryBaseActivity()
