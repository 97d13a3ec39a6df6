package com.galdania.scroll.common.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galdania.scroll.App
import com.galdania.scroll.config.BeautyResource

/** The node service's state: the indexes of the done steps and the step loading now (-1: none). */
data class BeautyState(val doneSteps: Set<Int>, val loadingStep: Int)

/**
 * The beauty flow's node state. Done steps are kept in SpUtil across launches; the loading step
 * lives only while the process does. [state] gets a new value on every change.
 */
object BeautyStore {
    private const val KEY_STEP_DONE = "BEAUTY_NODE_STEP_DONE_"
    private val mutableState = MutableLiveData<BeautyState>()
    val state: LiveData<BeautyState> = mutableState
    private var loadingStep = -1

    fun current() = BeautyState(BeautyResource.nodeSteps.indices.filter(::isNodeStepDone).toSet(), loadingStep)

    fun isNodeStepDone(index: Int) = SpUtil.getBoolean(App.instance, KEY_STEP_DONE + index)

    fun isAllNodeStepsDone() = BeautyResource.nodeSteps.indices.all(::isNodeStepDone)

    fun setNodeStepDone(index: Int, done: Boolean) {
        SpUtil.putBoolean(App.instance, KEY_STEP_DONE + index, done)
        mutableState.value = current()
    }

    fun getNodeLoadingStep() = loadingStep

    fun setNodeLoadingStep(index: Int) {
        loadingStep = index
        mutableState.value = current()
    }
}
