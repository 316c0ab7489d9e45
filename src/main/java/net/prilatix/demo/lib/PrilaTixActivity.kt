package net.prilatix.demo.lib

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page named by the "url" extra, as PrilaTix.handleSelect starts it.
 */
class PrilaTixActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
