/*
 * A broadcast receiver that keeps a reference to the Audio65141 screen and whose onReceive ignores
 * every broadcast it gets.
 */
package com.elnetro.iraki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65141$AudioCacheServiceReceiver extends BroadcastReceiver {
  
  Audio65141 activity;
  
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
