package com.welneria.guitarnoodle.health

/** A user-facing error that always carries what-happened + how-to-fix text. */
data class AppError(val code: String, val what: String, val fix: String)
