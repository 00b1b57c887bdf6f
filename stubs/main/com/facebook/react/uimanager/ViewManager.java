/* Stand-in for React Native's ViewManager; this app registers none. See README. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
