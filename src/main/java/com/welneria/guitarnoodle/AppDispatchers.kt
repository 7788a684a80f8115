package com.welneria.guitarnoodle

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Central coroutine dispatchers, swappable (e.g. for a test dispatcher).
 * Defaults are `Dispatchers.Default` and `Dispatchers.IO`.
 */
object AppDispatchers {
    /** Dispatcher for compute work. */
    @Volatile var compute: CoroutineDispatcher = Dispatchers.Default
    /** Dispatcher for blocking I/O. */
    @Volatile var io: CoroutineDispatcher = Dispatchers.IO
}
