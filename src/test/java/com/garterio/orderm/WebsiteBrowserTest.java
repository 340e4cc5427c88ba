/*
 * Checks the website layer that covers the app page: opening and reusing it, refusing URLs, which
 * app-page links it takes, closing by back, pinch or error, and which uploads a site may make. The
 * layer is the second child of the test content view and holds its own WebView. Closing removes
 * it, shows and resumes the app WebView, and sends the page an order-m-website-close event with
 * the opener's sourceId.
 */
package com.garterio.orderm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class WebsiteBrowserTest extends AppHarness {
  private JSONObject open(String url, String extra) throws Exception {
    // Every open carries sourceId card-3, which assertClosed expects back. extra is spliced in as
    // more JSON fields.
    return post("{\"type\":\"website-open\",\"requestId\":\"w-1\",\"url\":\"" + url + "\",\"sourceId\":\"card-3\"" + extra + "}");
  }

  private FrameLayout layer() { return activity.testContent().getChildCount() < 2 ? null : (FrameLayout) activity.testContent().getChildAt(1); }

  private WebView page() { return (WebView) layer().getChildAt(0); }

  private void assertClosed() {
    assertNull(layer());
    assertEquals(View.VISIBLE, web.getVisibility());
    assertTrue(shadowOf(web).wasOnResumeCalled());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'order-m-website-close',{detail:{\"sourceId\":\"card-3\"}}"));
  }

  @Test public void openCoversTheAppWithTheSiteAndReusesItsPage() throws Exception {
    JSONObject reply = open("https://example.org/a", "");
    assertEquals("device-result", reply.getString("type"));
    assertTrue(reply.getBoolean("ok"));
    assertEquals("https://example.org/a", page().getUrl());
    // While the site is shown, the app WebView is hidden and paused, and the site's WebView takes
    // no new windows.
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertTrue(shadowOf(web).wasOnPauseCalled());
    assertFalse(page().getSettings().supportMultipleWindows());
    WebView first = page();
    assertTrue(open("https://example.org/b", "").getBoolean("ok"));
    // Opening again loads the new URL into the same WebView rather than adding a layer.
    assertEquals(first, page());
    assertEquals("https://example.org/b", first.getUrl());
  }

  @Test public void refusedUrlsOpenNothing() throws Exception {
    // Refused: plain http, an empty host, single-label and localhost hosts, .local, the app's own
    // asset host, user info, and a URL of about 6000 characters.
    for (String url : new String[] {"http://example.org/", "https:///x", "https://intranet/", "https://localhost/",
        "https://nas.local/", "https://appassets.androidplatform.net/assets/index.html", "https://me@example.org/",
        "https://example.org/" + "x".repeat(6000)}) {
      assertEquals(url, "unsupported-url", open(url, "").getString("reason"));
    }
    assertNull(layer());
  }

  @Test public void appPageLinksOpenHttpsMainFramesOnly() throws Exception {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // true means the app WebView does not load the URL itself. The app's own entry with a fragment
    // loads as usual.
    assertFalse(client.shouldOverrideUrlLoading(web, request(MainActivity.ENTRY + "#x", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/frame", false)));
    // An http main frame and an https subframe are both held back without opening the layer.
    assertNull(layer());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/link", true)));
    assertEquals("https://example.org/link", page().getUrl());
  }

  @Test public void backLeavesVideoThenHistoryThenAnimatesTheClose() throws Exception {
    open("https://example.org/", ",\"sourceBox\":{\"x\":10,\"y\":20,\"width\":100,\"height\":50},\"viewport\":{\"width\":320,\"height\":470}");
    WebChromeClient chrome = shadowOf(page()).getWebChromeClient();
    View video = new View(activity);
    boolean[] hidden = {false, false};
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(layer(), video.getParent());
    chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
    // A second custom view while one is shown is hidden at once, and the first stays.
    assertTrue(hidden[1]);
    assertFalse(hidden[0]);
    shadowOf(page()).setCanGoBack(true);
    activity.onBackPressed();
    // Back first leaves the custom view, then goes back in the site's history, and only starts the
    // close when there is no history.
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    activity.onBackPressed();
    assertEquals(1, shadowOf(page()).getGoBackInvocations());
    shadowOf(page()).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(layer() != null);
    // The close is animated: the layer stays until 20 looper steps of 20 ms have run.
    for (int i = 0; i < 20; i++) idle();
    assertClosed();
  }

  @Test public void reducedMotionClosesAtOnce() throws Exception {
    open("https://example.org/", ",\"reducedMotion\":true,\"sourceBox\":{\"x\":10,\"y\":20,\"width\":100,\"height\":50}");
    // With reducedMotion set, one back closes the layer with no looper time passing.
    activity.onBackPressed();
    assertClosed();
  }

  /**
   * Builds a touch event from x,y pairs, one pointer per pair, with ids counted from 0.
   */
  private static MotionEvent touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test public void pinchInClosesAndDragDoesNot() throws Exception {
    open("https://example.org/", "");
    WebView page = page();
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
    // A one-finger drag of 200 px leaves the layer open.
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));
    idle();
    assertTrue(layer() != null);
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 300));
    // The two fingers start 200√2 ≈ 283 px apart. Moving to 120 and 280 brings them to 160√2 ≈ 226
    // px, 80% of the start, and the layer stays.
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 120, 280, 280));
    idle();
    assertTrue(layer() != null);
    // At 180 and 220 they are 40√2 ≈ 57 px apart, 20% of the start, and the pinch closes the
    // layer.
    page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 180, 220, 220));
    idle();
    assertClosed();
  }

  @Test public void loadErrorsShowTextThatClosesAndRefusedRequestsGet403() throws Exception {
    open("https://example.org/", "");
    WebViewClient client = shadowOf(page()).getWebViewClient();
    // An http subresource gets a 403 response, while an https one from another host returns null,
    // so the WebView loads it.
    assertEquals(403, client.shouldInterceptRequest(page(), request("http://example.org/x.js", false)).getStatusCode());
    assertNull(client.shouldInterceptRequest(page(), request("https://cdn.example.org/x.js", false)));
    boolean[] cancelled = {false};
    client.onReceivedSslError(page(), new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
    assertTrue(cancelled[0]);
    client.onPageStarted(page(), "https://example.org/", null);
    assertEquals(1, layer().getChildCount());
    client.onReceivedError(page(), request("https://example.org/", true), null);
    // A main-frame load error adds a text view on top of the site.
    TextView error = (TextView) layer().getChildAt(layer().getChildCount() - 1);
    assertTrue(error.getText().toString().contains("Website unavailable"));
    error.performClick();
    assertClosed();
  }

  @Test public void foundationEditorUploadsReadableDocuments() throws Exception {
    ResolveInfo documents = new ResolveInfo();
    documents.providerInfo = new ProviderInfo();
    documents.providerInfo.authority = "com.example.documents";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
    open("https://example.org/mein-element", "");
    WebChromeClient chrome = shadowOf(page()).getWebChromeClient();
    // The example.org page gets false from the file chooser, and so does the foundation.example
    // page for video/mp4.
    assertFalse(chrome.onShowFileChooser(page(), files -> {}, chooser(0, "image/png")));
    open("https://foundation.example/mein-element", "");
    assertFalse(chrome.onShowFileChooser(page(), files -> {}, chooser(0, "video/mp4")));
    Uri[][] received = new Uri[2][];
    ValueCallback<Uri[]> earlier = files -> received[0] = files;
    assertTrue(chrome.onShowFileChooser(page(), earlier, chooser(0, "image/*,.txt")));
    IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
    assertTrue(chrome.onShowFileChooser(page(), files -> received[1] = files, chooser(1, "application/pdf")));
    IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, first.intent.getAction());
    assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp", "text/plain"}, first.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertEquals("application/pdf", second.intent.getType());
    // A second chooser while the first is pending still opens its own picker, with multiple
    // selection for mode 1.
    assertTrue(second.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.pdf"));
    clip.addItem(new ClipData.Item(Uri.parse("content://com.example.other/document/1")));
    for (int i = 0; i < 30; i++) clip.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri("com.example.documents", "d" + i)));
    Intent picked = new Intent();
    picked.setClipData(clip);
    activity.onActivityResult(first.requestCode, Activity.RESULT_OK, picked);
    // The first request's result does not reach the second request's callback.
    assertNull(received[1]);
    activity.onActivityResult(second.requestCode, Activity.RESULT_OK, picked);
    // The 32 picked URIs are a file URI, one from com.example.other and 30 documents from the
    // registered provider. 22 of them reach the page, starting with d0.
    assertEquals(22, received[1].length);
    assertEquals(DocumentsContract.buildDocumentUri("com.example.documents", "d0"), received[1][0]);
  }
}
