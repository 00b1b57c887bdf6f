/*
 * Stand-in for React Native's ReactContext; see README. It holds the instance's native modules,
 * the current activity, and the lifecycle and activity-result listeners it dispatches to. Events
 * that modules emit through RCTDeviceEventEmitter reach the JavaScript side's listeners (added
 * with addJSEventListener) while the instance is active, as in React Native.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<RCTDeviceEventEmitter> jsListeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final RCTDeviceEventEmitter emitter = (eventName, data) -> {
    for (RCTDeviceEventEmitter listener : jsListeners) listener.emit(eventName, data);
  };
  private volatile boolean active;
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(List<NativeModule> modules) {
    for (NativeModule module : modules) nativeModules.put(module.getName(), module);
    active = true;
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return Collections.unmodifiableCollection(nativeModules.values());
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  @Deprecated
  public boolean hasActiveCatalystInstance() {
    return active;
  }

  /**
   * Every interface gets the same emitter object, so asking for any interface other than
   * RCTDeviceEventEmitter fails the cast with ClassCastException, while React Native returns a
   * proxy for each JavaScript module interface.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    if (!active) throw new IllegalStateException("The React instance is not active");
    return jsInterface.cast(emitter);
  }

  /** The JavaScript side listens to device events here. */
  public void addJSEventListener(RCTDeviceEventEmitter listener) {
    jsListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * The listener is only recorded here; React Native also calls onHostResume at once on a listener
   * added while the host is already resumed.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    currentActivity = null;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void destroy() {
    active = false;
    for (NativeModule module : nativeModules.values()) module.invalidate();
  }
}
