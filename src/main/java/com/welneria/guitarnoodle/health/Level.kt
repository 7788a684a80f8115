package com.welneria.guitarnoodle.health

/** Severity of a single health-check line. */
enum class Level { Ok, Warn, Fail }
