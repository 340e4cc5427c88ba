/*
 * Checks the jobs MainActivity runs for its own page: sharing and exporting files, picking files,
 * camera and microphone requests, the back key and window insets. Each test acts as the page or
 * the system would, then reads the shadowed activity, content resolver and WebView to see what was
 * started, written or evaluated.
 */
package com.garterio.orderm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class AppPageJobsTest extends AppHarness {
  @Test public void shareWritesTheCleanedFileAndStartsTheChooser() throws Exception {
    File dir = new File(activity.getCacheDir(), "order-m-share");
    File stale = new File(dir, "old.json");
    // A stale file placed in the share folder beforehand must be gone after sharing.
    assertTrue(dir.mkdirs() && stale.createNewFile());
    JSONObject reply = post("{\"type\":\"share\",\"requestId\":\"s-1\",\"base64\":\"aGFsbG8=\",\"name\":\"a b/c.json\",\"mime\":\"application/json\"}");
    assertEquals("share-result", reply.getString("type"));
    assertTrue(reply.getBoolean("ok"));
    assertFalse(stale.exists());
    // The name is cleaned before use, so "a b/c.json" ends the file name as a_b_c.json after a
    // prefix.
    assertTrue(dir.listFiles()[0].getName().endsWith("-a_b_c.json"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.garterio.orderm.files", uri.getAuthority());
    assertEquals("hallo", new String(activity.getContentResolver().openInputStream(uri).readAllBytes()));
    assertFalse(post("{\"type\":\"share\",\"requestId\":\"s-2\",\"base64\":\"A\"}").getBoolean("ok"));
  }

  private static String export(String id) {
    return "{\"type\":\"export\",\"requestId\":\"" + id + "\",\"base64\":\"aGFsbG8=\",\"name\":\"Plan: 1/2.json\",\"mime\":\"application/json\"}";
  }

  private File[] staged() { return activity.getCacheDir().listFiles((dir, name) -> name.startsWith("order-m-export-")); }

  @Test public void exportCopiesTheStagedBytesIntoTheChosenDocument() throws Exception {
    send(export("e-1"));
    IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("application/json", save.intent.getType());
    // Export cleans the title differently from share: the colon and slash become underscores but
    // the space stays, so "Plan: 1/2.json" becomes "Plan_ 1_2.json".
    assertEquals("Plan_ 1_2.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    // A second export while the save dialog is open is refused at once.
    assertFalse(post(export("e-2")).getBoolean("ok"));
    Uri document = Uri.parse("content://com.example.documents/document/9");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    int before = replies.size();
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
    JSONObject reply = await(before);
    assertEquals("e-1", reply.getString("requestId"));
    assertTrue(reply.getBoolean("ok"));
    assertEquals("hallo", written.toString());
    // The staged copy in the cache is removed once it has been written to the document.
    assertEquals(0, staged().length);

    send(export("e-3"));
    assertEquals(1, staged().length);
    // A cancelled save dialog also deletes the staged file and answers with ok false.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertFalse(replies.get(replies.size() - 1).getBoolean("ok"));
    assertEquals(0, staged().length);
  }

  @Test public void pageFilePickingReturnsContentUris() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    Uri[][] received = {null, {}};
    // Mode 1 asks for several files. It becomes an open-document intent with multiple selection
    // and the page's MIME type.
    assertTrue(chrome.onShowFileChooser(web, files -> received[0] = files, chooser(1, "image/*")));
    IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
    // Builds 29 picked URIs, of which the page receives 20.
    for (int i = 2; i < 30; i++) clip.addItem(new ClipData.Item(Uri.parse("content://media/" + i)));
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
    assertEquals(20, received[0].length);

    assertTrue(chrome.onShowFileChooser(web, files -> received[1] = files, chooser(0, "image/png")));
    pick = shadowOf(activity).getNextStartedActivityForResult();
    // A single-file request for image/png opens the picker for every type, without multiple
    // selection.
    assertEquals("*/*", pick.intent.getType());
    assertFalse(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    // received[1] starts as an empty array, so null here proves the callback ran with null after
    // the cancel.
    assertNull(received[1]);
  }

  /** A page's media request; resources that were granted, or null after a deny. */
  private static final class Media extends PermissionRequest {
    final String[] resources;
    /**
     * Starts as an empty array so a test can tell an unanswered request from a deny, which sets
     * null.
     */
    String[] granted = {};

    Media(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(MainActivity.ORIGIN + "/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { granted = null; }
  }

  @Test public void mediaRequestsGrantTheAllowedSubsetOrDeny() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    Media both = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(both);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    Media meanwhile = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(meanwhile);
    assertNull(meanwhile.granted);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    answerPermissions(false);
    // The camera was granted before the prompt was refused, so only video capture is granted.
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);

    Media other = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    chrome.onPermissionRequest(other);
    // A request that also names protected media is denied at once, even though the camera is now
    // held.
    assertNull(other.granted);
    Media audio = new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(audio);
    answerPermissions(false);
    assertNull(audio.granted);
  }

  private void back(String pageAnswer) {
    activity.onBackPressed();
    // Back is first offered to the page as an order-m-back event. The callback then receives
    // pageAnswer as the page's result.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("new CustomEvent('order-m-back',{detail})"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
  }

  @Test public void backAsksThePageThenGoesBackOrFinishes() {
    back("true");
    back("null");
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(true);
    // When the page answers false and there is history, back goes back once. With no history the
    // activity finishes.
    back("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    back("false");
    assertTrue(activity.isFinishing());
  }

  /**
   * Sends insets with a display cutout of 30 left, cutoutTop top and 10 bottom, a keyboard of 10
   * left and 20 bottom, a 48 navigation bar, and one cutout rectangle from x 100 to 220.
   */
  private void applyInsets(int cutoutTop) {
    ViewCompat.dispatchApplyWindowInsets(activity.testContent(), new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, cutoutTop, 0, 10))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(10, 0, 0, 20))
        .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
        .setDisplayCutout(new DisplayCutoutCompat(new Rect(30, cutoutTop, 0, 10), Collections.singletonList(new Rect(100, 0, 220, cutoutTop))))
        .build());
  }

  @Test public void insetsPadForTheKeyboardAndReachThePageAndTheWebsite() throws Exception {
    applyInsets(80);
    // The content view is padded by the keyboard insets, 10 left and 20 bottom.
    assertEquals(10, activity.testContent().getPaddingLeft());
    assertEquals(20, activity.testContent().getPaddingBottom());
    // The expected values match the insets less that padding: 30-10=20, the 80 top, 0 where 10-20
    // would be negative, the cutout rectangle moved 10 left to 90..210, and 48-20=28.
    assertEquals("window.dispatchEvent(new CustomEvent('epoch-native-insets',{detail:[20,80,0,0,[[90,0,210,80]],28]}));",
        shadowOf(web).getLastEvaluatedJavascript());
    post("{\"type\":\"website-open\",\"requestId\":\"w-1\",\"url\":\"https://example.org/\"}");
    FrameLayout layer = (FrameLayout) activity.testContent().getChildAt(1);
    assertEquals(20, layer.getPaddingLeft());
    // The layer takes 20 left and 80 top, the same values the event carries, and picks up the new
    // cutout top of 40 when insets change again.
    assertEquals(80, layer.getPaddingTop());
    applyInsets(40);
    assertEquals(40, layer.getPaddingTop());
  }
}
