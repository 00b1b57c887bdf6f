/* Stand-in for React Native's Arguments, with plain Java maps and lists; see README. */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** Copies a Java map, turning nested maps and lists into bridge maps and arrays. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    JavaOnlyMap out = new JavaOnlyMap();
    for (Map.Entry<String, Object> entry : map.entrySet()) out.put(entry.getKey(), toBridge(entry.getValue()));
    return out;
  }

  public static WritableArray makeNativeArray(List<?> list) {
    JavaOnlyArray out = new JavaOnlyArray();
    for (Object value : list) out.add(toBridge(value));
    return out;
  }

  @SuppressWarnings("unchecked")
  private static Object toBridge(Object value) {
    if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) return makeNativeArray((List<?>) value);
    return value;
  }
}
