/*
 * Serves a web page's "device-" messages: listing apps that have a launcher entry, launching one,
 * and fetching a public HTML page. It also serves app icons as PNG responses. handle dispatches on
 * the message type. The app list and page fetch run on the io executor, while launching runs on
 * the caller's thread, and each answer goes back through reply as a JSON "device-result" posted on
 * the UI thread. Launch and icon requests both pass launchable first, and page fetches go through
 * readPublic, which checks each host's addresses before connecting and again on the connected
 * socket.
 */
package com.garterio.orderm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.webkit.WebResourceResponse;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only Android app inventory visible to the page is the set which owns a
 * launcher entry. Launch and icon requests are re-validated against the same
 * launcher query.
 */
final class DeviceBridge {
  /**
   * Supplies the package manager and the UI thread, and starts launch intents.
   */
  private final Activity activity;
  /**
   * Runs the app query and page fetch off the calling thread; their replies still reach the UI
   * thread through reply.
   */
  private final ExecutorService io;

  DeviceBridge(Activity activity, ExecutorService io) {
    this.activity = activity;
    this.io = io;
  }

  /**
   * A new intent on each call matters because launchable calls setPackage on the one it gets, and
   * a shared instance would carry that package filter into the full app query.
   */
  private Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  /**
   * The pattern needs at least two dot-separated segments of letters, digits or underscores, so
   * "com.example" passes while "example", "a..b" or a trailing dot fail without asking the package
   * manager.
   */
  private boolean launchable(String packageName) {
    if (!packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) return false;
    // Only the named package's launcher activities are queried, and one exported, enabled activity
    // is enough.
    for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher().setPackage(packageName), 0)) {
      if (info.activityInfo.exported && info.activityInfo.enabled) return true;
    }
    return false;
  }

  /**
   * A data of null leaves out the "data" key; if building the JSON throws, no reply is posted and
   * the page gets no answer for that requestId.
   */
  private void reply(JavaScriptReplyProxy proxy, String requestId, boolean ok, Object data) {
    try {
      JSONObject reply = new JSONObject().put("type", "device-result").put("requestId", requestId).put("ok", ok);
      if (data != null) reply.put("data", data);
      activity.runOnUiThread(() -> proxy.postMessage(reply.toString()));
    } catch (Exception ignored) {}
  }

  /**
   * Returns false only when the type lacks the "device-" prefix, so other handlers can try it; any
   * device- message counts as handled, even with a bad requestId or an unknown type, both of which
   * get no reply.
   */
  boolean handle(JSONObject message, JavaScriptReplyProxy proxy) {
    String type = message.optString("type"), id = message.optString("requestId");
    if (!type.startsWith("device-")) return false;
    // A requestId must be 1 to 80 letters, digits or hyphens, or the message is dropped without a
    // reply.
    if (!id.matches("[A-Za-z0-9-]{1,80}")) return true;
    if (type.equals("device-apps")) {
      io.execute(() -> {
        try {
          JSONArray apps = new JSONArray();
          Set<String> seen = new HashSet<>();
          for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher(), 0)) {
            String packageName = info.activityInfo.packageName;
            // Skips this app itself, disabled or non-exported activities, and repeated packages:
            // seen.add returns false for a package already listed, so a package with two launcher
            // activities appears once.
            if (!info.activityInfo.exported || !info.activityInfo.enabled || packageName.equals(activity.getPackageName()) || !seen.add(packageName)) continue;
            // Each entry carries the package, its label and an icon URL whose last path segment is
            // the package name.
            apps.put(new JSONObject().put("package", packageName)
              .put("name", info.loadLabel(activity.getPackageManager()).toString())
              .put("icon", "https://appassets.androidplatform.net/device-icons/" + packageName));
            // The list stops at 400 entries, and later launcher entries are not reported.
            if (apps.length() >= 400) break;
          }
          reply(proxy, id, true, apps);
        } catch (Exception ignored) {
          // Any failure in the query or in building the JSON replaces the whole list with
          // "apps-unavailable".
          reply(proxy, id, false, "apps-unavailable");
        }
      });
      return true;
    }
    if (type.equals("device-launch")) {
      String packageName = message.optString("package");
      try {
        // The page-supplied package is checked against the launcher query again; the IOException
        // only routes into the shared "app-unavailable" reply.
        if (!launchable(packageName)) throw new java.io.IOException();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage can still return null, which also ends in "app-unavailable".
        if (intent == null) throw new java.io.IOException();
        activity.startActivity(intent);
        reply(proxy, id, true, null);
      } catch (Exception ignored) { reply(proxy, id, false, "app-unavailable"); }
      return true;
    }
    if (type.equals("device-source")) {
      String url = message.optString("url");
      io.execute(() -> {
        // On success the page text itself is the reply data; any failure in readPublic becomes
        // "source-unavailable".
        try { reply(proxy, id, true, readPublic(url)); }
        catch (Exception ignored) { reply(proxy, id, false, "source-unavailable"); }
      });
    }
    // Reached by device-source after its fetch is queued, and by any unrecognised device- type,
    // which gets no reply.
    return true;
  }

  /**
   * Draws the package's icon into a 96 by 96 ARGB bitmap and returns it as a PNG; a package that
   * fails launchable, or whose icon cannot be loaded or drawn, gets an empty 404 text response.
   */
  WebResourceResponse icon(String packageName) {
    try {
      if (!launchable(packageName)) throw new java.io.IOException();
      Drawable icon = activity.getPackageManager().getApplicationIcon(packageName);
      Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
      icon.setBounds(0, 0, 96, 96);
      icon.draw(new Canvas(bitmap));
      java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
      // The bitmap can be recycled here because its bytes are already copied into output.
      bitmap.recycle();
      return new WebResourceResponse("image/png", null, new ByteArrayInputStream(output.toByteArray()));
    } catch (Exception ignored) {
      return new WebResourceResponse("text/plain", "utf-8", 404, "Unavailable",
        java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
  }

  /** Whether the address is private or special. */
  private static boolean special(InetAddress address) {
    // The 0xfe mask rejects a first byte of 0xfc or 0xfd.
    return address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() ||
      address.isSiteLocalAddress() || address.isMulticastAddress() ||
      (address.getAddress()[0] & 0xfe) == 0xfc;
  }

  /** Layers TLS only over a socket whose connected address is not special. */
  private static final SSLSocketFactory PUBLIC_SOCKETS = new SSLSocketFactory() {
    // The other createSocket overloads open a plain socket and pass it here, so the address
    // actually reached is checked before the TLS handshake; a special address closes the socket
    // and fails the connection.
    @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws java.io.IOException {
      if (special(socket.getInetAddress())) { socket.close(); throw new java.io.IOException(); }
      return HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
    }
    @Override public Socket createSocket(String host, int port) throws java.io.IOException {
      return createSocket(new Socket(host, port), host, port, true);
    }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws java.io.IOException {
      return createSocket(new Socket(host, port, local, localPort), host, port, true);
    }
    @Override public Socket createSocket(InetAddress host, int port) throws java.io.IOException {
      return createSocket(new Socket(host, port), host.getHostName(), port, true);
    }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws java.io.IOException {
      return createSocket(new Socket(host, port, local, localPort), host.getHostName(), port, true);
    }
    @Override public String[] getDefaultCipherSuites() { return HttpsURLConnection.getDefaultSSLSocketFactory().getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites(); }
  };

  /**
   * Fetches an HTML page over https and returns its body decoded as UTF-8. Each pass checks the
   * current URL and its addresses, connects, and then returns the body, follows a 3xx Location or
   * throws. Four passes allow the first request plus three redirects, so a fourth redirect reaches
   * the final IOException.
   */
  private String readPublic(String source) throws Exception {
    // URLs longer than 3000 characters are refused before parsing.
    if (source.length() > 3000) throw new java.io.IOException();
    URL url = new URL(source);
    for (int redirect = 0; redirect < 4; redirect++) {
      // Checked on every hop: https only, no user info, port absent or 443, a host containing a
      // dot and not ending in ".local"; a redirect to http, for example, fails here.
      if (!url.getProtocol().equals("https") || url.getUserInfo() != null ||
          (url.getPort() != -1 && url.getPort() != 443) || !url.getHost().contains(".") ||
          url.getHost().endsWith(".local")) throw new java.io.IOException();
      // Every resolved address is checked, and one private or special address rejects the host.
      for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
        if (special(address)) throw new java.io.IOException();
      }
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      try {
        // The connection makes its own DNS lookup, so the address it reached is checked again.
        connection.setSSLSocketFactory(PUBLIC_SOCKETS);
        // Redirects are followed by the loop instead, so each new URL passes the same checks.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("Accept", "text/html");
        connection.setRequestProperty("User-Agent", "OrderM/3.0 WebsitePreview");
        // This call sends the request, bounded by the 6-second connect and read timeouts.
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new java.io.IOException();
          url = new URL(url, location);
          continue;
        }
        // Only a 200 whose Content-Type contains "text/html" in any case is read; a "text/html;
        // charset=..." type passes, but the body is still decoded as UTF-8.
        if (status != 200 || connection.getContentType() == null ||
            !connection.getContentType().toLowerCase(Locale.ROOT).contains("text/html")) {
          throw new java.io.IOException();
        }
        try (InputStream input = connection.getInputStream();
             java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) != -1) {
            // Fails once the body would exceed 1,000,000 bytes; a body of exactly that size is
            // kept.
            if (output.size() + read > 1_000_000) throw new java.io.IOException();
            output.write(buffer, 0, read);
          }
          return output.toString("UTF-8");
        }
      } finally { connection.disconnect(); }
    }
    // Reached only when the fourth response is still a redirect.
    throw new java.io.IOException();
  }
}
