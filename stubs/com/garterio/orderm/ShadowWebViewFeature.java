package com.garterio.orderm;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Android System WebView's feature check, which Robolectric lacks: it reports the
 * web message listener that ShadowWebViewCompat provides, and nothing else.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
  }
}
