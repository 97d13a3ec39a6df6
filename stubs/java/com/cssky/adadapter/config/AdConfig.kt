// Stand-in for the ad SDK (not available to this build): the settings given to AdManager.init.
package com.cssky.adadapter.config

data class AdConfig(
    val platformType: AdPlatformType,
    val placementID: PlacementID
)
