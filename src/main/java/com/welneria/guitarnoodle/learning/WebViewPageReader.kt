package com.welneria.guitarnoodle.learning

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.resume

/**
 * [PageReader] backed by a WebView, for pages whose content is built by JavaScript.
 * JavaScript and DOM storage are on, network images are blocked, file and content access
 * are blocked. Navigation is limited to http/https.
 *
 *  - A load is completed by [onPageFinished] (or a main-frame [onReceivedError]); [open]
 *    gives up after 20 seconds and reports false.
 *  - [close] stops loading and destroys the underlying WebView.
 */
class WebViewPageReader(context: Context) : PageReader {

    val view = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.blockNetworkImage = true
        settings.loadsImagesAutomatically = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val scheme = request?.url?.scheme?.lowercase()
                // A null or missing scheme also fails the http/https test, so such navigations are
                // cancelled too.
                return scheme != "http" && scheme != "https"            // true cancels navigation
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A blank page finishing must not complete a pending open; only a real page does.
                if (url != "about:blank") finish(true)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // A MAIN-frame failure (DNS/refused) means this load will never finish.
                if (request?.isForMainFrame == true) finish(false)
            }
        }
    }

    private var waiting: CancellableContinuation<Boolean>? = null

    private fun finish(ok: Boolean) {
        // Only the first completion of a load counts. Clearing waiting means a later
        // onPageFinished or error, with no open pending, does nothing.
        waiting?.let { if (it.isActive) it.resume(ok) }
        waiting = null
    }

    override suspend fun open(url: String): Boolean =
        withTimeoutOrNull(20_000) {
            suspendCancellableCoroutine { cont ->
                waiting = cont
                cont.invokeOnCancellation { waiting = null }
                // The load starts only after waiting is set, so any callback fired by this load
                // finds it.
                view.loadUrl(url)
            }
        } ?: false

    private suspend fun js(code: String): String =
        suspendCancellableCoroutine { cont ->
            view.evaluateJavascript(code) { result -> if (cont.isActive) cont.resume(result) }
        }

    override suspend fun text(): String =
        decode(js("(function(){return document.body ? document.body.innerText : ''})()"))

    override suspend fun links(): List<PageLink> {
        // Each link comes back as [href, anchor text], the text capped at 120 characters.
        val raw = decode(
            js(
                "JSON.stringify(Array.from(document.links).map(function(a){return [a.href, (a.innerText||'')" +
                    ".trim().slice(0,120)]}))",
            ),
        )
        // The script result is a JSON string that holds JSON, so it is decoded once above and
        // parsed here. A malformed result gives an empty list.
        return try {
            Json.parseToJsonElement(raw).jsonArray.mapNotNull { el ->
                val arr = el as? JsonArray ?: return@mapNotNull null
                PageLink(arr[0].jsonPrimitive.content, arr[1].jsonPrimitive.content)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** evaluateJavascript returns a JSON-encoded string, or the literal `null`. */
    private fun decode(raw: String?): String {
        if (raw == null) return ""
        return try {
            val element = Json.parseToJsonElement(raw)
            if (element is JsonNull) "" else element.jsonPrimitive.content
        } catch (e: Exception) {
            ""
        }
    }

    override fun close() {
        try {
            view.stopLoading()
            view.destroy()
        } catch (_: Throwable) {
        }
    }
}
