// Stand-in for React Native's runtime, which needs Android's native libraries and cannot run on the JVM (see README).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
