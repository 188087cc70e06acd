/*
 * Hands React Native the app's three native modules, each built on the context it passes in, and
 * no view managers.
 */
package com.renmetro.looklookapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules: "DeviceName", "ImageCompression" and "ScreenRecording".
 */
public class LookLookPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call makes new instances, and the context files them by getName(), so a repeated name
    // would replace the module added earlier.
    return Arrays.<NativeModule>asList(
            new DeviceModule(reactContext),
            new ImageCompression(reactContext),
            new ScreenRecorder(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
