/*
 * Hosts the React Native UI and relays signals from the screen recording side to JavaScript. A
 * local broadcast receiver is registered in onCreate and removed in onDestroy. It turns each
 * broadcast with action ScreenRecorderService and an action extra into a stopRecording device
 * event.
 */
package com.renmetro.looklookapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MainActivity extends ReactActivity {

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The extra's string becomes the event field of the emitted map; intents without it are only
      // logged.
      if(intent.hasExtra("action")) {
          String action = intent.getStringExtra("action");
          WritableMap params = Arguments.createMap();
          params.putString("event", action);
          getReactInstanceManager().getCurrentReactContext()
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("stopRecording", params);
      }else{
          Log.d("testservice","no action");
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // LocalBroadcastManager delivers only broadcasts sent through it inside this process, and only
    // while the activity is between onCreate and onDestroy.
    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
            mMessageReceiver, new IntentFilter("ScreenRecorderService"));
    }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
    super.onDestroy();
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "RenmeTro";
  }
}
