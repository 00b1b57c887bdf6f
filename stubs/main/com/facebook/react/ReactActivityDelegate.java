/* Stand-in for React Native's ReactActivityDelegate; see README. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Starts the React instance for its activity and hands the activity's lifecycle to it. */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  /**
   * This only builds the React instance, whereas React Native's delegate also makes a root view
   * and starts the main component here.
   */
  public void onCreate(Bundle savedInstanceState) {
    getReactInstanceManager();
  }

  public void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  public void onPause() {
    getReactInstanceManager().onHostPause(activity);
  }

  public void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(activity, requestCode, resultCode, data);
  }
}
