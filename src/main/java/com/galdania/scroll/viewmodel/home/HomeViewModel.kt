package com.galdania.scroll.viewmodel.home

import com.galdania.scroll.common.base.BaseViewModel

/**
 * 首页（志愿填报）。HomeFragment's features run on rewarded ads and local assets, so this view
 * model holds no requests of its own; App keeps one instance in its store.
 */
class HomeViewModel : BaseViewModel()
