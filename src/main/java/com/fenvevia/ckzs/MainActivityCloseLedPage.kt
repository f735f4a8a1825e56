/*
 * Function object that closes the LED control page when invoked.
 */
package com.fenvevia.ckzs

/** LED 页关闭回调 — 委托给 activity.closeLedControlPage()。 */
internal class MainActivityCloseLedPage(private val activity: MainActivity) :
    () -> Unit {
    override fun invoke() = activity.closeLedControlPage()
}
