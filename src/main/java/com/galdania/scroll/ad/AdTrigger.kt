/*
 * Defines the fixed set of ad trigger positions, each pairing an identifier string with a
 * human-readable description. The identifier in value is the string the rest of the code works
 * with. BeautyRewardHelper hands trigger.value to RewardAdStateDelegate as its triggerPoint, and
 * fromValue turns such a string back into a constant. No code here reads the desc text. Entries
 * are grouped by feature area with comments, but the grouping has no effect on behaviour.
 */
package com.galdania.scroll.ad

/**
 * 广告触发位置枚举
 *
 * 每个枚举值对应一个广告触发位置标识 [value] 及其说明 [desc]。
 */
enum class AdTrigger(val value: String, val desc: String) {
    /**
     * The first argument of each entry is the identifier that fromValue matches and that is sent
     * as the trigger point; the second is only a description. Changing a value string changes what
     * is sent and what fromValue recognises, while renaming the constant alone changes neither.
     */
    BZ_LOAD_SPLASH("BZLoadSplash", "加载页开屏"),
    CP_FIRST_REWARDED("CPFirstRewared", "首次进入激励"),

    AI_SELECT_FIRST_UNLOCK("AISelectFirstUnlock", "精选首次解锁角色"),
    AI_RANKING_FIRST_UNLOCK("AIRankingFirstUnlock", "排行榜首次解锁角色"),

    AI_AGAIN_UNLOCK("AIAgainUnlock", "角色续费"),
    AI_LOOK_ADS_OPEN_VIP("AILookAdsOpenVip","聊天页看视频开通会员"),
    AI_INPUT_SIDE_CLICK("AIInputSideClick", "聊天页侧边点击"),
    AI_CHAT_TIMER_DIALOG("AIChatTimer", "聊天页计时弹窗"),
    AI_CHAT_RETAIN_DIALOG("AIChatRetain", "聊天页挽留弹窗"),
    AI_INTIMACY_EXPLAIN("AIIntimacyExplain", "聊天页亲密度说明"),
    AI_AGAIN_LOOK("AIAgainLook", "聊天页再看一次"),

    // CP 首页广告触发位
    CP_HOME_AI_PLAN_WATCH("CPHomeAiPlanWatch", "AI一键生成志愿表观看广告"),
    CP_HOME_AI_RECOMMEND_WATCH("CPHomeAiRecommendWatch", "AI专业推荐观看广告"),
    CP_HOME_PICK_LEAK_WATCH("CPHomePickLeakWatch", "爆冷院校捡漏观看广告"),
    CP_HOME_RANKING_WATCH("CPHomeRankingWatch", "专业红黑榜观看广告"),
    CP_HOME_RANKING_ITEM_UNLOCK("CPHomeRankingItemUnlock", "排行榜列表item解锁"),
    CP_HOME_RANKING_REASON_UNLOCK("CPHomeRankingReasonUnlock", "院校详情报考理由解锁"),
    CP_HOME_RANKING_CONTACT_UNLOCK("CPHomeRankingContactUnlock", "院校详情联系方式解锁"),
    CP_HOME_EXPERT_WATCH("CPHomeExpertWatch", "专家1对1咨询观看广告"),
    CP_HOME_FAQ_UNLOCK("CPHomeFaqUnlock", "首页常见问题解锁"),

    AI_CHAT_RECORD_INTIMACY_UP("AIChatRecordIntimacyUp", "聊天记录涨亲密度"),
    AI_CHAT_RECORD_TIMER_REWARD_DIALOG("AIChatRecordTimerReward", "聊天记录计时激励"),

    AI_HALL_OF_FAME_UNLOCK("AIHallOfFameUnlock","名人堂解锁"),
    AI_SCENE_PEOPLE_UNLOCK("AIScenePeopleUnlock","场景列表解锁AI人物"),
    AI_RANK_INTIMACY_UP("AIRankIntimacyUp","排行榜涨亲密度"),

    CP_TIME_INTERS("CPTimeInters", "计时插屏"),
    AI_INTO_THERE_SCENE("AIIntoThereScene", "进入三人场景"),
    AI_INTO_TWO_SCENE("AIIntoTwoScene", "进入二人场景"),
    AI_CHAT_RECORD_TIMER_DIALOG("AIChatRecordTimer", "聊天记录计时"),

    // native/H5 弹窗触发位
    AI_UNLOCK_DIALOG_NATIVE("AIUnlockDialogNative", "解锁弹窗底部信息流"),
    /**
     * The constant name is used as written; lookups go by the value AIRenewDialogNative, so the
     * mixed case of the name has no effect on matching.
     */
    AI_Renew_DIALOG_NATIVE("AIRenewDialogNative", "续费弹窗底部信息流"),
    DIALOG_H5_NATIVE("DialogH5Native", "h5弹窗"),
    AI_TIMER_DIALOG_NATIVE("AITimerDialogNative","定时弹窗底部"),
    AI_INTIMACY_UP_DIALOG_NATIVE("AIIntimacyUpDialogNative","获取亲密度弹窗底部"),
    AI_RETAIN_DIALOG_NATIVE("AIRetainDialogNative","挽留弹窗底部"),

    AI_ALL_FIRST_UNLOCK("AIAllFirstUnlock", "全部首次解锁角色"),

    AI_LOOK_ADS_UNLOCK_BG_PERSONA("AILookAdsUnlockBgPersona", "专属身份解锁背景设定"),
    AI_LOOK_ADS_UNLOCK_ROLE_RELATION("AILookAdsUnlockRoleRelation", "专属身份解锁人物关系"),
    AI_GROUP_PHOTO_UNLOCK("AIGroupPhotoUnlock", "合照解锁模版"),
    AI_GROUP_PHOTO_CLICK_BTN("AIGroupPhotoClickBtn", "合照点击合成照片"),
    /**
     * From here many values start with a lowercase ai. Matching in fromValue is exact and
     * case-sensitive, so aiMainChatUpIntimacy is found but AIMainChatUpIntimacy returns null.
     */
    AI_MAIN_CHAT_UP_INTIMACY("aiMainChatUpIntimacy", "单人聊天看广告涨亲密度"),
    AI_MAIN_CHAT_GIFT_UNLOCK("aiMainChatGiftUnlock", "单人聊天礼物解锁"),
    AI_MAIN_CHAT_ADD_HAREM_ADS("aiMainChatAddHaremAds", "单人聊天加入后宫"),
    AI_MAIN_CHAT_PUNISHMENT_GAME_UNLOCK("aiMainChatPunishmentGameUnlock", "单人聊天惩罚游戏解锁"),
    AI_MAIN_CHAT_CHANGE_CLOTHES_UNLOCK("aiMainChatChangeClothesUnlock", "单人聊天更衣解锁"),
    AI_MAIN_CHAT_CHANGE_MODEL_UNLOCK("aiMainChatChangeModelUnlock", "单人聊天更换模式解锁"),
    AI_MAIN_CHAT_ADD_PALACE_UNLOCK("aiMainChatAddPalaceUnlock", "单人聊天增加宫殿"),
    AI_MAIN_CHAT_LOVE_RECORD_UNLOCK("aiMainChatLoveRecordUnlock", "单人聊天恋爱记录解锁"),
    AI_FRIEND_MOMENTS_UNLOCK("aiFriendMomentsUnlock", "共同朋友圈解锁"),
    AI_ROLE_CENTER_ADD_HAREM_UNLOCK("aiRoleCenterAddHaremUnlock", "人物详情加入后宫解锁"),
    AI_ROLE_CENTER_FRIEND_UNLOCK("aiRoleCenterFriendUnlock", "人物详情朋友圈解锁"),
    AI_ROLE_CENTER_ADD_PALACE_UNLOCK("aiRoleCenterAddPalaceUnlock", "人物详情增加宫殿"),
    AI_SLEEP_UNLOCK("aiSleepUnlock", "哄睡文本解锁"),
    AI_CREATE_PLOT_UNLOCK("aiCreatePlotUnlock", "创建剧情聊天解锁"),
    AI_CREATE_SCENE_UNLOCK("aiCreateSceneUnlock", "创建场景聊天解锁"),
    AI_ADD_PALACE_UNLOCK("aiAddPalaceUnlock", "后宫增加宫殿"),
    AI_ADD_HAREM_UNLOCK("aiAddHaremUnlock", "后宫加入后宫"),
    AI_ALL_ADD_HAREM_UNLOCK("aiAllAddHaremUnlock", "全部页加入后宫"),
    AI_ALL_ADD_PALACE_UNLOCK("aiAllAddPalaceUnlock", "全部页增加宫殿"),

    AI_ALBUM_UNLOCK("aiAlbumUnlock", "私密相册解锁"),
    AI_ROLE_CENTER_UP_INTIMACY("aiRoleCenterUpIntimacy", "人物详情增加亲密度"),
    AI_SQUARE_CREATE_ROLE_UNLOCK("aiSquareCreateRoleUnlock", "广场创建角色解锁"),
    AI_SQUARE_CREATE_SCENE_UNLOCK("aiSquareCreateSceneUnlock", "广场创建场景解锁"),
    AI_SQUARE_ADD_HAREM_UNLOCK("aiSquareAddHaremUnlock", "广场加入后宫解锁"),

    CP_TIP_DIALOG_BOTTOM("CPTipDialogBottom", "提示弹窗底部"),
    BZ_WALLPAPER_DOWNLOAD_DIALOG_NATIVE("BZWallpaperDownloadDialogNative", "壁纸下载弹窗底部信息流"),
    BZ_WALLPAPER_DOWNLOAD_REWARD("BZWallpaperDownloadReward", "壁纸下载激励"),
    CP_DIALOG_CLOSE_SHOW_INTERS("CPDialogCloseShowInters", "弹窗关闭展示插屏"),
    AI_GROUND_RETURN_SHOW_INTERS("AIgroundReturnShowInters", "后台返回展示插屏"),
    CP_MAIN_TAB_SWITCH_INTERS("CPMainTabSwitchInters", "底部Tab累计4次切弹插屏"),

    // ========== 美化助手广告位 ==========
    CP_BEAUTY_LOAD_SPLASH("CPBeautyLoadSplash", "美化助手开屏广告"),
    CP_BEAUTY_FIRST_REWARDED("CPBeautyFirstRewared", "美化助手首次进入激励"),
    CP_BEAUTY_GUIDE_REWARD("CPBeautyGuideReward", "美化助手引导页激励"),
    CP_BEAUTY_HOME_REWARD("CPBeautyHomeReward", "美化助手首页弹窗激励"),
    CP_BEAUTY_SWITCH_GAME_REWARD("CPBeautySwitchGameReward", "美化助手切换游戏激励"),
    CP_BEAUTY_UNLOCK_ALL_REWARD("CPBeautyUnlockAllReward", "美化助手全部解锁激励"),
    CP_BEAUTY_ITEM_UNLOCK_REWARD("CPBeautyItemUnlockReward", "美化助手单项解锁激励"),

    // ========== 游戏助手广告位 ==========
    TIMER_INTERS("TimerInters", "定时插屏"),
    LAUNCH_LOAD_REWARD("GALaunchLoadReward", "启动加载激励"),
    LAUNCH_LOAD_DIALOG_FEED("GALaunchLoadDialogFeed", "启动加载弹窗信息流"),
    RESOURCE_SEARCH_REWARD("GAResourceSearchReward", "资源搜索激励"),
    RESOURCE_SEARCH_DIALOG_FEED("GAResourceSearchDialogFeed", "资源搜索加载弹窗信息流"),
    SEARCH_RESOURCE_DIALOG_FEED("GASearchResourceDialogFeed", "资源搜索弹窗信息流"),
    SEARCH_RESULT_DIALOG_FEED("GASearchResultDialogFeed", "搜索结果弹窗信息流"),
    WIDEN_SEARCH_REWARD("GAWidenSearchReward", "扩大搜索激励"),
    WIDEN_SEARCH_DIALOG_FEED("GAWidenSearchDialogFeed", "扩大搜索加载弹窗信息流"),
    SEARCH_FIX_DIALOG_FEED("GASearchFixDialogFeed", "修复弹窗信息流"),
    TUNE_ENV_DIALOG_REWARD("GATuneEnvDialogReward", "游戏调优激励"),
    TUNE_ENV_DIALOG_FEED("GATuneEnvDialogFeed", "游戏调优弹窗信息流"),
    TUNE_OPTIONS_INIT_REWARD("GATuneOptionsInitReward", "调优初始化激励"),
    INIT_DIALOG_FEED("GAInitDialogFeed", "初始化弹窗信息流"),
    ACTIVATE_ASSIST_DIALOG_REWARD("GAActivateAssistDialogReward", "功能激活引导激励"),
    ACTIVATE_ASSIST_DIALOG_FEED("GAActivateAssistDialogFeed", "功能激活引导信息流"),
    APP_SWITCH_SPLASH("GAAppSwitchSplash", "前后台切换开屏"),
    HOME_INTERS("GAHomeInters", "首页插屏"),
    HOME_BOTTOM_FEED("GAHomeBottomFeed", "首页底部信息流"),
    NEWS_OPEN_WEB_REWARD("GANewsOpenWebReward", "资讯页打开网页激励"),
    NEWS_PAGE_INTERS("GANewsPageInters", "资讯页插屏"),
    NEWS_SEARCH_RESULT_INTERS("GANewsSearchResultInters", "资讯页搜索结果插屏"),
    NEWS_TAB_INTERS("GANewsTabInters", "资讯页底部导航插屏"),
    NEWS_SETTINGS_INTERS("GANewsSettingsInters", "资讯页设置插屏"),
    NEWS_BOTTOM_FEED("GANewsBottomFeed", "资讯页底部信息流"),
    /**
     * The semicolon after the last entry ends the constant list and is required because the enum
     * declares a companion object after it.
     */
    CP_BEAUTY_NODE_STEP_REWARD("CPBeautyNodeStepReward", "美化助手节点服务步骤激励");

    companion object {
        /**
         * Scans entries in declaration order and returns the first constant whose value equals the
         * argument, or null when none matches. Because find stops at the first hit, two entries
         * sharing a value would make the later one unreachable through this lookup. Each call
         * scans linearly over all entries.
         */
        fun fromValue(value: String): AdTrigger? = AdTrigger.entries.find { it.value == value }
    }
}
