package com.welneria.guitarnoodle

import kotlin.random.Random

/**
 * Source of `Random` generators. Without a [seed], each generator is seeded from the time;
 * with a fixed [seed], every generator produces the same sequence.
 */
object AppRandom {
    /** When non-null, every new generator seeds with this value (deterministic). */
    @Volatile var seed: Long? = null
    /** A new `Random` for a generator. Fixed-seed when [seed] is set, time-seeded otherwise. */
    fun create(): Random =
        seed?.let { Random(it) } ?: Random(System.nanoTime())
}
