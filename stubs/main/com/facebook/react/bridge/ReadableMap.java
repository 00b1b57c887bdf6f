/* Stand-in for React Native's ReadableMap; see README. */
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);
}
