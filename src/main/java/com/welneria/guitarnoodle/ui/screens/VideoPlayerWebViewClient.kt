package com.welneria.guitarnoodle.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the video player's web view on the page it loaded. */
internal class VideoPlayerWebViewClient : WebViewClient() {
    /**
     * Nothing opens the request elsewhere, so a true return simply drops it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Block every navigation away from the loaded page.
        return true
    }
}
