/*
 * Adapts a Kotlin function to a LiveData Observer by passing each new value straight to it. The
 * function is exposed as the delegate so that equals and hashCode both work from it, which keeps
 * the hash consistent with the equality rule.
 */
package com.galdania.scroll.ui.main

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class MainActivityLiveDataObserver(
  private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
  override fun onChanged(value: Any?) {
    function(value)
  }

  override fun getFunctionDelegate(): Function<*> = function

  // Observers wrapping the same function are treated as equal
  override fun equals(other: Any?): Boolean =
    other is Observer<*> && other is FunctionAdapter &&
      getFunctionDelegate() == other.getFunctionDelegate()

  override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
