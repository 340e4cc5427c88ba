/*
 * Stores reminders as one JSON object in shared preferences, keyed by a SHA-256 hex of scope and
 * id, and keeps an AlarmManager alarm for each stored record. plan adds or replaces one reminder,
 * and sync replaces every reminder of one scope. restore re-arms future records and drops the
 * rest, and deliver turns a fired alarm into a notification. plan and sync save the new records
 * before setting alarms and write the previous records back if that fails. Each alarm is
 * identified by a URI built from scope and id, so scheduling the same reminder again replaces its
 * earlier alarm.
 */
package com.garterio.orderm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reminder alarms are kept as records in shared preferences and can be
 * re-registered from those records through {@link #restore}.
 */
final class ReminderScheduler {
  static final String STORE = "order_m_reminders_v1";
  static final String ACTION = "com.garterio.orderm.REMIND";
  static final String CHANNEL = "order-m-reminders";
  /**
   * Caps the stored records across all scopes, and also the number of items one sync may send.
   */
  private static final int LIMIT = 256;

  private ReminderScheduler() {}

  /**
   * Below Android 13 only the app's notification switch matters; from 13 on, POST_NOTIFICATIONS
   * must also be granted.
   */
  static boolean permitted(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
      && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /**
   * With a null label the channel is created only when missing, keeping any existing name; an
   * empty label becomes "Order M", and any other label renames the channel.
   */
  static void channel(Context context, String label) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (label == null && manager.getNotificationChannel(CHANNEL) != null) return;
    manager.createNotificationChannel(new NotificationChannel(CHANNEL,
      label == null || label.isEmpty() ? "Order M" : label, NotificationManager.IMPORTANCE_DEFAULT));
  }

  /**
   * Rejects null, blank, over 150 characters, or any control character, so no scope or id can hold
   * the newline that key uses as a separator.
   */
  private static boolean isValidId(String value) {
    if (value == null || value.trim().isEmpty() || value.length() > 150) return false;
    for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return false;
    return true;
  }

  /**
   * Always 64 lowercase hex characters, and the same scope and id always give the same key, which
   * is also the notification tag.
   */
  static String key(String scope, String id) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest((scope + "\n" + id).getBytes(StandardCharsets.UTF_8));
    StringBuilder text = new StringBuilder();
    for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return text.toString();
  }

  /**
   * A store that was never written reads as an empty object.
   */
  static synchronized JSONObject records(Context context) throws Exception {
    return new JSONObject(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("records", "{}"));
  }

  /**
   * commit writes synchronously, and a false result becomes IOException("storage"), so plan and
   * sync treat it as a failure.
   */
  private static void save(Context context, JSONObject records) throws Exception {
    if (!context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
        .putString("records", records.toString()).commit()) throw new IOException("storage");
  }

  private static PendingIntent alarmIntent(Context context, JSONObject reminder) throws Exception {
    return PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class)
      .setAction(ACTION)
      .setData(new Uri.Builder().scheme("order-m").authority("reminders")
        .appendPath(reminder.getString("scope")).appendPath(reminder.getString("id")).build())
      .putExtra("key", key(reminder.getString("scope"), reminder.getString("id"))),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Uses wall-clock time and wakes the device, firing even in idle mode.
   */
  private static void schedule(Context context, JSONObject reminder) throws Exception {
    context.getSystemService(AlarmManager.class)
      .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getLong("at"), alarmIntent(context, reminder));
  }

  /**
   * Removes both the pending alarm and any notification already shown for this reminder.
   */
  private static void cancel(Context context, JSONObject reminder) throws Exception {
    context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, reminder));
    context.getSystemService(NotificationManager.class)
      .cancel(key(reminder.getString("scope"), reminder.getString("id")), 0);
  }

  /**
   * Copies only the five known fields: title must be 1 to 120 characters, body may be empty up to
   * 500, and at must be positive and at most 253402300799999.
   */
  private static JSONObject validate(String scope, JSONObject source) throws Exception {
    String id = source.optString("id"), title = source.optString("title"), body = source.optString("body");
    long at = source.optLong("at", 0);
    if (!isValidId(scope) || !isValidId(id) || title.isEmpty() || title.length() > 120 ||
        body.length() > 500 || at <= 0 || at > 253402300799999L) throw new IllegalArgumentException("invalid");
    return new JSONObject().put("scope", scope).put("id", id).put("title", title)
      .put("body", body).put("at", at);
  }

  /**
   * Permission is checked before validation, so a denied plan fails with SecurityException; a
   * reminder with the same scope and id overwrites its record and alarm without adding to the
   * count.
   */
  static synchronized void plan(Context context, String scope, JSONObject source) throws Exception {
    if (!permitted(context)) throw new SecurityException("permission");
    JSONObject reminder = validate(scope, source);
    // A time at or before now fails as "past" instead of firing at once.
    if (reminder.getLong("at") <= System.currentTimeMillis()) throw new IllegalArgumentException("past");
    JSONObject previous = records(context), next = new JSONObject(previous.toString());
    next.put(key(scope, reminder.getString("id")), reminder);
    // Checked after insertion, so replacing a key at the cap succeeds while a new 257th record
    // fails.
    if (next.length() > LIMIT) throw new IllegalArgumentException("limit");
    save(context, next);
    // If the alarm cannot be set, the earlier records are written back so the store matches the
    // alarms.
    try { schedule(context, reminder); } catch (Exception failure) { save(context, previous); throw failure; }
  }

  /**
   * Removes the scope's records from a copy, adds its valid future items and silently drops past
   * ones; a single invalid item fails the whole sync before anything is saved.
   */
  static synchronized void sync(Context context, String scope, JSONArray items) throws Exception {
    if (!isValidId(scope) || items.length() > LIMIT) throw new IllegalArgumentException("limit");
    JSONObject previous = records(context), next = new JSONObject(previous.toString());
    java.util.ArrayList<JSONObject> old = new java.util.ArrayList<>();
    java.util.Iterator<String> oldKeys = previous.keys();
    while (oldKeys.hasNext()) {
      String key = oldKeys.next();
      JSONObject reminder = previous.getJSONObject(key);
      if (scope.equals(reminder.getString("scope"))) { old.add(reminder); next.remove(key); }
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject reminder = validate(scope, items.getJSONObject(i));
      if (reminder.getLong("at") > System.currentTimeMillis()) next.put(key(scope, reminder.getString("id")), reminder);
    }
    if (next.length() > LIMIT) throw new IllegalArgumentException("limit");
    // An empty items list clears the scope even without notification permission.
    if (items.length() > 0 && !permitted(context)) throw new SecurityException("permission");
    save(context, next);
    try {
      // Cancels only reminders missing from the new set; a kept reminder is scheduled again only
      // when its stored JSON changed, such as a new title or time.
      for (JSONObject reminder : old) if (!next.has(key(scope, reminder.getString("id")))) cancel(context, reminder);
      java.util.Iterator<String> iterator = next.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        JSONObject reminder = next.getJSONObject(key);
        if (scope.equals(reminder.getString("scope")) &&
            (!previous.has(key) || !previous.getJSONObject(key).toString().equals(reminder.toString()))) schedule(context, reminder);
      }
    } catch (Exception failure) {
      // On failure the old records are written back and their still-future alarms are set again
      // before the error is rethrown.
      save(context, previous);
      for (JSONObject reminder : old) if (reminder.getLong("at") > System.currentTimeMillis()) schedule(context, reminder);
      throw failure;
    }
  }

  /**
   * Works from the stored records alone; without permission every record counts as stale and is
   * removed.
   */
  static synchronized void restore(Context context) throws Exception {
    JSONObject records = records(context);
    java.util.ArrayList<String> stale = new java.util.ArrayList<>();
    java.util.Iterator<String> keys = records.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject reminder = records.getJSONObject(key);
      if (reminder.getLong("at") > System.currentTimeMillis() && permitted(context)) schedule(context, reminder);
      else stale.add(key);
    }
    // Stale keys are removed after the loop, because removing them while iterating the keys would
    // disturb that iterator.
    for (String key : stale) records.remove(key);
    save(context, records);
  }

  static synchronized void deliver(Context context, String key) throws Exception {
    JSONObject records = records(context);
    // A null or unknown key does nothing, so a repeated or cancelled alarm shows nothing.
    if (key == null || !records.has(key)) return;
    JSONObject reminder = records.getJSONObject(key);
    // An alarm firing more than 1,500 ms before its time, such as 10,000 ms early, is re-armed;
    // within that margin it is delivered.
    if (reminder.getLong("at") > System.currentTimeMillis() + 1500) {
      schedule(context, reminder); // Fired early; re-arm for the stored time.
      return;
    }
    // The record is removed before notifying, so a reminder is delivered at most once, even with
    // notifications off.
    records.remove(key);
    save(context, records);
    if (!permitted(context)) return;
    channel(context, null);
    // Opens MainActivity with the scope and id; the data URI carries the key, giving each reminder
    // its own PendingIntent despite request code 0.
    PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("reminderScope", reminder.getString("scope"))
      .putExtra("reminderNode", reminder.getString("id"))
      .setData(Uri.parse("order-m://open/" + key)),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_launcher).setContentTitle(reminder.getString("title"))
      .setContentText(reminder.optString("body")).setWhen(reminder.getLong("at")).setShowWhen(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(open).build();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      // Tagged with the record key and id 0, matching the pair that cancel removes.
      context.getSystemService(NotificationManager.class).notify(key, 0, notification);
    }
  }
}
