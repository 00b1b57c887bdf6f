/* Stand-in for React Native's DefaultReactActivityDelegate; see README. */
package com.facebook.react.defaults;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  /**
   * fabricEnabled is dropped here; React Native's delegate uses it to choose Fabric rendering.
   */
  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
