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
        // Child 0 is the view added just above.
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
            // This returns -1, the value of View.NO_ID, when the WebView has no View parent.
            return -1
        }
    }
}
