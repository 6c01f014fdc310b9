package com.elnetro.iraki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts. The activity registers it in
 * onStart and unregisters it in onStop. Both broadcasts are ignored.
 */
public class Audio65141$SetRingtoneReceiver extends BroadcastReceiver {
  
  final Audio65141 activity;
  
  public Audio65141$SetRingtoneReceiver(Audio65141 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
