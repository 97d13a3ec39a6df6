// Stand-in for the ad SDK (not available to this build): the ad platforms the app can pick.
package com.cssky.adadapter.config

enum class AdPlatformType {
    TAKU,
    GROMORE
}
