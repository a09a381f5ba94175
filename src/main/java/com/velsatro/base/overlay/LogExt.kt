package com.velsatro.base.overlay

import android.util.Log

/** Logs this text at verbose level under the tag. */
internal fun String.logv(tag: String) {
    Log.v(tag, this)
}

/** Logs this text and the error at error level under the tag. */
internal fun String.logfe(tag: String, e: Throwable) {
    Log.e(tag, this, e)
}
