package com.welneria.guitarnoodle.learning

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A song link handed to the app from another app. Held only in memory until it is taken or
 * cleared. Not persisted, so it is lost if the process dies.
 */
object SharedLinks {
    var pending by mutableStateOf<String?>(null)
        private set

    /** Stores a candidate link if it parses as something we recognize (YouTube or Facebook); ignores
     *  anything else. Blank input never overwrites an already-pending link.
     *  Truncated before storing so an arbitrarily long shared string can't sit in memory unbounded. */
    fun offer(text: String?) {
        if (text != null && text.isNotBlank() && VideoLinks.parse(text) != null) pending = text.take(2000)
    }

    /** Returns and clears the pending link, so it's only ever applied once. */
    fun take(): String? = pending.also { pending = null }

    /** Drops any pending link without returning it. */
    fun clear() { pending = null }
}
