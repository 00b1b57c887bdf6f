/* Stand-in for React Native's JavaOnlyMap: a bridge map held as a plain Java map; see README. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override public String getString(String name) {
    return (String) get(name);
  }

  @Override public void putString(String key, String value) {
    put(key, value);
  }

  /**
   * The value is kept as an Integer, unlike React Native's JavaOnlyMap, which stores it as a
   * Double.
   */
  @Override public void putInt(String key, int value) {
    put(key, value);
  }

  @Override public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override public void putArray(String key, ReadableArray value) {
    put(key, value);
  }

  @Override public void putMap(String key, ReadableMap value) {
    put(key, value);
  }
}
