/*
 * Reads four JSON assets under content/, parses and validates them, and caches the outcome so that
 * later calls return the same Result. Every thrown error, or any validation problem, becomes
 * Failed rather than propagating.
 */
package com.welneria.guitarnoodle.content

import android.content.Context

/** Loads the bundled content pack once and validates it. Never crashes the app. */
object ContentRepo {

    sealed interface Result {
        data class Loaded(val content: Content, val warnings: List<String>) : Result
        data class Failed(val message: String) : Result
    }

    @Volatile private var cached: Result? = null

    @Synchronized
    fun load(ctx: Context): Result {
        // A cached Failed is returned as well, so a failed load is not retried unless setForTests
        // replaces it.
        cached?.let { return it }
        val result = try {
            fun read(name: String) =
                ctx.assets.open("content/$name.json").bufferedReader().use { it.readText() }
            val content = ContentParser.parse(
                read("theory"), read("lessons"), read("chords"), read("placement"),
            )
            val problems = ContentParser.validate(content)
            // A single validation problem fails the whole load, and the message gives the count
            // plus the first problem. Loaded is only built here with empty warnings.
            if (problems.isEmpty()) Result.Loaded(content, emptyList())
            else Result.Failed("${problems.size} content problem(s). First: ${problems.first()}")
        } catch (t: Throwable) {
            // The message is cut to 160 characters and prints "null" when the throwable has no
            // message.
            Result.Failed("Couldn't read lesson content: ${t.message?.take(160)}")
        }
        cached = result
        return result
    }

    @Suppress("unused") // test seam
    @Synchronized
    internal fun setForTests(result: Result) {
        cached = result
    }

    /**
     * Returns null whenever the load failed.
     */
    fun get(ctx: Context): Content? = (load(ctx) as? Result.Loaded)?.content
}
