/* Stand-in for React Native's JavaOnlyArray: a bridge array held as a plain Java list; see README. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override public String getString(int index) {
    return (String) get(index);
  }

  /** JavaScript numbers arrive as doubles. */
  @Override public int getInt(int index) {
    return ((Number) get(index)).intValue();
  }

  @Override public void pushString(String value) {
    add(value);
  }

  @Override public void pushMap(ReadableMap value) {
    add(value);
  }
}
