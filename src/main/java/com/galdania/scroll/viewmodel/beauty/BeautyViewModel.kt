/*
 * Exposes BeautyStore's state LiveData, so every BeautyViewModel instance observes the same shared
 * state.
 */
package com.galdania.scroll.viewmodel.beauty

import androidx.lifecycle.LiveData

import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.common.utils.BeautyState
import com.galdania.scroll.common.utils.BeautyStore

class BeautyViewModel : BaseViewModel() {
    val state: LiveData<BeautyState> = BeautyStore.state
}
