package com.galdania.scroll.data.api

/** Body of content/aiAdConfig/get. */
data class AiAdConfigRequest(val id: String)

/** Body of content/aiIntimacy/list: keyword in the AI's name ("" for all), gender 0 for all. */
data class AiIntimacyListRequest(val keyword: String, val gender: Int)

/** Body of content/aiIntimacy/ranking: gender 0 ranks every user, else users of that gender. */
data class AiIntimacyRankingRequest(val aiId: String, val gender: Int)

/** Body of content/aiIntimacy/add: source names what earned it, e.g. "reward_video". */
data class AiIntimacyAddRequest(val aiId: String, val source: String)
