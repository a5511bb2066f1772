/*
 * Drives CreativeHTMLWebView, created with handle 7, inside a Robolectric GameActivity and checks
 * both what reaches the WebView and what comes back through the class's native callbacks. Each
 * test calls a public entry point and then drains the main looper with idle(), because loads,
 * layouts and removals only show in the view tree once that queued work has run. The WebView is
 * then found by walking the activity's decor view tree. Callbacks are read from the static list in
 * ShadowCreativeHTMLWebView, which setUp clears and assertCalls compares as an exact ordered
 * sequence.
 */
package com.evrivel.ue4;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evrivel.ue4", shadows = ShadowCreativeHTMLWebView.class)
public class CreativeHTMLWebViewTest {
    /**
     * A 32-character key that the bridge accepts; the rejected key in
     * pageMessagesAreCheckedAndForwarded differs from it only in its last character.
     */
    private static final String KEY = "0123456789abcdef0123456789ABCDEF";
    private ActivityController<GameActivity> controller;
    private CreativeHTMLWebView overlay;

    @Before
    public void setUp() {
        // The list is static and outlives each test, so without this an earlier test's entries
        // would leak into this test's assertCalls.
        ShadowCreativeHTMLWebView.calls.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // The 7 passed here is the handle, which is why every expected callback string below
        // begins with 7.
        overlay = new CreativeHTMLWebView(7);
    }

    private void idle() {
        // Runs everything queued on the main looper; webView() and the layout checks only see the
        // overlay's posted work after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView() {
        // Searches the live window, so null means no WebView of the overlay is attached at the
        // moment.
        return find(controller.get().getWindow().getDecorView());
    }

    private static WebView find(View view) {
        // Depth-first search that returns the first WebView it meets, or null when the subtree
        // holds none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void assertCalls(String... expected) {
        // Compares order as well as content, so a missing, extra or duplicated callback fails the
        // test.
        assertEquals(Arrays.asList(expected), ShadowCreativeHTMLWebView.calls);
    }

    @Test
    public void loadsUrlAndReportsItsStates() {
        overlay.LoadContent(1, "https://example.com/a", true);
        idle();
        WebView view = webView();
        assertEquals("https://example.com/a", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://example.com/a", null);
        client.onPageFinished(view, "https://example.com/a");
        client.onPageFinished(view, "https://example.com/a");
        // Three entries for load 1: the generation moves from 1 to 2 and the last field changes
        // from 0 to 1 on the repeated finish, so a second onPageFinished still adds exactly one
        // entry.
        assertCalls("state 7 1 1 0", "state 7 1 2 0", "state 7 1 2 1");
        // A non-web scheme is intercepted, while the web scheme passes through even in upper case,
        // so scheme matching ignores case.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://x"));
        assertFalse(client.shouldOverrideUrlLoading(view, "HTTP://example.com"));
    }

    @Test
    public void loadsInlineHtmlUnderTheReservedOrigin() {
        overlay.LoadContent(1, "<p>hi</p>", false);
        idle();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView()).getLastLoadDataWithBaseURL();
        // With the third argument false the content is loaded as data against a fixed base origin
        // rather than navigated to as a URL.
        assertEquals("https://wow-html.invalid/", data.baseUrl);
        assertEquals("<p>hi</p>", data.data);
    }

    @Test
    public void refusedSchemeReportsFailed() {
        overlay.LoadContent(3, "file:///sdcard/x.html", true);
        idle();
        // A file URL is refused before any WebView exists: generation 1 reports state 0 and then
        // state 2, and nothing is attached.
        assertCalls("state 7 3 1 0", "state 7 3 1 2");
        assertNull(webView());
    }

    @Test
    public void updateLaysOutAndPassesTouchesThroughWhenNotInteractive() {
        overlay.LoadContent(1, "about:blank", true);
        // The clip frame sits at (80, 40) with size 400x300, and the WebView's margins are its
        // offset inside that frame: 100 - 80 = 20 and 50 - 40 = 10, with size 300x200; the last
        // argument becomes the root's alpha.
        overlay.Update(100, 50, 300, 200, 80, 40, 400, 300, true, true, 0.5f);
        idle();
        WebView view = webView();
        FrameLayout clip = (FrameLayout) view.getParent();
        FrameLayout root = (FrameLayout) clip.getParent();
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(0.5f, root.getAlpha(), 0f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(20, 10, 300, 200),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(80, ((FrameLayout.LayoutParams) clip.getLayoutParams()).leftMargin);
        // A touch at (10, 10), inside the laid-out area, used below to check that touches pass
        // through.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // Same layout with the tenth argument false: the root then stops consuming touches, and
        // the page is sent a script that contains 'blur'.
        overlay.Update(100, 50, 300, 200, 80, 40, 400, 300, true, false, 1f);
        idle();
        assertFalse(root.dispatchTouchEvent(touch));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'blur'"));
        // With the ninth argument false the whole root becomes GONE rather than only transparent.
        overlay.Update(0, 0, 1, 1, 0, 0, 1, 1, false, false, 1f);
        idle();
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void executeJavascriptOnlyOnTheFinishedDocumentOfTheSameLoad() {
        overlay.LoadContent(1, "https://example.com/", true);
        idle();
        WebView view = webView();
        // Before the page finishes, nothing is evaluated even when the load id and generation
        // match.
        overlay.ExecuteJavascript(1, 1, "early()");
        idle();
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.com/");
        // After the finish, a different load id (2) and an older generation (0) are both dropped;
        // only load 1 with generation 1 runs.
        overlay.ExecuteJavascript(2, 1, "otherLoad()");
        overlay.ExecuteJavascript(1, 0, "oldDocument()");
        idle();
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        overlay.ExecuteJavascript(1, 1, "run()");
        idle();
        assertEquals("run()", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void pageMessagesAreCheckedAndForwarded() {
        overlay.LoadContent(1, "about:blank", true);
        idle();
        CreativeHTMLWebView.MessageBridge bridge = (CreativeHTMLWebView.MessageBridge)
                shadowOf(webView()).getJavascriptInterface("wowandroid");
        // Removes the load's own state entries so that only the bridge's effects are compared.
        ShadowCreativeHTMLWebView.calls.clear();
        bridge.postMessage(KEY, "hello", 1);
        // Each following call fails one check in turn: a wrong key, a sequence of 0, a
        // 65537-character message, and, after the reload, a message for the load that was
        // replaced.
        bridge.postMessage("0123456789abcdef0123456789abcdeg", "bad key", 1);
        bridge.postMessage(KEY, "no sequence", 0);
        bridge.postMessage(KEY, new String(new char[65537]), 2);
        overlay.LoadContent(2, "about:blank", true);
        bridge.postMessage(KEY, "stale load", 3);
        // Only the first message is forwarded, tagged with load 1 and generation 1; the reload
        // adds its own state entry, and the stale message after it adds nothing.
        assertCalls("message 7 1 1 " + KEY + " hello 1", "state 7 2 2 0");
    }

    @Test
    public void followsTheActivityLifecycle() {
        overlay.LoadContent(1, "about:blank", true);
        overlay.Update(0, 0, 10, 10, 0, 0, 10, 10, true, true, 1f);
        idle();
        // Two levels up from the WebView: its clip frame first, then the root frame.
        View root = (View) webView().getParent().getParent();
        // Pausing hides the overlay; resuming shows it again because the earlier Update made it
        // visible.
        controller.pause();
        assertEquals(View.GONE, root.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, root.getVisibility());
        ShadowCreativeHTMLWebView.calls.clear();
        // Destroying the activity reports state 2 for the current load and detaches the root from
        // the window.
        controller.pause().stop().destroy();
        idle();
        assertCalls("state 7 1 1 2");
        assertNull(root.getParent());
    }

    @Test
    public void closeRemovesTheOverlayOnce() {
        overlay.LoadContent(1, "about:blank", true);
        idle();
        View root = (View) webView().getParent().getParent();
        overlay.Close();
        // The second Close must not fail or remove anything twice.
        overlay.Close();
        idle();
        assertNull(webView());
        assertNull(root.getParent());
        ShadowCreativeHTMLWebView.calls.clear();
        // After Close, neither a new load nor a pause produces any callback.
        overlay.LoadContent(2, "about:blank", true);
        controller.pause();
        idle();
        assertCalls();
    }
}
