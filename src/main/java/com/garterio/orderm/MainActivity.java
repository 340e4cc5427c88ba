/*
 * Runs a single full-screen WebView that loads a bundled page served from APK assets under the
 * fixed https ORIGIN, and acts as the native end of a JSON message channel with that page.
 * Messages posted to "EpochNative" from the main frame at that origin go through a fixed chain:
 * selection clearing, websites, devices, reminders, haptics, share and export, each answering
 * through its JavaScriptReplyProxy. System picker results arrive in onActivityResult, which
 * completes file-chooser callbacks and copies a pending export temp file to the chosen document on
 * a single-thread executor before replying on the UI thread. Inset geometry and reminder targets
 * are held in fields until pageReady is set by the first finished load. Back presses try websites
 * first, then the page through a script that reports whether it handled the event, then WebView
 * history, then finishing.
 */
package com.garterio.orderm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ORIGIN is the WebViewAssetLoader default domain, and every origin comparison in this class
     * is made against it. ENTRY is the first page loaded, and it is the only path that receives
     * inset events and scripted back handling.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String ENTRY = ORIGIN + "/assets/index.html";
    /**
     * Used as the background of both the container and the WebView, so the same colour shows
     * before the page paints.
     */
    static final int LAUNCH_PAPER = 0xFFF6F2E8;
    /**
     * PICK and SAVE are matched in onActivityResult. MEDIA_PERMISSION is matched in
     * onRequestPermissionsResult.
     */
    private static final int PICK = 41, SAVE = 42, MEDIA_PERMISSION = 73;
    /**
     * 75 * 1024 * 1024 = 78,643,200 bytes, the cap on decoded export and share payloads.
     */
    private static final int MAX_BYTES = 75 * 1024 * 1024;
    /**
     * chooser holds at most one open file-chooser callback. exportReply, together with requestId
     * and pendingFile, describes the single in-flight export, and finishExport clears all three
     * together.
     */
    private FrameLayout content; private WebView web; private ValueCallback<Uri[]> chooser; private JavaScriptReplyProxy exportReply;
    private DeviceBridge devices; private ReminderBridge reminders; private String requestId; private File pendingFile;
    /**
     * lastHaptic is the uptime of the last accepted haptic. io is one thread, so export copies run
     * one at a time and off the UI thread.
     */
    private long lastHaptic; private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * appSelectionMode is the text-selection toolbar last started over the origin page.
     * selectionClearUntil is an uptime deadline during which any newly started toolbar is finished
     * again.
     */
    private boolean selectionDestroyed; private ActionMode appSelectionMode; private long selectionClearUntil;
    /**
     * Layout is [left, top, right, bottom, cutout rects, nav bottom], all zero until the first
     * inset pass replaces it.
     */
    private String viewportGeometry = "[0,0,0,0,[],0]";
    /**
     * pageReady becomes true at the first onPageFinished and is never reset. The reminder fields
     * hold a target until the page can take it, and mediaPermission is the one outstanding web
     * media request.
     */
    private boolean pageReady; private String reminderScope, reminderNode; private PermissionRequest mediaPermission;
    /**
     * pendingAppBack is an identity token for the one back script in flight. The script returns
     * null away from the entry page; otherwise it dispatches order-m-back with a detail object
     * that listeners may mark handled, and it returns true only when they set handled to exactly
     * true.
     */
    private Object pendingAppBack; private static final String APP_BACK_SCRIPT = "(()=>{if(location.origin!=='https://appassets.androidplatform.net'||location.pathname!=='/assets/index.html')return null;const detail={handled:false};window.dispatchEvent(new CustomEvent('order-m-back',{detail}));return detail.handled===true;})()";
    private WebsiteBrowser websites;

    /**
     * Inlines the stored JSON array as the event detail. It does nothing before the first load
     * finishes or when the WebView is showing another path, and layoutInsets keeps the latest
     * value so onPageFinished can resend it.
     */
    private void sendViewportGeometry() {
        if (!pageReady || web == null || web.getUrl() == null) return;
        Uri u = Uri.parse(web.getUrl());
        if (trusted(u) && "/assets/index.html".equals(u.getPath())) {
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('epoch-native-insets',{detail:" + viewportGeometry + "}));", null);
        }
    }

    /**
     * Pads the container by the IME inset only, then reports the cutout and navigation insets to
     * the page net of that padding so nothing is counted twice. Example: cutout.bottom 80 and
     * ime.bottom 300 give b = max(0, -220) = 0.
     */
    private WindowInsetsCompat layoutInsets(View v, WindowInsetsCompat insets) {
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime()), cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        v.setPadding(ime.left, 0, ime.right, ime.bottom);
        int l = Math.max(0, cutout.left - ime.left), r = Math.max(0, cutout.right - ime.right), b = Math.max(0, cutout.bottom - ime.bottom);
        Insets nav = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
        Insets gesture = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.mandatorySystemGestures());
        int systemBottom = Math.max(nav.bottom, gesture.bottom);
        // Bottom fallback when there is no bottom navigation or gesture inset and no side
        // navigation bar: 24 dp, so at density 2.75 this becomes round(66.0) = 66 px.
        if (systemBottom == 0 && nav.left == 0 && nav.right == 0) systemBottom = Math.round(24f * v.getResources().getDisplayMetrics().density);
        int navB = Math.max(0, systemBottom - ime.bottom);
        JSONArray rects = new JSONArray();
        DisplayCutoutCompat raw = insets.getDisplayCutout();
        // Cutout rectangles are moved left by ime.left because the container is padded by that
        // amount; top and bottom are unchanged since no top padding is applied.
        if (raw != null) for (Rect rect : raw.getBoundingRects()) rects.put(new JSONArray().put(rect.left - ime.left).put(rect.top).put(rect.right - ime.left).put(rect.bottom));
        viewportGeometry = new JSONArray().put(l).put(cutout.top).put(r).put(b).put(rects).put(navB).toString();
        sendViewportGeometry();
        // The same cutout numbers go to websites, which shares the container.
        if (websites != null) websites.setCutoutInsets(l, cutout.top, r, b);
        // Cutout and IME insets are consumed here, so child views do not apply them a second time
        // on top of the padding and the page's own offsets.
        return new WindowInsetsCompat.Builder(insets).setDisplayCutout(null)
            .setInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime(), Insets.NONE).build();
    }
    private boolean trusted(Uri u) { return "https".equals(u.getScheme()) && ORIGIN.equals("https://" + u.getHost()) && u.getPort() == -1; }
    /**
     * Returns the current URL only when the view is the live, shown WebView at the entry page with
     * no user info. The encoded path is compared, so a percent-encoded spelling of the path does
     * not match.
     */
    private String appBackUrl(WebView view) {
        if (view == null || view != web || view.getVisibility() != View.VISIBLE || !view.isShown()) return null;
        String raw = view.getUrl(); if (raw == null) return null;
        Uri u = Uri.parse(raw);
        return trusted(u) && u.getUserInfo() == null && "/assets/index.html".equals(u.getEncodedPath()) ? raw : null;
    }
    /**
     * Order: websites gets the first chance, then the page script, then fallbackBack. Off the
     * entry page the script is skipped entirely.
     */
    private void handleBack() {
        if (isFinishing() || isDestroyed()) return;
        if (websites != null && websites.back()) { pendingAppBack = null; return; }
        final WebView view = web; String expected = appBackUrl(view);
        if (expected == null) { fallbackBack(view); return; }
        // While a script is in flight, further presses are ignored until its callback or a page
        // start releases the token.
        if (pendingAppBack != null) return; final Object token = new Object(); pendingAppBack = token;
        try {
            // raw is the script's JSON result. Only "false" falls through to history or finish;
            // "true" means the page handled it, and "null" means the page had left the entry path.
            // The URL is checked again so a navigation during the script does not trigger back on
            // a different page.
            view.evaluateJavascript(APP_BACK_SCRIPT, raw -> {
                if (pendingAppBack != token) return;
                pendingAppBack = null;
                if (isFinishing() || isDestroyed()) return;
                if (!"false".equals(raw)) return;
                if (expected.equals(appBackUrl(view))) fallbackBack(view);
            });
        } catch (IllegalStateException ignored) { pendingAppBack = null; }
    }

    /**
     * Steps back in WebView history if possible. Otherwise, on API 33 and later, the activity
     * finishes directly; earlier versions use the default back behaviour.
     */
    private void fallbackBack(WebView view) {
        if (view != null && view.canGoBack()) view.goBack();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) finish();
        else super.onBackPressed();
    }

    /**
     * Becomes false once onDestroy ran or the WebView is hidden. A null URL becomes "", which
     * fails the origin check.
     */
    private boolean privilegedSelectionVisible() {
        if (selectionDestroyed || web == null || web.getVisibility() != View.VISIBLE || !web.isShown()) return false;
        String url = web.getUrl() == null ? "" : web.getUrl();
        return trusted(Uri.parse(url));
    }
    /**
     * Records only toolbars started while the focused WebView shows the origin page. Inside the
     * clear window the finish is posted rather than done inline, and it still runs only if this
     * mode is still the recorded one.
     */
    @Override public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        if (mode != null && privilegedSelectionVisible() && web.hasFocus()) {
            appSelectionMode = mode;
            // Only finish the toolbar when it appears inside the 750ms clear-request window.
            if (SystemClock.uptimeMillis() < selectionClearUntil) web.post(() -> {
                if (appSelectionMode == mode && privilegedSelectionVisible()) finishAppSelectionMode();
            });
        }
    }
    /**
     * Forgets the mode only when it is the recorded one, so finishing an older toolbar does not
     * drop a newer one.
     */
    @Override public void onActionModeFinished(ActionMode mode) {
        if (appSelectionMode == mode) appSelectionMode = null;
        super.onActionModeFinished(mode);
    }
    /**
     * The field is cleared before finish() so onActionModeFinished sees nothing left to compare.
     * Having no mode counts as cleared; a finish that throws reports false.
     */
    private boolean finishAppSelectionMode() {
        ActionMode mode = appSelectionMode; appSelectionMode = null;
        if (mode == null) return true;
        try { mode.finish(); return true; } catch (RuntimeException ignored) { return false; }
    }
    /**
     * Reply failures are swallowed; the page simply gets no result for that requestId.
     */
    private void selectionReply(JavaScriptReplyProxy reply, String requestId, boolean cleared) {
        try { reply.postMessage(new JSONObject().put("type", "selection-clear-result").put("requestId", requestId).put("ok", cleared).toString()); }
        catch (Exception ignored) {}
    }
    /**
     * A requestId outside 1–80 letters, digits and dashes gets no reply at all. Otherwise the
     * reply is false if the view was replaced or the page is not visible, or true only when both
     * the immediate finish and the next-frame finish succeed.
     */
    private void clearAppSelection(WebView view, JSONObject msg, JavaScriptReplyProxy reply) {
        String requestId = msg.optString("requestId");
        if (!requestId.matches("[A-Za-z0-9-]{1,80}")) return;
        view.post(() -> {
            if (view != web || !privilegedSelectionVisible()) { selectionReply(reply, requestId, false); return; }
            // Example: at uptime 10,000 ms any toolbar the WebView starts before 10,750 ms is
            // finished by onActionModeStarted.
            selectionClearUntil = SystemClock.uptimeMillis() + 750;
            boolean started = finishAppSelectionMode();
            // Re-check on the next animation frame after finishing the toolbar.
            view.postOnAnimation(() -> {
                // A toolbar started between the first finish and this frame is finished here; a
                // failed first finish forces the result to false.
                boolean cleared = started;
                if (cleared && view == web && privilegedSelectionVisible()) {
                    cleared = finishAppSelectionMode();
                } else cleared = false;
                selectionReply(reply, requestId, cleared);
            });
        });
    }

    /**
     * Order matters: window flags come before content, websites is created after the WebView is
     * added to the container it shares, the insets listener is set after websites exists because
     * layoutInsets forwards to it, and the message listener is added before loadUrl so the first
     * page can post to it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Content may extend into cutouts on every edge from API 30; on API 28–29 only into
            // short-edge cutouts.
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        content = new FrameLayout(this); content.setBackgroundColor(LAUNCH_PAPER);
        web = new WebView(this); web.setBackgroundColor(LAUNCH_PAPER);
        content.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(content);
        immersive(); reminders = new ReminderBridge(this); devices = new DeviceBridge(this, io);
        websites = new WebsiteBrowser(this, content, web);
        // A failure here is ignored so startup continues without restored reminders.
        try { ReminderScheduler.restore(this); } catch (Exception ignored) {}
        ViewCompat.setOnApplyWindowInsetsListener(content, this::layoutInsets); ViewCompat.requestApplyInsets(content);
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        // JavaScript and DOM storage are on for the page. File URLs and cross-origin file access
        // are off, content URIs stay readable, mixed content is refused, and only one window is
        // allowed.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true); s.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Maps /assets/ under ORIGIN to the APK assets folder, so ENTRY resolves to
        // assets/index.html.
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new page start drops the pending back token, so a late script result for the
                // old page is ignored by the token check.
                if (view == web) pendingAppBack = null;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Resends the latest geometry and any reminder that arrived before the page could
                // receive it.
                pageReady = true; sendViewportGeometry(); deliverReminder();
            }
            // Under ORIGIN, /device-icons/ paths go to devices.icon and other paths to the asset
            // loader. Anything unmatched falls through: https subresources get null and load from
            // the network, while every other request gets an empty 403, for example an http image
            // or an origin path the loader does not serve.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                if (trusted(r.getUrl())) {
                    if (r.getUrl().getPath() != null && r.getUrl().getPath().startsWith("/device-icons/"))
                        return devices.icon(r.getUrl().getLastPathSegment());
                    WebResourceResponse response = loader.shouldInterceptRequest(r.getUrl());
                    if (response != null) return response;
                }
                // HTTPS subresources load normally; everything else is blocked.
                if ("https".equals(r.getUrl().getScheme()) && !r.isForMainFrame()) return null;
                return new WebResourceResponse("text/plain", "utf-8", 403, "Unavailable",
                    java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                // Only /assets/ pages under ORIGIN navigate in place. Every other navigation is
                // cancelled here, and only main-frame ones are passed to external, which opens
                // https links through websites and ignores other schemes.
                if (trusted(r.getUrl()) && r.getUrl().getPath() != null && r.getUrl().getPath().startsWith("/assets/")) return false;
                if (r.isForMainFrame()) external(r.getUrl()); return true;
            }
            // Every certificate error cancels the load; there is no proceed path.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // web is nulled so the null checks elsewhere skip the dead view, and recreate
                // builds a fresh activity and WebView. Returning true reports the crash as handled
                // so the process keeps running.
                view.destroy(); web = null; recreate(); return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only a page at ORIGIN may open the picker. An earlier callback is answered with
                // null before being replaced, so at most one stays open.
                if (!trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) return false;
                if (chooser != null) chooser.onReceiveValue(null); chooser = callback;
                String[] accept = params.getAcceptTypes(); String type = accept != null && accept.length == 1
                    ? ("image/*".equals(accept[0]) ? "image/*" : "*/*") : "*/*";
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // If no activity can handle the intent, the page gets null and the handler still
                // returns true.
                try { startActivityForResult(i, PICK); } catch (Exception e) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // The whole request is denied if one is already pending, the request origin or
                // current page fails the origin check, any resource is not video or audio capture,
                // or nothing is requested. Only Android permissions not yet held are prompted for;
                // if all are held, it is answered at once.
                runOnUiThread(() -> {
                    if (mediaPermission != null || web == null || !trusted(request.getOrigin())
                        || !trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) { request.deny(); return; }
                    ArrayList<String> needed = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                            : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
                        if (permission == null) { request.deny(); return; }
                        needed.add(permission);
                    }
                    if (needed.isEmpty()) { request.deny(); return; }
                    mediaPermission = request;
                    ArrayList<String> prompt = new ArrayList<>();
                    for (String p : needed) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) prompt.add(p);
                    if (prompt.isEmpty()) finishMediaPermission();
                    else requestPermissions(prompt.toArray(new String[0]), MEDIA_PERMISSION);
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the stored request is forgotten, so a cancel for any other request leaves a
                // pending one in place.
                if (mediaPermission == request) mediaPermission = null;
            }
            // Geolocation is refused every time, and the refusal is not remembered.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Three gates apply: the listener's origin rule, main frame only, and the origin check
            // on source. type is kept so the catch block knows whether an export failed.
            WebViewCompat.addWebMessageListener(web, "EpochNative", java.util.Collections.singleton(ORIGIN), (view, message, source, mainFrame, reply) -> {
                if (!mainFrame || !trusted(source)) return;
                String type = "";
                try {
                    JSONObject msg = new JSONObject(message.getData()); type = msg.optString("type");
                    if ("selection-clear".equals(msg.optString("type"))) { clearAppSelection(view, msg, reply); return; }
                    if (websites.handle(msg, reply)) {
                        // When a websites message leaves the WebView hidden, any in-flight back
                        // token is dropped so later back presses are not blocked by a stale
                        // script.
                        if (view.getVisibility() != View.VISIBLE) pendingAppBack = null;
                        return;
                    }
                    if (devices.handle(msg, reply)) return;
                    if (msg.optString("type").startsWith("reminder-")) { reminders.handle(msg, reply); return; }
                    if ("haptic".equals(msg.optString("type"))) {
                        long now = SystemClock.uptimeMillis(); String kind = msg.optString("kind");
                        // Only "lift" and "drop" count, and they need more than 80 ms between
                        // accepted events. Example: accepted at 1,000, then 1,050 (gap 50) is
                        // ignored and 1,090 (gap 90) is accepted.
                        if (now - lastHaptic > 80 && ("lift".equals(kind) || "drop".equals(kind))) { lastHaptic = now;
                            view.performHapticFeedback("lift".equals(kind) ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.CLOCK_TICK); }
                        return;
                    }
                    if ("share".equals(msg.optString("type"))) { share(msg, reply); return; }
                    if (!"export".equals(msg.optString("type"))) return;
                    String id = msg.optString("requestId");
                    // Only one export at a time. A bad id or a second request gets an immediate
                    // false reply and leaves the running export untouched.
                    if (!id.matches("[A-Za-z0-9-]{1,80}") || pendingFile != null) { respond(reply, id, false); return; }
                    // The reply target is stored before decoding, so any later failure can answer
                    // through finishExport in the catch block.
                    requestId = id; exportReply = reply; String b64 = msg.optString("base64");
                    // The encoded length is capped before decoding and the decoded size after.
                    // Malformed base64 throws, which reaches the same failure path.
                    if (b64.length() > 105381888) throw new IOException("limit");
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    if (bytes.length > MAX_BYTES) throw new IOException("limit");
                    // The temp file lives in the cache dir until finishExport deletes it after the
                    // save result.
                    pendingFile = File.createTempFile("order-m-export-", ".tmp", getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(pendingFile)) { out.write(bytes); }
                    String mime = msg.optString("mime", "application/octet-stream");
                    // Example: "text/plain" passes, while "text/plain; charset=utf-8" fails on the
                    // space, ';' and '=' and becomes application/octet-stream.
                    if (!mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) mime = "application/octet-stream";
                    // Backslash, slash, colon and control characters become '_', so "a/b:c" is
                    // suggested as "a_b_c"; names are cut to 150 characters.
                    String name = msg.optString("name", "Order-M.adl.json").replaceAll("[\\\\/:\\p{Cntrl}]", "_");
                    if (name.length() > 150) name = name.substring(0, 150);
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime).putExtra(Intent.EXTRA_TITLE, name), SAVE);
                } catch (Exception e) {
                    // Only a failing export ends the export; other messages leave a pending one.
                    if (!"export".equals(type)) return;
                    finishExport(false); Toast.makeText(this, "Order M: Export fehlgeschlagen / Export failed", Toast.LENGTH_LONG).show(); }
            });
        } else Toast.makeText(this, "Bitte Android System WebView aktualisieren / Update Android System WebView", Toast.LENGTH_LONG).show();
        // The launch intent is read before loading, and its reminder is sent once the page
        // finishes. From API 33 back gestures reach handleBack through the dispatcher.
        rememberReminder(getIntent()); web.loadUrl(ENTRY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }
    /**
     * Both extras must be present and at most 150 characters each. They are removed from the
     * intent either way, so a later read of the same intent, as after recreate, finds nothing.
     */
    private void rememberReminder(Intent intent) {
        if (intent == null) return;
        String scope = intent.getStringExtra("reminderScope"), node = intent.getStringExtra("reminderNode");
        if (scope != null && node != null && scope.length() <= 150 && node.length() <= 150) {
            reminderScope = scope; reminderNode = node;
        }
        intent.removeExtra("reminderScope"); intent.removeExtra("reminderNode");
    }
    /**
     * The payload is built with JSONObject, so both strings arrive escaped when inlined as a
     * script literal. The fields are cleared only after the call returns without throwing;
     * otherwise they are kept for the next attempt.
     */
    private void deliverReminder() {
        if (!pageReady || web == null || reminderScope == null) return;
        try {
            String payload = new JSONObject().put("scope", reminderScope).put("node", reminderNode).toString();
            web.evaluateJavascript("window.__ORDER_M_REMINDER_OPEN__=" + payload
                + ";window.dispatchEvent(new CustomEvent('order-m-reminder-open',{detail:window.__ORDER_M_REMINDER_OPEN__}));", null);
            reminderScope = null; reminderNode = null;
        } catch (Exception ignored) {}
    }
    /**
     * setIntent keeps getIntent current; delivery happens at once if the page is ready, otherwise
     * at the next onPageFinished.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); rememberReminder(intent); deliverReminder(); }
    private void external(Uri u) {
        // Non-https links are dropped. A successful open clears the back token because websites
        // now takes back presses first.
        if (websites != null && "https".equals(u.getScheme()) && websites.open(u, new JSONObject()))
            pendingAppBack = null;
    }
    /**
     * Replies ok=true once the chooser starts, not when a target receives the file. An invalid id
     * returns from inside the try, so no reply is sent at all.
     */
    private void share(JSONObject msg, JavaScriptReplyProxy reply) {
        String id = msg.optString("requestId"); boolean ok = false;
        try {
            if (!id.matches("[A-Za-z0-9-]{1,80}")) return;
            String b64 = msg.optString("base64"); if (b64.length() > 105381888) throw new IOException("limit");
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            if (bytes.length > MAX_BYTES) throw new IOException("limit");
            File dir = new File(getCacheDir(), "order-m-share"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
            // Earlier shared files are deleted first, so the folder holds only the latest one.
            File[] stale = dir.listFiles(); if (stale != null) for (File old : stale) old.delete();
            // Stricter than the export name: anything but letters, digits, '.', '_' and '-'
            // becomes '_'. Example: "Bericht März.json" becomes "Bericht_M_rz.json"; an empty
            // result or one over 150 characters falls back to the default.
            String name = msg.optString("name", "Order-M.adl.json").replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty() || name.length() > 150) name = "Order-M.adl.json";
            // A random UUID prefix keeps names unique even when the same name is shared twice.
            File out = new File(dir, java.util.UUID.randomUUID() + "-" + name);
            try (FileOutputStream stream = new FileOutputStream(out)) { stream.write(bytes); }
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this, "com.garterio.orderm.files", out);
            String mime = msg.optString("mime", "application/json");
            if (!mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) mime = "application/octet-stream";
            Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData so the read grant travels through the chooser to the
            // selected target.
            send.setClipData(android.content.ClipData.newRawUri("Order M", uri));
            startActivity(Intent.createChooser(send, "Order M")); ok = true;
        } catch (Exception ignored) {}
        try { reply.postMessage(new JSONObject().put("type", "share-result").put("requestId", id).put("ok", ok).toString()); }
        catch (Exception ignored) {}
    }
    private void respond(JavaScriptReplyProxy reply, String id, boolean ok) {
        try { reply.postMessage(new JSONObject().put("type", "export-result").put("requestId", id).put("ok", ok).toString()); }
        catch (Exception ignored) {}
    }
    /**
     * Replies at most once, because the reply target is cleared after use. It runs on cancel, on
     * failure, after the copy and in onDestroy, and it deletes the temp file each time.
     */
    private void finishExport(boolean ok) { if (exportReply != null) respond(exportReply, requestId, ok); exportReply = null; requestId = null; if (pendingFile != null) pendingFile.delete(); pendingFile = null; }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Every result is offered to websites before this class checks its own codes.
        if (websites != null) websites.uploadResult(request, result, data);
        if (request == PICK && chooser != null) {
            ArrayList<Uri> picked = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                // Multi-select is capped at 20 items, so picking 25 files delivers the first 20.
                // Non-content URIs are then dropped, and an empty list is reported as null.
                if (data.getClipData() != null) { for (int i = 0; i < Math.min(20, data.getClipData().getItemCount()); i++) picked.add(data.getClipData().getItemAt(i).getUri()); }
                else if (data.getData() != null) picked.add(data.getData());
            }
            picked.removeIf(u -> !"content".equals(u.getScheme())); chooser.onReceiveValue(picked.isEmpty() ? null : picked.toArray(new Uri[0])); chooser = null;
        }
        if (request == SAVE) {
            // Cancel, a missing or non-content URI, or no pending file all end the export as
            // failed.
            if (result != RESULT_OK || data == null || data.getData() == null || !"content".equals(data.getData().getScheme()) || pendingFile == null) { finishExport(false); return; }
            // The copy runs on the io thread in 64 KiB chunks. pendingFile stays set until
            // finishExport runs back on the UI thread, so new exports are refused while the copy
            // runs.
            Uri out = data.getData(); File source = pendingFile; io.execute(() -> {
                boolean ok = false; try (InputStream in = new FileInputStream(source); OutputStream o = getContentResolver().openOutputStream(out)) {
                    if (o == null) throw new IOException(); byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) o.write(buffer, 0, read); ok = true;
                } catch (IOException ignored) {}
                final boolean done = ok; runOnUiThread(() -> finishExport(done));
            });
        }
    }
    /**
     * The request is taken and cleared first, then only the resources whose Android permission is
     * now held are granted. Example: camera and microphone requested with only CAMERA allowed
     * grants video capture alone; nothing allowed denies it.
     */
    private void finishMediaPermission() {
        PermissionRequest request = mediaPermission; mediaPermission = null;
        if (request == null) return;
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            // Any resource other than video maps to RECORD_AUDIO, since a request reaches here
            // only after every resource was checked to be video or audio capture.
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
        }
        if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == MEDIA_PERMISSION) finishMediaPermission();
        // Codes are compared independently; a reminder permission result is passed back to the
        // reminder bridge.
        if (code == ReminderBridge.PERMISSION && reminders != null) reminders.permissionResult();
    }

    /**
     * websites is paused before the WebView, and both before the superclass.
     */
    @Override protected void onPause() { if (websites != null) websites.pause(); if (web != null) web.onPause(); super.onPause(); }
    /**
     * Bars are hidden and can be shown briefly by a swipe. This is reapplied on focus and resume
     * because the system may show the bars again.
     */
    private void immersive() {
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insets.hide(WindowInsetsCompat.Type.systemBars());
    }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) immersive(); }
    @Override protected void onResume() { super.onResume(); immersive(); if (web != null) web.onResume(); if (websites != null) websites.resume(); }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Selection state is marked destroyed first so posted selection runnables reply false. Then a
     * pending media request is denied, any open chooser gets null, and the export replies false
     * and its temp file is deleted.
     */
    @Override protected void onDestroy() {
        pendingAppBack = null;
        selectionDestroyed = true; selectionClearUntil = 0; appSelectionMode = null;
        if (websites != null) websites.destroy();
        if (mediaPermission != null) { mediaPermission.deny(); mediaPermission = null; }
        if (chooser != null) chooser.onReceiveValue(null);
        if (web != null) web.destroy(); finishExport(false); io.shutdown(); super.onDestroy();
    }
    /**
     * Package-private accessors for the container and current WebView; web may be null after a
     * renderer crash.
     */
    FrameLayout testContent() { return content; }
    WebView testWebView() { return web; }
}
