package com.garterio.orderm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the reminder alarms that ReminderScheduler arms and has the notification posted. */
public final class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!ReminderScheduler.ACTION.equals(intent.getAction())) return;
    try { ReminderScheduler.deliver(context, intent.getStringExtra("key")); } catch (Exception ignored) {}
  }
}
