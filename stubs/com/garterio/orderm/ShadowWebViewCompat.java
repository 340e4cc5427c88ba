package com.garterio.orderm;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Android System WebView's message channel, which Robolectric lacks. It keeps each
 * listener with its allowed origins, and postMessage does what the page's object of that name does:
 * the message reaches the listener only from a main frame whose origin is allowed.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<WebView, Map<String, Listener>> listeners = new HashMap<>();

  /** A registered listener and the origins it was registered for. */
  static final class Listener {
    final Set<String> origins;
    final WebViewCompat.WebMessageListener listener;

    Listener(Set<String> origins, WebViewCompat.WebMessageListener listener) {
      this.origins = origins;
      this.listener = listener;
    }
  }

  @Implementation
  public static void addWebMessageListener(WebView webView, String name, Set<String> allowedOriginRules,
      WebViewCompat.WebMessageListener listener) {
    listeners.computeIfAbsent(webView, view -> new HashMap<>()).put(name, new Listener(allowedOriginRules, listener));
  }

  @Resetter
  public static void reset() { listeners.clear(); }

  static Listener listener(WebView webView, String name) {
    Map<String, Listener> named = listeners.get(webView);
    return named == null ? null : named.get(name);
  }

  /** Posts as the page at the WebView's current URL would; returns false where the object is absent. */
  static boolean postMessage(WebView webView, String name, String json, JavaScriptReplyProxy reply) {
    Listener registered = listener(webView, name);
    if (registered == null || webView.getUrl() == null) return false;
    Uri page = Uri.parse(webView.getUrl());
    String origin = page.getScheme() + "://" + page.getAuthority();
    if (!registered.origins.contains("*") && !registered.origins.contains(origin)) return false;
    registered.listener.onPostMessage(webView, new WebMessageCompat(json), Uri.parse(origin), true, reply);
    return true;
  }
}
