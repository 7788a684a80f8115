package com.welneria.guitarnoodle.learning

import android.content.Context

/** Holds the factory that creates a [PageReader] for a context. */
object PageReaders {
    @Volatile
    var factory: ((Context) -> PageReader)? = null
}
