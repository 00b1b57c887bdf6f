/*
 * Stand-in for React Native's ReactInstanceManager; see README. It creates every package's native
 * modules on one ReactApplicationContext, as React Native does when it starts the instance, and
 * hands the host activity's lifecycle and results to that context. The JavaScript side is whoever
 * calls the modules (the start example and the tests).
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext context;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    context = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    context.initializeWithInstance(modules);
  }

  public ReactContext getCurrentReactContext() {
    return context;
  }

  public void onHostResume(Activity activity) {
    context.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    context.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    if (activity == context.getCurrentActivity()) context.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    context.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void destroy() {
    context.destroy();
  }
}
