package com.galdania.scroll.common.utils

object DeviceUtil {
    /** True for a null, empty or blank id, or one made only of zeros and dashes. */
    fun isAllZeros(id: String?): Boolean =
        !id.isNullOrBlank() && id.all { it == '0' || it == '-' }

    /** A usable device id: not blank, not all zeros. */
    fun isValidIdentity(id: String?): Boolean = !id.isNullOrBlank() && !isAllZeros(id)
}
