/*
 * Robolectric base for the app's tests. Before each test it launches MainActivity from a launcher
 * intent, takes its WebView through the test hook and marks the page as loaded. Page messages then
 * go to the EpochNative listener with a reply proxy that parses every reply as JSON into one
 * shared list. post and await find new replies by counting that list, so a test must note its size
 * before any step that may answer late. The other helpers answer permission prompts and build
 * file-chooser and request objects for the WebView callbacks.
 */
package com.garterio.orderm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launches MainActivity as the launcher does and posts page messages through EpochNative. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  final List<JSONObject> replies = new ArrayList<>();
  /**
   * A reply that is not valid JSON fails the test at once, with the raw text as the message.
   */
  final JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
    @Override public void postMessage(String message) {
      try { replies.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(message, e); }
    }
  };

  @Before public void launch() { launch(Intent.makeMainActivity(new android.content.ComponentName("com.garterio.orderm", MainActivity.class.getName()))); }

  void launch(Intent intent) {
    // setup() drives the activity through create, start and resume before the WebView is read.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = activity.testWebView();
    // The shadow WebView loads nothing, so the client's page-finished callback is called by hand
    // with the URL the activity loaded.
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
  }

  /** Posts as the page does and returns the reply that arrives, or null when none comes. */
  JSONObject post(String json) throws Exception {
    int before = replies.size();
    send(json);
    return await(before);
  }

  /** Returns the reply that arrives after the first {@code before}, or null when none comes. */
  JSONObject await(int before) throws Exception {
    // Polls up to 40 rounds. Each round runs 20 ms of main-looper time and, while nothing has
    // arrived, sleeps 10 ms of real time for work on other threads, so the wait gives up after
    // about 400 ms. When several replies arrive it returns the last one.
    for (int i = 0; i < 40 && replies.size() == before; i++) {
      idle();
      if (replies.size() == before) Thread.sleep(10);
    }
    return replies.size() == before ? null : replies.get(replies.size() - 1);
  }

  void send(String json) {
    if (!ShadowWebViewCompat.postMessage(web, "EpochNative", json, reply)) throw new AssertionError("not delivered");
  }

  /** Answers the last permission prompt the way Android does, granting or refusing all it asked. */
  void answerPermissions(boolean granted) {
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Only a grant changes the shadow's permission state, so a refusal leaves earlier grants in
    // place.
    if (granted) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // Routes the answer through the activity's own permission-result path, so its
    // onRequestPermissionsResult runs as it would on a device.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

  static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
