/*
 * Shows an HTTPS website in a second WebView placed over the app's own WebView, and removes it on
 * back, an inward pinch, a tap on the error text or a renderer crash. A "website-open" message
 * from the app page reaches open, which builds the layer and page, hides and pauses the app
 * WebView, and may grow the layer from a source box the page reports. close reverses this; once
 * the layer is removed, it dispatches a close event carrying sourceId into the app WebView. Every
 * navigation and subresource passes through allowed. Uploads are only offered on one editor page,
 * and their results must be passed in through uploadResult.
 */
package com.garterio.orderm;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/** Owns the full-screen HTTPS website surface and the native close/transition path. */
final class WebsiteBrowser {
    /**
     * Request codes cycle through 0x2200 to 0x22FF, because only the low eight bits of
     * fileRequestSequence are added.
     */
    private static final int FILE_REQUEST_BASE = 0x2200;
    /**
     * Caps how many items of a multi-select result are taken; further items are dropped.
     */
    private static final int MAX_SELECTION = 24;
    /**
     * MIME types that may be offered for upload; accept types outside this list are dropped, and a
     * page that names no type gets all of them.
     */
    private static final List<String> FILE_TYPES = Arrays.asList(
            "image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain");
    private final Activity activity;
    private final WebView app;
    private final FrameLayout content;
    /**
     * layer and page are null while no website is open; a non-null layer is the test for "open"
     * used by open, back, close and destroy.
     */
    private WebsiteView page;
    private FrameLayout layer;
    private TextView error;
    private ValueCallback<Uri[]> uploadChooser;
    /**
     * -1 means no chooser is pending, so any activity result is ignored until showUploadChooser
     * sets a code.
     */
    private int uploadRequest = -1;
    private int fileRequestSequence;
    private View video;
    private WebChromeClient.CustomViewCallback videoCallback;
    /**
     * sourceId and the source box are set by the first open of a layer and are read again by close
     * for its animation and event.
     */
    private String sourceId = "";
    private float sourceX;
    private float sourceY;
    private float sourceWidth;
    private float sourceHeight;
    /**
     * Decided once in open; close only animates back to the source box when this is true.
     */
    private boolean animate;
    /**
     * True from the start of close until its removal runnable has run.
     */
    private boolean closing;
    private int safeLeft;
    private int safeTop;
    private int safeRight;
    private int safeBottom;

    WebsiteBrowser(Activity activity, FrameLayout content, WebView app) {
        this.activity = activity;
        this.content = content;
        this.app = app;
    }

    static boolean allowed(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getHost() == null || uri.toString().length() > 6000) return false;
        String host = uri.getHost().toLowerCase(java.util.Locale.ROOT);
        return !host.equals("appassets.androidplatform.net") && host.contains(".")
                && !host.endsWith(".local") && !host.equals("localhost");
    }

    /** Whether the URI is the editor page that may receive file uploads. */
    static boolean foundationEditor(Uri uri) {
        // The port must be the default (-1) or 443 and the encoded path must match exactly, so a
        // trailing slash or a query-only difference in path is rejected.
        return allowed(uri) && "foundation.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && "/mein-element".equals(uri.getEncodedPath());
    }

    private boolean showUploadChooser(WebView source, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        // Only the currently shown page, and only while it sits on the editor URL, may open a
        // picker; returning false leaves the request unhandled here.
        if (source != page || source.getUrl() == null
                || !foundationEditor(Uri.parse(source.getUrl()))) return false;
        int mode = params.getMode();
        // Modes other than single and multiple open, such as saving, are refused.
        if (mode != WebChromeClient.FileChooserParams.MODE_OPEN
                && mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) return false;
        java.util.Set<String> accepted = new LinkedHashSet<>();
        boolean any = false;
        String[] types = params.getAcceptTypes();
        if (types == null) types = new String[0];
        for (String group : types) {
            for (String raw : group.split(",")) {
                String type = raw.trim().toLowerCase(java.util.Locale.ROOT);
                if (type.isEmpty()) continue;
                any = true;
                if (FILE_TYPES.contains(type)) accepted.add(type);
                if ("image/*".equals(type)) Collections.addAll(accepted,
                        "image/jpeg", "image/png", "image/webp");
                if (".txt".equals(type)) accepted.add("text/plain");
            }
        }
        // any stays false only when every entry was blank; entries that name only unknown types,
        // such as "video/mp4", leave accepted empty and refuse the chooser.
        if (!any) accepted.addAll(FILE_TYPES);
        if (accepted.isEmpty()) return false;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(accepted.size() == 1 ? accepted.iterator().next() : "*/*");
        if (accepted.size() > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES,
                accepted.toArray(new String[0]));
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        // A chooser still pending is answered with null before being replaced, so its callback is
        // never left without a reply.
        finishUploadChooser(null);
        uploadChooser = callback;
        // After 256 choosers the code wraps back to 0x2200.
        uploadRequest = FILE_REQUEST_BASE + (fileRequestSequence++ & 0xff);
        try {
            activity.startActivityForResult(pick, uploadRequest);
        } catch (RuntimeException ignored) {
            // When no activity can take the intent, the callback gets null at once; true is still
            // returned because this code has taken over the callback.
            finishUploadChooser(null);
        }
        return true;
    }

    void uploadResult(int requestCode, int resultCode, Intent data) {
        // Results for an older request code, or a second result for the same one, are ignored.
        if (requestCode != uploadRequest || uploadChooser == null) return;
        ArrayList<Uri> result = new ArrayList<>();
        // The page URL is checked again because the page may have navigated away while the picker
        // was open.
        if (resultCode == Activity.RESULT_OK && data != null && page != null && page.getUrl() != null
                && foundationEditor(Uri.parse(page.getUrl()))) {
            ClipData clip = data.getClipData();
            if (clip == null) addUploadFile(result, data.getData());
            else {
                for (int i = 0; i < Math.min(MAX_SELECTION, clip.getItemCount()); i++) {
                    addUploadFile(result, clip.getItemAt(i).getUri());
                }
            }
        }
        // An empty selection is reported as null, the same as a cancel.
        finishUploadChooser(result.isEmpty() ? null : result.toArray(new Uri[0]));
    }

    private void addUploadFile(ArrayList<Uri> result, Uri uri) {
        // A URI is kept only if it is a content document URI that this app may read.
        if (uri != null && "content".equals(uri.getScheme())
                && DocumentsContract.isDocumentUri(activity, uri)
                && activity.checkCallingOrSelfUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED)
            result.add(uri);
    }

    private void finishUploadChooser(Uri[] result) {
        // The field is cleared before the callback runs, so a nested call cannot answer the same
        // callback twice.
        ValueCallback<Uri[]> callback = uploadChooser;
        uploadChooser = null;
        uploadRequest = -1;
        if (callback != null) callback.onReceiveValue(result);
    }

    /**
     * Returns false only for other message types; a request ID outside 1 to 80 letters, digits or
     * hyphens is consumed with no reply.
     */
    boolean handle(JSONObject message, JavaScriptReplyProxy reply) {
        if (!"website-open".equals(message.optString("type"))) return false;
        String id = message.optString("requestId");
        if (!id.matches("[A-Za-z0-9-]{1,80}")) return true;
        // The whole message is passed so open can read sourceId, viewport, sourceBox and
        // reducedMotion.
        boolean ok = open(Uri.parse(message.optString("url")), message);
        // Failures while building or posting the reply are ignored; the open itself has already
        // happened.
        try {
            reply.postMessage(new JSONObject().put("type", "device-result")
                    .put("requestId", id)
                    .put("ok", ok)
                    .put("reason", ok ? "" : "unsupported-url")
                    .toString());
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * A rejected URL returns false before any focus or view change.
     */
    boolean open(Uri uri, JSONObject request) {
        if (!allowed(uri)) return false;
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for both the focused view and the app WebView, and focus is
        // dropped so it does not reappear on return.
        android.view.View oldFocus = activity.getCurrentFocus();
        if (input != null) {
            if (oldFocus != null) input.hideSoftInputFromWindow(oldFocus.getWindowToken(), 0);
            input.hideSoftInputFromWindow(app.getWindowToken(), 0);
        }
        if (oldFocus != null) oldFocus.clearFocus();
        app.clearFocus();
        // On API 30 and later the IME is also hidden through the window's insets controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && activity.getWindow().getInsetsController() != null) {
            activity.getWindow().getInsetsController().hide(WindowInsets.Type.ime());
        }
        // A website still animating its close is removed now, so this request opens a new one.
        if (closing) destroy();
        // While a layer is open, the new URL loads into the existing page and keeps the first
        // request's source box and animation choice.
        if (layer != null) {
            finishUploadChooser(null);
            if (page != null) page.loadUrl(uri.toString());
            return true;
        }
        sourceId = request.optString("sourceId");
        // An overlong sourceId becomes empty; the empty value is still sent in the close event.
        if (sourceId.length() > 150) sourceId = "";

        JSONObject viewport = request.optJSONObject("viewport");
        JSONObject box = request.optJSONObject("sourceBox");
        // The viewport is the page's own size, so the scale maps page units to content pixels:
        // content 1080 wide with viewport 360 gives scaleX 3, and a box x of 20 gives sourceX 60.
        // A missing width defaults to the content width, giving scale 1, and Math.max guards
        // against zero.
        float scaleX = viewport == null ? 1 : (float) (content.getWidth()
                / Math.max(1, viewport.optDouble("width", content.getWidth())));
        float scaleY = viewport == null ? 1 : (float) (content.getHeight()
                / Math.max(1, viewport.optDouble("height", content.getHeight())));
        sourceWidth = box == null ? 0 : (float) box.optDouble("width", 0) * scaleX;
        sourceHeight = box == null ? 0 : (float) box.optDouble("height", 0) * scaleY;
        sourceX = box == null ? 0 : (float) box.optDouble("x", 0) * scaleX;
        sourceY = box == null ? 0 : (float) box.optDouble("y", 0) * scaleY;
        // The animation runs only when motion is not reduced and the scaled box is finite and
        // larger than 8 pixels in both directions.
        animate = !request.optBoolean("reducedMotion", false)
                && sourceWidth > 8 && sourceHeight > 8
                && Float.isFinite(sourceX) && Float.isFinite(sourceY)
                && Float.isFinite(sourceWidth) && Float.isFinite(sourceHeight);

        layer = new FrameLayout(activity);
        // Padding comes from the last setCutoutInsets call, even if it came before any website was
        // open.
        layer.setPadding(safeLeft, safeTop, safeRight, safeBottom);
        layer.setBackgroundColor(0xFFF6F1E8);
        layer.setContentDescription("Website");
        page = new WebsiteView();
        page.setBackgroundColor(0xFFF6F1E8);
        WebSettings settings = page.getSettings();
        // Pages are limited to HTTPS and get no file or content access.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Without multiple windows, a link or form that targets a new window loads in this page.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are stored, but third-party cookies are refused for this page.
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
        page.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true stops navigation to any URL that allowed rejects.
                return !allowed(req.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Subresources to rejected URLs get an empty 403 response; null lets the WebView
                // load the rest normally.
                return allowed(req.getUrl()) ? null : blocked();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are never bypassed; the load is cancelled and the error text
                // shown.
                handler.cancel();
                showError();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req,
                    android.webkit.WebResourceError error) {
                // Errors from subresources are ignored, so only a failed main page shows the error
                // text.
                if (req.isForMainFrame()) showError();
            }
            @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // Returning true marks the crash as handled; the layer is removed at once and the
                // page destroyed.
                close(false);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new page load cancels any open picker and removes the error text.
                finishUploadChooser(null);
                if (layer != null) layer.removeView(error);
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                return showUploadChooser(view, callback, params);
            }
            @Override public void onPermissionRequest(PermissionRequest req) { req.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, false, false);
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is allowed; a second is refused by calling its hidden
                // callback right away.
                if (video != null) { callback.onCustomViewHidden(); return; }
                video = view;
                videoCallback = callback;
                layer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            @Override public void onHideCustomView() { hideVideo(); }
        });
        layer.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(layer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The app WebView stays hidden and paused while the website is shown; close makes it
        // visible and resumes it.
        app.setVisibility(View.INVISIBLE);
        app.onPause();
        page.requestFocus();
        page.loadUrl(uri.toString());
        if (animate) {
            // The layer starts at the source box, faded, and grows to full size over 180 ms.
            setSourceTransform(layer);
            layer.setAlpha(0.35f);
            layer.animate().scaleX(1).scaleY(1).translationX(0).translationY(0)
                    .alpha(1).setDuration(180).start();
        }
        return true;
    }

    private WebResourceResponse blocked() {
        // The 403 response has an empty body.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void setSourceTransform(View view) {
        // With the pivot at the top left, the translation puts the layer's corner on the box. For
        // content 1080 by 1920 and a 540 by 960 box at (60, 120), the scale is 0.5 in both
        // directions; it is capped at 1.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(Math.min(1, sourceWidth / Math.max(1, content.getWidth())));
        view.setScaleY(Math.min(1, sourceHeight / Math.max(1, content.getHeight())));
        view.setTranslationX(sourceX);
        view.setTranslationY(sourceY);
    }

    private void showError() {
        // Errors after the layer is gone are ignored.
        if (layer == null) return;
        // A second error replaces the first, so one new page load clears it.
        layer.removeView(error);
        TextView text = error = new TextView(activity);
        text.setText("Website konnte nicht geladen werden. Zurück oder herauszoomen.\nWebsite unavailable. Go back or pinch out.");
        text.setTextColor(0xFF183E30);
        text.setTextSize(16);
        text.setPadding(32, 64, 32, 32);
        text.setGravity(android.view.Gravity.CENTER);
        // Tapping the error text closes the website.
        text.setOnClickListener(v -> close(true));
        layer.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideVideo() {
        // Both fields are cleared before the callback is told the view is hidden, so a nested
        // onHideCustomView does nothing more.
        if (video != null && layer != null) layer.removeView(video);
        video = null;
        WebChromeClient.CustomViewCallback callback = videoCallback;
        videoCallback = null;
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * The insets are stored for later layers and applied to the current one right away.
     */
    void setCutoutInsets(int left, int top, int right, int bottom) {
        safeLeft = left;
        safeTop = top;
        safeRight = right;
        safeBottom = bottom;
        if (layer != null) layer.setPadding(left, top, right, bottom);
    }

    /**
     * Back first leaves fullscreen video, then goes back in page history, then closes; false is
     * returned only when no website is open.
     */
    boolean back() {
        if (layer == null) return false;
        if (video != null) {
            hideVideo();
            return true;
        }
        if (page != null && page.canGoBack()) {
            page.goBack();
            return true;
        }
        close(true);
        return true;
    }

    void pause() {
        if (page != null) page.onPause();
    }

    void resume() {
        if (page != null) page.onResume();
    }

    void close(boolean animated) {
        // Does nothing when no website is open or a close is already running.
        if (layer == null || closing) return;
        closing = true;
        hideVideo();
        finishUploadChooser(null);
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(layer.getWindowToken(), 0);
        // The app WebView is restored at once, while the layer may still be animating out above
        // it.
        app.setVisibility(View.VISIBLE);
        app.onResume();
        // The runnable works on the captured layer and page, so it removes the right ones even
        // after the fields change.
        FrameLayout finishing = layer;
        WebsiteView oldPage = page;
        Runnable remove = () -> {
            finishing.removeAllViews();
            content.removeView(finishing);
            if (oldPage != null) {
                oldPage.stopLoading();
                oldPage.destroy();
            }
            layer = null;
            page = null;
            closing = false;
            // Cookies are written to storage before the app page is told about the close.
            android.webkit.CookieManager.getInstance().flush();
            try {
                // The sourceId is encoded through JSONObject, so it reaches the script as a
                // quoted, escaped string.
                String id = new JSONObject().put("sourceId", sourceId).toString();
                app.evaluateJavascript("window.dispatchEvent(new CustomEvent('order-m-website-close',{detail:"
                        + id + "}));", null);
            } catch (Exception ignored) {}
        };
        // Removal is immediate when the caller asks for no animation or open did not animate.
        if (!animated || !animate) {
            remove.run();
            return;
        }
        // A running open animation is cancelled so the close animation starts from the layer's
        // current state.
        finishing.animate().cancel();
        finishing.setPivotX(0);
        finishing.setPivotY(0);
        finishing.animate().scaleX(Math.min(1, sourceWidth / Math.max(1, content.getWidth())))
                .scaleY(Math.min(1, sourceHeight / Math.max(1, content.getHeight())))
                .translationX(sourceX).translationY(sourceY).alpha(0.15f)
                .setDuration(180).withEndAction(remove).start();
    }

    /**
     * Clears closing so that close runs again; cancelling the animator stops a pending close
     * animation, and close(false) then removes the layer at once.
     */
    void destroy() {
        if (layer != null) {
            layer.animate().cancel();
            closing = false;
            close(false);
        }
    }

    /** Closes only for an intentional pinch, never for ordinary scrolling or text selection. */
    private final class WebsiteView extends WebView {
        /**
         * Distance between the two fingers when the second one went down.
         */
        private float pinchStart;
        private boolean pinching;
        private boolean consumed;

        WebsiteView() { super(activity); }

        /**
         * A pinch counts only if the fingers start more than 40 pixels apart and then close below
         * 72 percent of that; from 400 pixels, the page closes once they are under 288.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Each new gesture resets the pinch state and the swallowing of events.
            if (action == MotionEvent.ACTION_DOWN) {
                pinching = false;
                consumed = false;
            }
            // The start distance is taken only when exactly two fingers are down.
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                pinchStart = distance(event);
                pinching = pinchStart > 40;
            }
            if (pinching && action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2
                    && distance(event) / pinchStart < 0.72f) {
                pinching = false;
                consumed = true;
                // The WebView gets a cancel so its own zoom or scroll gesture ends cleanly.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                // Posted so close runs after this touch dispatch has returned.
                post(() -> close(true));
                return true;
            }
            // After a close pinch, the rest of the gesture is swallowed until the next
            // ACTION_DOWN.
            if (consumed) return true;
            // Lifting any finger ends the pinch, so a third finger or a restart needs a new
            // two-finger start.
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_UP) pinching = false;
            return super.dispatchTouchEvent(event);
        }

        private float distance(MotionEvent event) {
            // Uses only the first two pointers.
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
    }
}
