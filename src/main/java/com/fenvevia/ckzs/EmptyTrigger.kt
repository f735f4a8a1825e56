/*
 * A no-argument callback whose invocation does nothing and returns Unit.
 */
package com.fenvevia.ckzs

object EmptyTrigger : () -> Unit {
  override fun invoke() {}
}
