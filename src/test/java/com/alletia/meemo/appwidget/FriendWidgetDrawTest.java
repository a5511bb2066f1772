/*
 * Robolectric tests of how the friend widget is drawn. setUp places a large widget under ID. Each
 * test stores sns info or leaves it out and feeds a reply, either saved through WidgetConfigSaver
 * or answered by a local WidgetDataServer. It then delivers an update through the provider's
 * onReceive and reads texts and visibilities from the view WidgetTests builds for that widget id.
 */
package com.alletia.meemo.appwidget;

import static com.alletia.meemo.appwidget.WidgetTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alletia.flutter.utils.AuthUtil;
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType;
import com.alletia.meemo.appwidget.friend.WidgetReply;
import com.alletia.meemo.appwidget.server.WidgetDataServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The friend widget drawn from a cached reply, a fresh one, and without one. */
@RunWith(RobolectricTestRunner.class)
public class FriendWidgetDrawTest {
    /**
     * The app widget id of the large widget that every test draws.
     */
    private static final int ID = 7;
    private Application app;

    @Before
    public void setUp() {
        app = WidgetTests.app(Map.of());
        WidgetTests.place(app, MeemoAppLargeWidget.class, ID);
    }

    /**
     * Sends a plain system update to a new provider instance and returns the drawn view.
     */
    private View drawSystemUpdate() {
        new MeemoAppLargeWidget().onReceive(app, WidgetTests.update(app, MeemoAppLargeWidget.class, ID));
        return WidgetTests.view(app, ID);
    }

    @Test
    public void drawsTheCachedReply() {
        AuthUtil.saveGameInfo(app, "sns");
        // Stores the FRIEND reply as the cached one, so the update draws without a request.
        WidgetConfigSaver.INSTANCE.saveJson(WidgetReply.class, WidgetDataServer.FRIEND);
        View v = drawSystemUpdate();
        // The online count is drawn with a leading space.
        assertEquals(" 2", text(v, R.id.tv_online_cnt));
        // Once a reply is drawn, the state label carries "<hidden>".
        assertEquals("<hidden>", text(v, R.id.tv_widget_state));
        assertEquals(View.GONE, v.findViewById(R.id.rl_friend_tips).getVisibility());
        // The card's refresh icon sits in its corner.
        ImageView refresh = v.findViewById(R.id.iv_bg);
        assertEquals(R.drawable.ic_refresh_black, shadowOf(refresh.getDrawable()).getCreatedFromResId());
        assertEquals(Gravity.END | Gravity.TOP, ((FrameLayout.LayoutParams) refresh.getLayoutParams()).gravity);
    }

    @Test
    public void smallWidgetTapOpensTheGameAtTheFriendsLink() {
        AuthUtil.saveGameInfo(app, "sns");
        WidgetConfigSaver.INSTANCE.saveJson(WidgetReply.class, WidgetDataServer.FRIEND);
        // A small widget, id 8, is placed beside the large one.
        WidgetTests.place(app, MeemoAppSmallWidget.class, 8);
        new MeemoAppSmallWidget().onReceive(app, WidgetTests.update(app, MeemoAppSmallWidget.class, 8));
        View v = WidgetTests.view(app, 8);
        assertEquals(" 2", text(v, R.id.tv_online_cnt));
        // A tap on the left part starts an activity whose data is the game link.
        v.findViewById(R.id.left_container).performClick();
        Uri link = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("friends", link.getHost());
        // type 1 marks the small widget, in the query and in the extra JSON with the stat cookie,
        // whose whole numbers stay whole.
        assertEquals("1", link.getQueryParameter("type"));
        assertEquals("friends", link.getQueryParameter("scene"));
        String extra = link.getQueryParameter("extra");
        // The regex requires pos 1 to end at a comma or brace, so 1.0 would fail.
        assertTrue(extra, extra.contains("\"src\":\"widget\"") && extra.matches(".*\"pos\":1[,}].*"));
    }

    @Test
    public void drawsAFreshReplyFromTheServer() throws Exception {
        AuthUtil.saveGameInfo(app, "sns");
        WidgetDataServer server = WidgetDataServer.start();
        try {
            // A manual sync with empty extras; idling lets the answer arrive and the widget
            // redraw.
            GameDataReqService.INSTANCE.requestSync(app, null, "manual", new Bundle());
            shadowOf(Looper.getMainLooper()).idle();
            // The first request asks for the friend data.
            assertTrue(server.requests.get(0).startsWith("type=friend"));
            View v = WidgetTests.view(app, ID);
            assertEquals(" 2", text(v, R.id.tv_online_cnt));
            // A success records its time for the 4x2 friend widget with this id.
            assertTrue(WidgetAlarmMgr.INSTANCE.getLastSucReqTime(WidgetInternalType.TYPE_FRIEND_4x2, ID) > 0);
            // The fresh reply, which contains Ann, is saved for later cached draws.
            assertTrue(WidgetConfigSaver.INSTANCE.readReply(WidgetReply.class).contains("Ann"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void showsNotLoggedInLoadingAndNetworkError() {
        // Without sns info, the state label says the user is not logged in.
        assertEquals(app.getString(R.string.widget_state_no_auth), text(drawSystemUpdate(), R.id.tv_widget_state));

        AuthUtil.saveGameInfo(app, "sns");
        // A manual refresh shows the loading state before any answer comes.
        new MeemoAppLargeWidget().onReceive(app, WidgetTests.update(app, MeemoAppLargeWidget.class, ID)
                .putExtra("from", "manual").putExtra(BaseAppWidget.IS_REFRESH_ACTION, true));
        assertEquals(app.getString(R.string.widget_state_loading), text(WidgetTests.view(app, ID), R.id.tv_widget_state));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, an alarm update shows the network error and a refresh button.
        shadowOf(cm).setActiveNetworkInfo(null);
        new MeemoAppLargeWidget().onReceive(app, WidgetTests.update(app, MeemoAppLargeWidget.class, ID)
                .putExtra("from", "alarm"));
        View v = WidgetTests.view(app, ID);
        assertEquals(app.getString(R.string.widget_state_net_error), text(v, R.id.tv_widget_state));
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_net_error_refresh).getVisibility());
    }
}
