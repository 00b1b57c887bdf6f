/*
 * Wraps an RNCWebView as the only child of a FrameLayout and clears its background to transparent.
 * It also offers a static lookup of a WebView's parent view id.
 */
package com.reactnativecommunity.webview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

class RNCWebViewContainer(context: Context, webView: RNCWebView) :
    FrameLayout(context) {

    private val webView: RNCWebView

    init {
        webView.setBackgroundColor(Color.TRANSPARENT)
        addView(webView)
        // Child 0 is the web view just added, because nothing else is added before this read.
        this.webView = getChildAt(0) as RNCWebView
    }

    fun getWebView(): RNCWebView {
        return webView
    }

    companion object {
        @JvmStatic
        fun getParentViewId(webView: WebView): Int {
            val parent = webView.parent
            if (parent is View) return parent.id
            // A WebView without a View parent has no parent id.
            return View.NO_ID
        }
    }
}
