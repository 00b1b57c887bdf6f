/* Stand-in for react-native-webview's RNCWebView, which needs React Native's view system; see README. */
package com.reactnativecommunity.webview;

import android.content.Context;
import android.webkit.WebView;

public class RNCWebView extends WebView {
  public RNCWebView(Context context) {
    super(context);
  }
}
