/*
 * Opens a server page inside a WebView only when its URL has exactly the origin passed in the
 * intent, and hands every navigation to another origin to an outside app. onCreate checks both
 * extras with isAllowedAuthenticatedWebUrl before any WebView exists. The WebViewClient runs the
 * same check on each link, so the origin rule holds for the whole time the activity is open.
 */
package com.alsalio.teknisi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI

/**
 * Shows a page of the server with the session cookie that CookieManager keeps; pages of other
 * origins open outside the app.
 */
class AuthenticatedWebActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("authenticated_web_url").orEmpty()
        val allowedOrigin = intent.getStringExtra("authenticated_web_allowed_origin").orEmpty()
        // A URL outside the origin closes the activity before a WebView is created or cookies are
        // turned on.
        if (!isAllowedAuthenticatedWebUrl(url, allowedOrigin)) {
            finish()
            return
        }
        val webView = WebView(this)
        CookieManager.getInstance().setAcceptCookie(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url.toString()
                if (isAllowedAuthenticatedWebUrl(target, allowedOrigin)) return false
                // runCatching swallows the failure when no app can open the URL, for example
                // ActivityNotFoundException; returning true stops the WebView from loading it
                // either way.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(url)
    }
}

/** Only http(s) URLs of exactly the configured origin (scheme, host and port) are allowed. */
fun isAllowedAuthenticatedWebUrl(url: String, allowedOrigin: String): Boolean {
    val target = runCatching { URI(url) }.getOrNull() ?: return false
    val origin = runCatching { URI(allowedOrigin) }.getOrNull() ?: return false
    // A URI without a scheme, such as a relative path, is rejected here.
    val scheme = target.scheme?.lowercase() ?: return false
    if (scheme != "http" && scheme != "https") return false
    return scheme == origin.scheme?.lowercase() &&
        target.host.equals(origin.host, ignoreCase = true) &&
        target.port == origin.port
}
