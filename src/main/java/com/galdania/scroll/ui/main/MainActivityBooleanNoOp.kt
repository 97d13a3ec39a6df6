/*
 * Shared callback that accepts a Boolean and ignores it, doing nothing.
 */
package com.galdania.scroll.ui.main

object MainActivityBooleanNoOp : (Boolean) -> Unit {
  override fun invoke(ignored: Boolean) {}
}
