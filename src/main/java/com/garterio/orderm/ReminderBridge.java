/*
 * Turns page "reminder-plan" and "reminder-sync" requests into ReminderScheduler calls and answers
 * each with a "reminder-result" carrying ok and a reason. On Android 13 or later, a plan request
 * that arrives without notification permission is parked while the system permission dialog runs.
 * permissionResult, called when the dialog finishes, then resumes or rejects it. Only one request
 * can be parked, so another plan request meanwhile is answered "busy".
 */
package com.garterio.orderm;

import android.app.Activity;
import android.os.Build;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderBridge {
  /**
   * Request code passed to requestPermissions for the notification prompt.
   */
  static final int PERMISSION = 43;
  private final Activity activity;
  /**
   * Non-null only while a permission prompt is pending, and always set and cleared together with
   * waitingReply.
   */
  private JSONObject waiting;
  private JavaScriptReplyProxy waitingReply;

  ReminderBridge(Activity activity) { this.activity = activity; }

  private void result(JavaScriptReplyProxy proxy, JSONObject request, boolean ok, String reason) {
    try {
      proxy.postMessage(new JSONObject().put("type", "reminder-result")
        .put("requestId", request.optString("requestId")).put("ok", ok).put("reason", reason).toString());
    } catch (Exception ignored) {}
  }

  void handle(JSONObject request, JavaScriptReplyProxy proxy) {
    // Requests with a bad requestId get no reply at all.
    if (!request.optString("requestId").matches("[A-Za-z0-9-]{1,80}")) return;
    if ("reminder-plan".equals(request.optString("type")) && !ReminderScheduler.permitted(activity)) {
      if (waiting != null) {
        result(proxy, request, false, "busy");
        return;
      }
      // Below Android 13 no prompt exists, so the request falls through to apply, where plan's
      // SecurityException is reported as "permission".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        waiting = request;
        waitingReply = proxy;
        activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
        return;
      }
    }
    apply(request, proxy);
  }

  private void apply(JSONObject request, JavaScriptReplyProxy proxy) {
    // Stays "schedule" for every failure except SecurityException, so validation, past-time, limit
    // and storage errors all report "schedule".
    String reason = "schedule";
    try {
      if ("reminder-plan".equals(request.optString("type"))) {
        ReminderScheduler.channel(activity, request.optString("channel", "Order M"));
        ReminderScheduler.plan(activity, request.optString("scope"), request);
      } else if ("reminder-sync".equals(request.optString("type"))) {
        JSONArray items = request.optJSONArray("items");
        if (items == null) throw new IllegalArgumentException();
        ReminderScheduler.sync(activity, request.optString("scope"), items);
      } else {
        result(proxy, request, false, "invalid");
        return;
      }
      result(proxy, request, true, "");
      return;
    } catch (SecurityException ignored) {
      reason = "permission";
    } catch (Exception ignored) {}
    result(proxy, request, false, reason);
  }

  /**
   * Clears the pending slot before applying, so a new plan can park again, and checks permission
   * again without relying on the dialog's own result.
   */
  void permissionResult() {
    JSONObject request = waiting;
    if (request == null) return;
    JavaScriptReplyProxy proxy = waitingReply;
    waiting = null;
    waitingReply = null;
    if (ReminderScheduler.permitted(activity)) apply(request, proxy);
    else result(proxy, request, false, "permission");
  }
}
