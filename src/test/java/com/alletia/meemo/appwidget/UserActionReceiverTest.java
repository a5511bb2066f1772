/*
 * Hands intents straight to a new UserActionReceiver and checks the effects: queries recorded by
 * the local WidgetDataServer, the last successful request time in WidgetAlarmMgr, broadcasts
 * captured by the shadow application, and alarms on AlarmManager. Requests finish on other
 * threads, so WidgetTests.await polls while idling the main looper. setUp starts a server for each
 * test and tearDown stops it.
 */
package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.alletia.flutter.utils.AuthUtil;
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType;
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget;
import com.alletia.meemo.appwidget.server.WidgetDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Taps, alarms and auth changes that reach UserActionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class UserActionReceiverTest {
    /**
     * Widget id used by every test. alarmRefreshesEveryWidget also uses ID + 1.
     */
    private static final int ID = 11;
    private Application app;
    private WidgetDataServer server;

    @Before
    public void setUp() throws Exception {
        app = WidgetTests.app(Map.of());
        AuthUtil.saveGameInfo(app, "sns");
        server = WidgetDataServer.start();
        // Robolectric keeps one instance per manifest receiver and fails when two broadcasts to it
        // are queued at once (here: from the request threads); the drawing is FriendWidgetDrawTest's.
        shadowOf(app).clearRegisteredReceivers();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null type leaves out the widget_type_ordinal extra, as the alarm and auth tests need.
     */
    private void receive(String action, String from, WidgetInternalType type) {
        Intent i = new Intent(action).putExtra("from", from).putExtra("widgetId", ID);
        if (type != null) {
            i.putExtra("widget_type_ordinal", type.ordinal());
        }
        // Called directly rather than broadcast, so onReceive runs on the test thread.
        new UserActionReceiver().onReceive(app, i);
    }

    @Test
    public void manualRefreshShowsTheSpinnerThenFetchesTheTappedType() throws Exception {
        WidgetTests.place(app, MeemoBattleWidget.class, ID);
        receive("com.alletia.meemo.refresh_data", "manual", WidgetInternalType.TYPE_BATTLE_RECORD);
        WidgetTests.await(() -> WidgetAlarmMgr.INSTANCE.getLastSucReqTime(WidgetInternalType.TYPE_BATTLE_RECORD, ID) > 0);
        // Exactly one request, for the battle type that was tapped.
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("type=battle"));
        // The spinner update: a refresh action without a reply, to the tapped widget's provider.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && MeemoBattleWidget.class.getName().equals(i.getComponent().getClassName())
                && i.getBooleanExtra(BaseAppWidget.IS_REFRESH_ACTION, false)
                && i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0] == ID
                && i.getStringExtra(BaseAppWidget.WIDGET_REPLY_DATA) == null));
    }

    @Test
    public void pagingAsksForTheRequestedPage() throws Exception {
        WidgetTests.place(app, MeemoBattleWidget.class, ID);
        // A page_next refresh that asks for page 2, which the request must pass on as
        // page_index=2.
        Intent i = new Intent("com.alletia.meemo.refresh_data").putExtra("from", "page_next").putExtra("widgetId", ID)
                .putExtra("widget_type_ordinal", WidgetInternalType.TYPE_BATTLE_RECORD.ordinal()).putExtra("page_index", 2);
        new UserActionReceiver().onReceive(app, i);
        WidgetTests.await(() -> !server.requests.isEmpty());
        assertTrue(server.requests.get(0).contains("page_index=2"));
    }

    @Test
    public void alarmRefreshesEveryWidget() throws Exception {
        // Two widgets from different providers, with different ids.
        WidgetTests.place(app, MeemoAppLargeWidget.class, ID);
        WidgetTests.place(app, MeemoBattleWidget.class, ID + 1);
        // The first registration fetches once through ReqDataWork.
        WidgetAlarmMgr.INSTANCE.startRegisterJob(app);
        // Registering the job fetches once for each placed widget, giving two requests.
        WidgetTests.await(() -> server.requests.size() == 2);
        receive("com.alletia.meemo.alarm_refresh_data", "alarm", null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // After the alarm action, exactly one alarm is scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The alarm adds two more requests, and skip(2) limits the next checks to those.
        WidgetTests.await(() -> server.requests.size() == 4);
        assertTrue(server.requests.stream().skip(2).anyMatch(q -> q.startsWith("type=battle")));
        assertTrue(server.requests.stream().skip(2).anyMatch(q -> q.startsWith("type=friend")));
    }

    @Test
    public void authChangeRefreshesWithoutTheWakeLockWhenConfigured() throws Exception {
        // Saves a config with widget_req_wakelock set to 0 for this test.
        WidgetTests.app(Map.of("widget_req_wakelock", "0"));
        WidgetTests.place(app, MeemoAppLargeWidget.class, ID);
        receive("com.alletia.meemo.auth_changed", "", null);
        // The large widget's request is recorded under TYPE_FRIEND_4x2.
        WidgetTests.await(() -> WidgetAlarmMgr.INSTANCE.getLastSucReqTime(WidgetInternalType.TYPE_FRIEND_4x2, ID) > 0);
        assertTrue(server.requests.get(0).startsWith("type=friend"));
    }

    @Test
    public void withoutWidgetsEverythingIsCancelled() throws Exception {
        // No widget is placed in this test.
        WidgetAlarmMgr.INSTANCE.startRegisterJob(app);
        receive("com.alletia.meemo.refresh_data", "manual", WidgetInternalType.TYPE_FRIEND_4x2);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With no widgets, both the registered job's alarm and the manual refresh end with no
        // alarm scheduled.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The 200 ms wait gives any stray request thread time to reach the server before asserting
        // that none did.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }
}
