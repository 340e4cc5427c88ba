/*
 * Checks reminders end to end: planning one reminder, syncing a whole scope, delivering the alarm,
 * reopening the page from the notification, and restoring stored reminders at start. Records live
 * as JSON in the scheduler's shared preferences, under a key built from scope and id. The tests
 * check that stored records, alarms in the shadow AlarmManager and posted notifications agree.
 */
package com.garterio.orderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReminderTest extends AppHarness {
  private void grant() { shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

  private static String plan(String scope, String id, String title, long at) throws Exception {
    return new JSONObject().put("type", "reminder-plan").put("requestId", "plan-1").put("scope", scope)
        .put("id", id).put("title", title).put("body", "Body " + id).put("at", at).put("channel", "Erinnerungen").toString();
  }

  private static JSONObject record(String scope, String id, long at) throws Exception {
    // The shape of one stored record, used to seed the store directly.
    return new JSONObject().put("scope", scope).put("id", id).put("title", "T").put("body", "").put("at", at);
  }

  private void store(JSONObject records) {
    // commit writes synchronously, so the next read or launch sees the seeded records.
    activity.getSharedPreferences(ReminderScheduler.STORE, Context.MODE_PRIVATE).edit().putString("records", records.toString()).commit();
  }

  private String sync(String scope, JSONArray items) throws Exception {
    return new JSONObject().put("type", "reminder-sync").put("requestId", "sync-1").put("scope", scope).put("items", items).toString();
  }

  private List<ScheduledAlarm> alarms() { return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms(); }

  private void fire(ScheduledAlarm alarm) {
    shadowOf(activity.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    // Idling lets the work queued on the main looper run before the test checks its result.
    idle();
  }

  private NotificationManager notifications() { return activity.getSystemService(NotificationManager.class); }

  private String stored() throws Exception { return ReminderScheduler.records(activity).toString(); }

  @Test public void plannedReminderFiresItsNotificationWhichReopensThePage() throws Exception {
    grant();
    long at = System.currentTimeMillis() + 1000;
    JSONObject reply = post(plan("list", "node-7", "Tee", at));
    assertEquals("reminder-result", reply.getString("type"));
    assertTrue(reply.getBoolean("ok"));
    assertEquals("Erinnerungen", notifications().getNotificationChannel(ReminderScheduler.CHANNEL).getName());
    String key = ReminderScheduler.key("list", "node-7");
    assertTrue(ReminderScheduler.records(activity).has(key));
    ScheduledAlarm alarm = alarms().get(0);
    // The alarm is set for the exact planned time and targets ReminderReceiver.
    assertEquals(at, alarm.triggerAtTime);
    Intent armed = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(ReminderReceiver.class.getName(), armed.getComponent().getClassName());

    fire(alarm);
    // The notification is tagged with the record key and id 0, and delivering it removes the
    // record.
    Notification shown = shadowOf(notifications()).getNotification(key, 0);
    assertEquals("Tee", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body node-7", shown.extras.getString(Notification.EXTRA_TEXT));
    assertFalse(ReminderScheduler.records(activity).has(key));

    // Launching with the notification's content intent reopens the app. It must set the reopen
    // global and dispatch order-m-reminder-open with the scope and node.
    launch(shadowOf(shown.contentIntent).getSavedIntent());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(
        "window.__ORDER_M_REMINDER_OPEN__={\"scope\":\"list\",\"node\":\"node-7\"};window.dispatchEvent(new CustomEvent('order-m-reminder-open'"));
  }

  @Test public void planWaitsForTheNotificationPermission() throws Exception {
    long at = System.currentTimeMillis() + 60_000;
    // Without notification permission the plan gets no reply yet. It waits for the prompt, which
    // uses request code 43.
    assertNull(post(plan("list", "a", "First", at)));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(43, asked.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    // A second plan while the prompt is open is refused with reason busy.
    assertEquals("busy", post(plan("list", "b", "Second", at)).getString("reason"));
    answerPermissions(false);
    // Refusing answers the waiting plan with reason permission and stores nothing.
    assertEquals("permission", replies.get(replies.size() - 1).getString("reason"));
    assertEquals("{}", stored());

    assertNull(post(plan("list", "c", "Third", at)));
    answerPermissions(true);
    // Granting completes the waiting plan with an ok reply, a stored record and one alarm.
    assertTrue(replies.get(replies.size() - 1).getBoolean("ok"));
    assertTrue(ReminderScheduler.records(activity).has(ReminderScheduler.key("list", "c")));
    assertEquals(1, alarms().size());
  }

  @Test public void invalidOrPastPlansAndTheLimitStoreAndArmNothing() throws Exception {
    grant();
    long at = System.currentTimeMillis() + 60_000;
    String longText = "x".repeat(151);
    // Each is refused: an empty title, a 121-character title, a blank id, a 151-character id, a
    // blank scope, a 151-character scope, and a time in the past.
    String[] refused = {plan("list", "a", "", at), plan("list", "a", "t".repeat(121), at), plan("list", " ", "T", at),
        plan("list", longText, "T", at), plan(" ", "a", "T", at), plan(longText, "a", "T", at),
        plan("list", "a", "T", System.currentTimeMillis() - 1000)};
    for (String message : refused) {
      JSONObject reply = post(message);
      assertFalse(message, reply.getBoolean("ok"));
      assertEquals(message, "schedule", reply.getString("reason"));
    }
    assertEquals("{}", stored());
    JSONObject full = new JSONObject();
    // 256 seeded records fill the store, so one more plan is refused and the store stays as it
    // was.
    for (int i = 0; i < 256; i++) full.put("k" + i, record("other", "n" + i, at));
    store(full);
    assertEquals("schedule", post(plan("list", "a", "T", at)).getString("reason"));
    assertEquals(full.toString(), stored());
    // The seeded records were written directly, so any alarm here would have come from the refused
    // plan.
    assertTrue(alarms().isEmpty());
  }

  @Test public void syncReplacesItsScopeOnly() throws Exception {
    grant();
    long at = System.currentTimeMillis() + 60_000;
    post(plan("list", "old", "Old", at));
    post(plan("list", "kept", "Kept", at));
    post(plan("other", "x", "Other", at));
    JSONArray items = new JSONArray()
        .put(new JSONObject().put("id", "kept").put("title", "Kept").put("body", "Body kept").put("at", at))
        .put(new JSONObject().put("id", "new").put("title", "New").put("at", at + 1000))
        .put(new JSONObject().put("id", "past").put("title", "Past").put("at", System.currentTimeMillis() - 1000));
    // Syncing list drops old, keeps kept, adds new and skips the past item, while other's record
    // is untouched: three records and three alarms.
    assertTrue(post(sync("list", items)).getBoolean("ok"));
    JSONObject records = ReminderScheduler.records(activity);
    assertEquals(3, records.length());
    assertTrue(records.has(ReminderScheduler.key("list", "kept")));
    assertTrue(records.has(ReminderScheduler.key("list", "new")));
    assertTrue(records.has(ReminderScheduler.key("other", "x")));
    assertEquals(3, alarms().size());
    // Reads the last path segment of each alarm's intent data, which must not be old.
    for (ScheduledAlarm alarm : alarms()) assertFalse(shadowOf(alarm.operation).getSavedIntent().getData().getPath().endsWith("/old"));

    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With permission withdrawn, a sync of items for other is refused with reason permission. An
    // empty sync of list still succeeds and clears that scope, leaving only other's record and
    // alarm.
    assertEquals("permission", post(sync("other", items)).getString("reason"));
    assertTrue(post(sync("list", new JSONArray())).getBoolean("ok"));
    assertEquals(1, ReminderScheduler.records(activity).length());
    assertEquals(1, alarms().size());
  }

  @Test public void earlyAlarmIsArmedAgainAndShowsNothing() throws Exception {
    grant();
    long at = System.currentTimeMillis() + 60_000;
    post(plan("list", "later", "Later", at));
    ScheduledAlarm alarm = alarms().get(0);
    // An alarm that fires before the planned time shows nothing, keeps the record and is armed
    // again for the same time.
    fire(alarm);
    assertEquals(0, shadowOf(notifications()).size());
    assertTrue(ReminderScheduler.records(activity).has(ReminderScheduler.key("list", "later")));
    assertEquals(1, alarms().size());
    assertEquals(at, alarms().get(0).triggerAtTime);
  }

  @Test public void reopenWhileRunningTellsThePage() {
    // A reminder intent that reaches the running activity through newIntent also tells the page.
    controller.newIntent(new Intent(activity, MainActivity.class).putExtra("reminderScope", "list").putExtra("reminderNode", "n-2"));
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{\"scope\":\"list\",\"node\":\"n-2\"}"));
  }

  @Test public void restoreAtStartArmsFutureRecordsAndDropsPastOnes() throws Exception {
    grant();
    long at = System.currentTimeMillis() + 60_000;
    // One record is due in a minute; the other is at 1000 ms after the epoch, long past.
    store(new JSONObject().put(ReminderScheduler.key("list", "future"), record("list", "future", at))
        .put(ReminderScheduler.key("list", "past"), record("list", "past", 1000)));
    // Launching again runs the start-up restore on the seeded store.
    launch();
    assertEquals(1, alarms().size());
    assertEquals(at, alarms().get(0).triggerAtTime);
    JSONObject kept = ReminderScheduler.records(activity);
    assertEquals(1, kept.length());
    assertTrue(kept.has(ReminderScheduler.key("list", "future")));
  }
}
