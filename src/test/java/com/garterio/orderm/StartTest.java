/*
 * Checks start-up: the WebView loads MainActivity.ENTRY, intercepting that URL serves the bytes of
 * src/main/assets/index.html as text/html, and the EpochNative listener is registered for
 * MainActivity.ORIGIN only.
 */
package com.garterio.orderm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

public class StartTest extends AppHarness {
  @Test public void loadsTheAssetPageWithTheBridgeForItsOriginAlone() throws Exception {
    assertEquals(MainActivity.ENTRY, shadowOf(web).getLastLoadedUrl());
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(MainActivity.ENTRY, true));
    assertEquals("text/html", page.getMimeType());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), page.getData().readAllBytes());
    // The registered origin set must hold exactly the app's origin.
    assertEquals(Collections.singleton(MainActivity.ORIGIN), ShadowWebViewCompat.listener(web, "EpochNative").origins);
  }
}
