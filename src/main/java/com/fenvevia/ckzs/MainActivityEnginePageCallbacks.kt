/*
 * Exposes MainActivity's preferences, engine simulator and engine page open and close calls to
 * EnginePageBuilder.
 */
package com.fenvevia.ckzs

import android.content.SharedPreferences

/** EnginePageBuilder 的回调实现，委托给 MainActivity。 */
internal class MainActivityEnginePageCallbacks(
    private val activity: MainActivity
) : EnginePageBuilder.Callbacks {
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = activity.getSharedPreferences(name, mode)
    /**
     * Always reads false; any assigned value is discarded.
     */
    override var isOutsidePlayEnabled: Boolean
        get() = false
        set(value) { /* no-op */ }
    override val engineSimulator: EngineSimulator get() = activity.engineSimulator
    override fun openEnginePage(open: Boolean) { if (open) activity.openEnginePage() else activity.closeEnginePage() }
}
