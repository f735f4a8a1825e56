package com.fenvevia.ckzs

import android.util.Log

/** The app's log: short names onto android.util.Log. */
object L {
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun w(tag: String, msg: String, t: Throwable?) { Log.w(tag, msg, t) }
    fun e(tag: String, msg: String) { Log.e(tag, msg) }
    fun e(tag: String, msg: String, t: Throwable?) { Log.e(tag, msg, t) }
}
