/* Stand-in for React Native's DeviceEventManagerModule; see README. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** The JavaScript module that receives device events. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
