/*
 * Hosts an HTML overlay in a WebView drawn above the game activity, driven by native code through
 * a handle. Calls from native code set state on their own thread and post work to the UI thread,
 * where the view tree is built, positioned and torn down. Each load carries a load id and a rising
 * generation; every callback, page message and script request is dropped unless it matches the
 * current load, so work from an earlier page never reaches native code. Page progress goes back
 * through nativeOnPageState, and page messages pass through a JavaScript bridge to
 * nativeOnMessage. Activity pause and resume hide the overlay, pause the page and remove its
 * input.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle callbacks are registered on the whole application, so each handler checks that the
 * activity passed in is this overlay's activity.
 */
public final class CreativeHTMLWebView implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "CreativeHTML";
    /**
     * Builds a 'blur' event that neither bubbles nor can be cancelled and fires it on window, so
     * the page sees focus leave when the overlay stops taking input.
     */
    private static final String BLUR = "(function(){var e=document.createEvent('Event');" +
        "e.initEvent('blur',false,false);window.dispatchEvent(e);}());";
    private final long handle;
    private final Activity activity;
    /**
     * Stays true while a layout runnable is queued, so that bursts of Update calls post only one
     * runnable.
     */
    private final AtomicBoolean layoutQueued = new AtomicBoolean(false);
    private TouchRoot root;
    private FrameLayout clip;
    private WebView webView;
    /**
     * Written by Update on the caller's thread and read on the UI thread; the volatile field lets
     * the runnable see the latest frame.
     */
    private volatile Frame frame;
    private boolean paused;
    private volatile boolean closed;
    private boolean wasInteractive;
    private boolean registered;
    private boolean pageFailed;
    /**
     * Set on the caller's thread at the start of LoadContent, so queued runnables, WebView
     * callbacks and bridge instances from older loads stop matching at once.
     */
    private volatile int currentLoadId;
    /**
     * Incremented when a load starts and on each onPageStarted, so one load id can span several
     * navigations and each report names the navigation it belongs to.
     */
    private volatile int generation;
    /**
     * Holds the generation whose page has finished, or -1 while none has; ExecuteJavascript needs
     * it to equal generation.
     */
    private int completedGeneration = -1;
    /**
     * URL given by the last onPageStarted, used to ignore finish events for other URLs.
     */
    private String navigationUrl;

    private static final class Frame {
        final int x, y, width, height, clipX, clipY, clipWidth, clipHeight;
        final boolean visible, interactive;
        final float alpha;
        Frame(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
                int clipHeight, boolean visible, boolean interactive, float alpha) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipWidth = clipWidth;
            this.clipHeight = clipHeight;
            this.visible = visible;
            this.interactive = interactive;
            this.alpha = alpha;
        }
    }

    /**
     * Outer overlay container; it holds the clip layout, which holds the WebView.
     */
    private final class TouchRoot extends FrameLayout {
        boolean interactive;
        TouchRoot() { super(activity); }
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // When not interactive the children are skipped and false is returned, so this overlay
            // does not handle the touch.
            return interactive && super.dispatchTouchEvent(ev);
        }
    }

    public final class MessageBridge {
        private final int loadId;
        MessageBridge(int loadId) { this.loadId = loadId; }
        @JavascriptInterface
        public void postMessage(String key, String message, int sequence) {
            // JavaScript bridge methods run off the UI thread, so only volatile fields are read
            // here. The key must be exactly 32 characters, the message at most 65536 characters
            // and the sequence positive; any other input is dropped silently.
            if (closed || loadId != currentLoadId || key == null || key.length() != 32 ||
                    message == null || message.length() > 65536 || sequence <= 0) return;
            // Every key character must be a hex digit of either case; one other character drops
            // the message.
            for (int i = 0; i < key.length(); ++i) {
                char c = key.charAt(i);
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') ||
                        (c >= 'A' && c <= 'F'))) return;
            }
            nativeOnMessage(handle, loadId, generation, key, message, sequence);
        }
    }

    public CreativeHTMLWebView(long handle) {
        this.handle = handle;
        activity = GameActivity._activity;
    }

    private static boolean allowedUrl(String url) {
        return url != null && (url.regionMatches(true, 0, "https://", 0, 8) ||
            url.regionMatches(true, 0, "http://", 0, 7) || "about:blank".equals(url));
    }

    private void ensureRoot() {
        if (root != null) return;
        root = new TouchRoot();
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(true);
        root.setVisibility(View.GONE);
        clip = new FrameLayout(activity);
        clip.setClipChildren(true);
        clip.setBackgroundColor(Color.TRANSPARENT);
        // The clip starts at 1x1 and gets its real rectangle from applyFrame; the root fills the
        // content area and stays GONE until a visible frame arrives.
        root.addView(clip, new FrameLayout.LayoutParams(1, 1));
        activity.addContentView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registration happens once, the first time a root is made, and the registered flag lets
        // Close undo it.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    private void destroyPage() {
        WebView view = webView;
        // The field is cleared before teardown, so any late callback from the old view fails its
        // origin != webView check.
        webView = null;
        if (view == null) return;
        view.stopLoading();
        view.removeJavascriptInterface("wowandroid");
        view.setWebChromeClient(null);
        // A fresh default client stands in for the old one, so the destroyed view no longer calls
        // this object's handlers.
        view.setWebViewClient(new WebViewClient());
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        view.destroy();
    }

    private void setRect(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        // Unchanged bounds return early, so repeated frames do not trigger a new layout pass.
        if (params != null && params.leftMargin == x && params.topMargin == y &&
                params.width == width && params.height == height) return;
        params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
    }

    private void applyFrame() {
        if (root == null) return;
        Frame frame = this.frame;
        // Visibility needs an open, unpaused overlay, a live WebView and a visible frame;
        // interactive also needs visibility.
        boolean visible = !closed && !paused && webView != null && frame != null && frame.visible;
        boolean interactive = visible && frame.interactive;
        // Input is released only on the change from interactive to not, so the blur script runs
        // once per change.
        if (wasInteractive && !interactive) releaseControls();
        wasInteractive = interactive;
        root.interactive = interactive;
        if (webView != null) {
            webView.setEnabled(interactive);
            webView.setFocusableInTouchMode(interactive);
            if (!interactive) webView.clearFocus();
        }
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        root.setAlpha(frame.alpha);
        setRect(clip, frame.clipX, frame.clipY, frame.clipWidth, frame.clipHeight);
        // The WebView is placed relative to the clip: with x=100 and clipX=40 its left margin
        // inside the clip is 60, and the clip cuts off anything beyond its own bounds.
        setRect(webView, frame.x - frame.clipX, frame.y - frame.clipY,
            frame.width, frame.height);
    }

    private void releaseControls() {
        WebView view = webView;
        if (view != null) view.evaluateJavascript(BLUR, null);
        wasInteractive = false;
    }

    private void failed(WebView view, int loadId, String message) {
        // Failures from a replaced view or an older load are ignored.
        if (closed || view != webView || loadId != currentLoadId) return;
        pageFailed = true;
        // Resetting the finished generation stops ExecuteJavascript on the failed page.
        completedGeneration = -1;
        Log.w(TAG, message);
        nativeOnPageState(handle, loadId, generation, 2);
    }

    public void LoadContent(final int loadId, final String content, final boolean isUrl) {
        // The new id is stored before posting, so an earlier LoadContent still waiting in the
        // queue bails out.
        currentLoadId = loadId;
        if (closed || activity == null) {
            // With no activity, failure is still reported unless the overlay is already closed.
            if (!closed) nativeOnPageState(handle, loadId, generation, 2);
            return;
        }
        activity.runOnUiThread(new Runnable() { public void run() {
            if (closed || loadId != currentLoadId) return;
            // The generation is raised before the loading (0) report, so later states for this
            // load carry a new number.
            ++generation;
            completedGeneration = -1;
            pageFailed = false;
            navigationUrl = null;
            nativeOnPageState(handle, loadId, generation, 0);
            try {
                ensureRoot();
                destroyPage();
                WebView view = new WebView(activity);
                webView = view;
                WebSettings settings = view.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setSupportMultipleWindows(false);
                settings.setSupportZoom(false);
                settings.setBuiltInZoomControls(false);
                settings.setDisplayZoomControls(false);
                settings.setMediaPlaybackRequiresUserGesture(true);
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setOverScrollMode(View.OVER_SCROLL_NEVER);
                view.setHorizontalScrollBarEnabled(false);
                view.setVerticalScrollBarEnabled(false);
                // Each bridge is tied to this load's id, so messages from an earlier page's bridge
                // no longer match currentLoadId.
                view.addJavascriptInterface(new MessageBridge(loadId), "wowandroid");
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView origin, String url, Bitmap icon) {
                        // Each new main-frame navigation clears any failure and finished state and
                        // reports loading under a new generation.
                        if (closed || origin != webView || loadId != currentLoadId) return;
                        navigationUrl = url;
                        pageFailed = false;
                        completedGeneration = -1;
                        ++generation;
                        nativeOnPageState(handle, loadId, generation, 0);
                    }
                    @Override
                    public void onPageFinished(WebView origin, String url) {
                        // Finished (1) is reported at most once per generation, and only if no
                        // failure was seen and the finished URL matches both the started URL and
                        // the view's current URL.
                        if (closed || origin != webView || loadId != currentLoadId ||
                                pageFailed || completedGeneration == generation ||
                                (navigationUrl != null && !navigationUrl.equals(url)) ||
                                (origin.getUrl() != null && !origin.getUrl().equals(url)))
                            return;
                        completedGeneration = generation;
                        nativeOnPageState(handle, loadId, generation, 1);
                    }
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onReceivedError(WebView origin, int code, String description,
                            String failingUrl) {
                        failed(origin, loadId, "Page load failed: " + code + " " + description);
                    }
                    @Override
                    public void onReceivedError(WebView origin, WebResourceRequest request,
                            WebResourceError error) {
                        // Only errors for the main document fail the page; failed subresources are
                        // ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                request.isForMainFrame()) {
                            failed(origin, loadId, "Main document load failed: " +
                                error.getErrorCode());
                        }
                    }
                    @Override
                    public void onReceivedHttpError(WebView origin, WebResourceRequest request,
                            WebResourceResponse response) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                request.isForMainFrame()) {
                            failed(origin, loadId, "Main document HTTP error: " +
                                response.getStatusCode());
                        }
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView origin, String url) {
                        // Returning true cancels the navigation, so links to schemes other than
                        // http, https or about:blank do nothing.
                        return !allowedUrl(url);
                    }
                });
                view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView origin, String url, String message,
                            JsResult result) { result.confirm(); return true; }
                    @Override
                    public boolean onJsConfirm(WebView origin, String url, String message,
                            JsResult result) { result.cancel(); return true; }
                    @Override
                    public boolean onJsPrompt(WebView origin, String url, String message,
                            String value, JsPromptResult result) { result.cancel(); return true; }
                });
                // The view is attached to the clip at 1x1 and applyFrame then sets the current
                // frame's bounds on it.
                clip.addView(view, new FrameLayout.LayoutParams(1, 1));
                applyFrame();
                if (isUrl && content != null && content.length() > 0) {
                    // A URL with another scheme throws here and lands in the catch below, which
                    // reports failure.
                    if (!allowedUrl(content)) throw new IllegalArgumentException(
                        "Unsupported URL scheme");
                    view.loadUrl(content);
                } else {
                    // Inline content, or an empty or missing URL, is loaded as HTML; null or empty
                    // content becomes an empty document.
                    view.loadDataWithBaseURL("https://wow-html.invalid/",
                        content != null && content.length() != 0 ? content :
                            "<html><body></body></html>",
                        "text/html", "UTF-8", null);
                }
                // A load started while the activity is paused gets the new view paused too.
                if (paused) view.onPause();
            } catch (RuntimeException error) {
                pageFailed = true;
                Log.e(TAG, "Could not create/load Creative WebView", error);
                if (root != null) root.setVisibility(View.GONE);
                destroyPage();
                nativeOnPageState(handle, loadId, generation, 2);
            }
        }});
    }

    public void ExecuteJavascript(final int loadId, final int generation,
            final String script) {
        if (closed || activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            // The script runs only on the exact load and generation it names, after that
            // generation has finished without failure; otherwise it is dropped, not queued.
            if (!closed && webView != null && loadId == currentLoadId &&
                    generation == CreativeHTMLWebView.this.generation &&
                    completedGeneration == CreativeHTMLWebView.this.generation &&
                    !pageFailed)
                webView.evaluateJavascript(script, null);
        }});
    }

    public void Update(int x, int y, int width, int height, int clipX, int clipY,
            int clipWidth, int clipHeight, boolean visible, boolean interactive, float alpha) {
        if (closed || activity == null) return;
        frame = new Frame(x, y, width, height, clipX, clipY, clipWidth, clipHeight,
            visible, interactive, alpha);
        // If a runnable is already queued it will read the newest frame, so three quick Update
        // calls post one runnable that applies the third frame.
        if (!layoutQueued.compareAndSet(false, true)) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            // The flag is cleared before applying, so an Update that arrives during applyFrame
            // queues a fresh run instead of being lost.
            layoutQueued.set(false);
            if (!closed) applyFrame();
        }});
    }

    public void Close() {
        if (closed) return;
        // closed is set on the caller's thread right away, so bridge messages and new calls stop
        // before the UI-thread teardown runs.
        closed = true;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            if (registered) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(
                    CreativeHTMLWebView.this);
                registered = false;
            }
            destroyPage();
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup)root.getParent()).removeView(root);
            }
            root = null;
            clip = null;
            // Clearing the frame keeps applyFrame from showing the overlay again.
            frame = null;
        }});
    }

    @Override
    public void onActivityResumed(Activity origin) {
        // Clearing paused and resuming the page before applyFrame lets the overlay become visible
        // again if its frame allows.
        if (origin != activity || closed) return;
        paused = false;
        if (webView != null) webView.onResume();
        applyFrame();
    }

    @Override
    public void onActivityPaused(Activity origin) {
        if (origin != activity || closed) return;
        paused = true;
        // Input is released and the page paused, then applyFrame hides the overlay because paused
        // is set.
        releaseControls();
        if (webView != null) webView.onPause();
        applyFrame();
    }

    @Override
    public void onActivityDestroyed(Activity origin) {
        if (origin == activity && !closed) {
            // Reports the current load as failed (state 2), then closes.
            nativeOnPageState(handle, currentLoadId, generation, 2);
            Close();
        }
    }

    @Override public void onActivityCreated(Activity origin, Bundle state) {}
    @Override public void onActivityStarted(Activity origin) {}
    @Override public void onActivityStopped(Activity origin) {}
    @Override public void onActivitySaveInstanceState(Activity origin, Bundle state) {}

    private static native void nativeOnMessage(long handle, int loadId, int generation,
        String key, String message, int sequence);
    // state: 0 = loading, 1 = finished, 2 = failed
    private static native void nativeOnPageState(long handle, int loadId, int generation,
        int state);
}
