/*
 * Reports the device model to JavaScript through a native module named DeviceName, and passes the
 * result to a two-argument callback.
 */
package com.renmetro.looklookapp;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DeviceModule extends ReactContextBaseJavaModule {

    public DeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DeviceName";
    }


    @ReactMethod
    public void getDeviceName(Callback callback) {
        try {
            String deviceModel = Build.MODEL;
            // Success passes a fixed label and Build.MODEL; failure passes the exception text and
            // null.
            callback.invoke("looklookappv2", deviceModel);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

}
