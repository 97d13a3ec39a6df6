// Stand-in for the OAID library (not available to this build): result of DeviceID.getOAID.
package com.github.gzuliyujiang.oaid

interface IGetter {
    fun onOAIDGetComplete(id: String?)
    fun onOAIDGetError(error: Exception?)
}
