/*
 * Fetches a video's title and channel as JSON with an HTTP GET to the URL from
 * YouTubeLink.oEmbedUrl, returning null unless the reply is status 200 with a non-blank title.
 */
package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.companion.HttpRequest
import com.welneria.guitarnoodle.companion.Transports
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Optional YouTube metadata via the keyless oEmbed endpoint.
 */
object YouTubeInfo {
    /** Null on any failure. */
    fun fetch(ref: VideoRef, timeoutMs: Int = 4_000): VideoInfo? = try {
        // fetch is not a suspend function, so this send call runs on whatever thread calls it.
        val response = Transports.factory().send(
            HttpRequest(
                method = "GET",
                url = YouTubeLink.oEmbedUrl(ref),
                headers = mapOf("Accept" to "application/json"),
                body = null,
                timeoutMs = timeoutMs,
            ),
        )
        if (response.status != 200) {
            null
        } else {
            val obj = Json.parseToJsonElement(String(response.body, Charsets.UTF_8)).jsonObject
            // A missing, JSON null or whitespace-only title trims to "", so "  " leads to null
            // below.
            val title = obj["title"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (title.isEmpty()) {
                null
            } else {
                // A missing author_name gives an empty channel, not a null result.
                VideoInfo(
                    title = title.take(200),
                    channel = obj["author_name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                        .take(100),
                )
            }
        }
    } catch (e: Exception) {
        // Also catches bodies that are not a JSON object, since jsonObject throws on other
        // elements.
        null
    }
}
