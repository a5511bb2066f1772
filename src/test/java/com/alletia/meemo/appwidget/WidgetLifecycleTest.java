/*
 * Calls onEnabled, onDisabled and onDeleted on new provider instances. The tests check the
 * scheduled alarms, the widget-type bits kept in UserMgr, the install records in
 * WidgetInstallHelper, and report lines logged under the "Report" tag.
 */
package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType;
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType;
import com.alletia.meemo.appwidget.util.WidgetInstallHelper;
import com.alletia.meemo.utils.UserMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** First widget placed, last one removed, one deleted. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLifecycleTest {
    private Application app;
    /**
     * The AlarmManager as seen through Robolectric, so scheduled alarms can be counted.
     */
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = WidgetTests.app(Map.of());
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Matches on a substring, so any report line containing "name=" followed by the given name
     * counts.
     */
    private boolean reported(String name) {
        return ShadowLog.getLogsForTag("Report").stream().anyMatch(l -> l.msg.contains("name=" + name));
    }

    @Test
    public void enableRegistersTheAlarmAndReportsARecordedInstall() {
        // Records a battle install before the provider is enabled, so onEnabled finds a recorded
        // install to report.
        WidgetInstallHelper.INSTANCE.setInstallingWidget(WidgetType.TYPE_BATTLE_RECORD, false);
        WidgetTests.place(app, battleWidget(), 3);
        new com.alletia.meemo.appwidget.battle.MeemoBattleWidget().onEnabled(app);
        // Only the battle bit is set, because only the battle widget is placed.
        assertEquals(AppWidgetHelper.BIT_WIDGET_TYPE_BATTLE, UserMgr.getInstance().getWidgetType());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(reported("widget_add"));
    }

    @Test
    public void disableOfTheLastWidgetClearsInstallInfoAndTheAlarm() {
        WidgetInstallHelper.INSTANCE.setInstallingWidget(WidgetType.TYPE_FRIEND, false);
        // The alarm is registered first so that the test shows onDisabled removing it.
        WidgetAlarmMgr.INSTANCE.startRegisterJob(app);
        new MeemoAppLargeWidget().onDisabled(app);
        assertTrue(reported("widget_delete"));
        assertFalse(WidgetInstallHelper.INSTANCE.isInstallRecorded(WidgetInternalType.TYPE_FRIEND_4x2));
        // No widget is placed, so nothing is left that needs the alarm.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void disableKeepsTheAlarmWhileAnotherWidgetIsPlaced() {
        // A small widget stays placed, so disabling the large provider keeps the alarm.
        WidgetTests.place(app, MeemoAppSmallWidget.class, 4);
        WidgetAlarmMgr.INSTANCE.startRegisterJob(app);
        new MeemoAppLargeWidget().onDisabled(app);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void deleteForgetsTheIds() {
        // The ids are added to the helper's own list without placing any widget.
        AppWidgetHelper.INSTANCE.addAppWidgetIds(new int[] {5, 6});
        new MeemoAppLargeWidget().onDeleted(app, new int[] {5});
        assertFalse(AppWidgetHelper.INSTANCE.getAppWidgetIds().contains(5));
        assertTrue(AppWidgetHelper.INSTANCE.getAppWidgetIds().contains(6));
    }

    /**
     * Returns the battle widget class, written with its full package name.
     */
    private static Class<com.alletia.meemo.appwidget.battle.MeemoBattleWidget> battleWidget() {
        return com.alletia.meemo.appwidget.battle.MeemoBattleWidget.class;
    }
}
