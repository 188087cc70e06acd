// Stand-in for React Native's runtime, which needs Android's native libraries and cannot run on the JVM (see README).
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
  public static WritableMap createMap() {
    class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
      @Override
      public void putString(String key, String value) {
        put(key, value);
      }
    }
    return new JavaOnlyMap();
  }
}
