package com.elnetro.iraki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts. The activity registers it in
 * onStart and unregisters it in onStop.
 */
public class Audio65141$SetRingtoneReceiver extends BroadcastReceiver {
  
  final Audio65141 activity;
  
  public Audio65141$SetRingtoneReceiver(Audio65141 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!"com.elnetro.iraki.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.elnetro.iraki.SetRingtoneService.ERROR".equals(action);
    }
  }
}
