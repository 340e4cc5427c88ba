/*
 * Checks the device jobs the page can ask for: listing launcher apps and serving their icons,
 * launching an app, refusing non-public source URLs, haptic pulses, clearing a text-selection
 * toolbar, and ignoring requests with a bad requestId. Installed apps are faked in the shadow
 * package manager, and icons are fetched through the app WebView's request interception.
 */
package com.garterio.orderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DeviceBridgeTest extends AppHarness {
  /**
   * Registers a launcher activity for the package with the given export flag, enabled flag and
   * label, and gives the package a solid-color icon.
   */
  private void install(String packageName, String className, String label, boolean exported, boolean enabled) {
    ShadowPackageManager manager = shadowOf(activity.getPackageManager());
    ComponentName component = new ComponentName(packageName, packageName + "." + className);
    ActivityInfo launcher = manager.addActivityIfNotPresent(component);
    launcher.exported = exported;
    launcher.enabled = enabled;
    launcher.nonLocalizedLabel = label;
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    manager.addIntentFilterForActivity(component, filter);
    manager.setApplicationIcon(packageName, new ColorDrawable(0xFF3366CC));
  }

  private WebResourceResponse icon(String packageName) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
        request("https://appassets.androidplatform.net/device-icons/" + packageName, false));
  }

  @Test public void listsLauncherAppsOncePerPackageWithTheirIcons() throws Exception {
    install("com.example.alpha", "Main", "Alpha", true, true);
    install("com.example.alpha", "Second", "Alpha Two", true, true);
    install("com.example.hidden", "Main", "Hidden", false, true);
    install("com.example.off", "Main", "Off", true, false);
    JSONObject reply = post("{\"type\":\"device-apps\",\"requestId\":\"apps-1\"}");
    assertEquals("device-result", reply.getString("type"));
    assertTrue(reply.getBoolean("ok"));
    JSONArray apps = reply.getJSONArray("data");
    // Two launcher activities of one package give one entry, and the not-exported and disabled
    // apps are left out.
    assertEquals(1, apps.length());
    assertEquals("com.example.alpha", apps.getJSONObject(0).getString("package"));
    // Either label may be used for the package, so only the common prefix is checked.
    assertTrue(apps.getJSONObject(0).getString("name").startsWith("Alpha"));
    assertEquals("https://appassets.androidplatform.net/device-icons/com.example.alpha", apps.getJSONObject(0).getString("icon"));

    WebResourceResponse icon = icon("com.example.alpha");
    assertEquals("image/png", icon.getMimeType());
    Bitmap bitmap = BitmapFactory.decodeStream(icon.getData());
    // The icon drawable is served as a 96 by 96 PNG.
    assertEquals(96, bitmap.getWidth());
    assertEquals(96, bitmap.getHeight());
  }

  @Test public void iconsOfUnknownOrInvalidPackagesAreEmpty404s() throws Exception {
    install("com.example.hidden", "Main", "Hidden", false, true);
    // Covers a missing package, one whose launcher is not exported, a name without dots, an empty
    // segment, and the app's own name followed by an encoded "/..".
    for (String name : new String[] {"com.example.missing", "com.example.hidden", "nodots", "com.example..x", activity.getPackageName() + "%2F.."}) {
      WebResourceResponse icon = icon(name);
      // Each gets a response with status 404 and an empty body, not a null response.
      assertEquals(name, 404, icon.getStatusCode());
      assertEquals(name, -1, icon.getData().read());
    }
  }

  @Test public void launchesAnInstalledLauncherAppElseRepliesUnavailable() throws Exception {
    install("com.example.alpha", "Main", "Alpha", true, true);
    assertTrue(post("{\"type\":\"device-launch\",\"requestId\":\"l-1\",\"package\":\"com.example.alpha\"}").getBoolean("ok"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.example.alpha", started.getComponent().getPackageName());
    // A missing app, a name without dots, a name with a semicolon and an empty name all reply
    // app-unavailable.
    for (String name : new String[] {"com.example.missing", "alpha", "com.example.alpha;rm", ""}) {
      JSONObject reply = post("{\"type\":\"device-launch\",\"requestId\":\"l-2\",\"package\":\"" + name + "\"}");
      assertFalse(name, reply.getBoolean("ok"));
      assertEquals(name, "app-unavailable", reply.getString("data"));
    }
    // None of the refused launches started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void sourceRefusesNonPublicUrlsBeforeConnecting() throws Exception {
    // Refused: plain http, a non-default port, user info, a single-label host, a .local host,
    // loopback, the 10, 192.168, 172.16 and 169.254 ranges, a unique-local IPv6 address, an
    // IPv4-mapped loopback, and a string that is not a URL.
    String[] refused = {"http://example.com/", "https://example.com:8443/", "https://user@example.com/",
        "https://intranet/", "https://printer.local/", "https://127.0.0.1/", "https://10.1.2.3/",
        "https://192.168.0.10/", "https://172.16.5.4/", "https://169.254.1.1/", "https://[fd00::10.0.0.1]/",
        "https://[::ffff:127.0.0.1]/", "not a url"};
    for (String url : refused) {
      JSONObject reply = post(new JSONObject().put("type", "device-source").put("requestId", "s-1").put("url", url).toString());
      assertFalse(url, reply.getBoolean("ok"));
      assertEquals(url, "source-unavailable", reply.getString("data"));
    }
  }

  @Test public void hapticGivesLiftAndDropAtMostEvery80Ms() throws Exception {
    idle();
    send("{\"type\":\"haptic\",\"kind\":\"lift\"}");
    // A lift produces a long-press pulse.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(web).lastHapticFeedbackPerformed());
    send("{\"type\":\"haptic\",\"kind\":\"drop\"}");
    // A drop sent in the same looper step falls within 80 ms of the lift, so the last pulse is
    // still the long press.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(web).lastHapticFeedbackPerformed());
    for (int i = 0; i < 5; i++) idle();
    send("{\"type\":\"haptic\",\"kind\":\"shake\"}");
    // After five more 20 ms steps, 100 ms have passed. An unknown kind such as shake gives no
    // pulse.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(web).lastHapticFeedbackPerformed());
    send("{\"type\":\"haptic\",\"kind\":\"drop\"}");
    // This drop is past the 80 ms window and gives a clock-tick pulse.
    assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(web).lastHapticFeedbackPerformed());
  }

  @Test public void selectionClearFinishesTheAppPageToolbar() throws Exception {
    // A real WebView takes focus as a View does; Robolectric's WebView provider refuses it.
    ReflectionHelpers.callInstanceMethod(View.class, web, "handleFocusGainInternal",
        ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
    assertTrue(web.hasFocus());
    boolean[] destroyed = {false};
    web.startActionMode(new ActionMode.Callback() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
      @Override public void onDestroyActionMode(ActionMode mode) { destroyed[0] = true; }
    });
    // The action mode stays open until the page sends selection-clear, which must destroy it and
    // reply ok.
    assertFalse(destroyed[0]);
    JSONObject reply = post("{\"type\":\"selection-clear\",\"requestId\":\"c-1\"}");
    assertEquals("selection-clear-result", reply.getString("type"));
    assertTrue(reply.getBoolean("ok"));
    assertTrue(destroyed[0]);
  }

  @Test public void malformedRequestIdsGetNoReply() throws Exception {
    for (String type : new String[] {"device-apps", "selection-clear", "reminder-sync", "share", "website-open"}) {
      // The message carries scope, items and url for every type, and each type gets no reply for
      // the requestId "bad id".
      assertNull(type, post("{\"type\":\"" + type + "\",\"requestId\":\"bad id\",\"scope\":\"s\",\"items\":[],\"url\":\"https://example.com/\"}"));
    }
  }
}
