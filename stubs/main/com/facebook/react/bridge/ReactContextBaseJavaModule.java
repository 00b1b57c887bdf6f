/* Stand-in for React Native's ReactContextBaseJavaModule; see README. */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  protected final Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  /** Called when the React instance is torn down; the older name is still called from here. */
  @Override public void invalidate() {
    onCatalystInstanceDestroy();
  }

  @Deprecated
  public void onCatalystInstanceDestroy() {
  }
}
