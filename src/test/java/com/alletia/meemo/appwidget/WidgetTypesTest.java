/*
 * Checks how AppWidgetHelper maps between DartAppWidgetType ordinals, WidgetType ordinals and
 * provider classes, and what it reports about placed widgets. Both tests then switch on combine
 * flags partway through and show the results changing.
 */
package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alletia.meemo.appwidget.WidgetCommonType.DartAppWidgetType;
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType;
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget;
import com.alletia.meemo.appwidget.calendar.MeemoActivityCalendarWidget;
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget;
import configflag.ConfigFlagReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Dart and native type mappings, and what the app learns about placed widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTypesTest {
    /**
     * The helper singleton under test.
     */
    private final AppWidgetHelper h = AppWidgetHelper.INSTANCE;
    private Application app;

    @Before
    public void setUp() {
        app = WidgetTests.app(Map.of());
    }

    @Test
    public void typeMappings() {
        assertEquals(WidgetType.TYPE_PK.ordinal(), h.getWidgetTypeFromDartType(DartAppWidgetType.PK_HOMESTEAD.ordinal()));
        assertEquals(WidgetType.TYPE_FRIEND_SMALL.ordinal(),
                h.getWidgetTypeFromDartType(DartAppWidgetType.ONLINE_FRIEND_SMALL.ordinal()));
        assertEquals(DartAppWidgetType.PK_HOMESTEAD.ordinal(), h.getDartAppType(WidgetType.PK_HOMESTEAD_PLACEHOLDER.ordinal()));
        // An unknown Dart type such as 99 falls back to ONLINE_FRIEND, and to TYPE_FRIEND below.
        assertEquals(DartAppWidgetType.ONLINE_FRIEND.ordinal(), h.getDartAppType(99));
        assertEquals(WidgetType.TYPE_FRIEND, h.convertDartWidgetTypeToWidgetType(99));
        // A negative ordinal gives null, not a default type.
        assertNull(h.getWidgetType(-1));
        assertEquals(MeemoActivityCalendarWidget.class, h.getWidgetClass(WidgetType.TYPE_ACTIVITY.ordinal()));
        assertEquals(MeemoBattleWidget.class, h.getWidgetClass(WidgetType.TYPE_BATTLE_RECORD.ordinal()));
        // Without the combine flag, a battle request is left as it is.
        assertEquals(DartAppWidgetType.BATTLE_RECORD.ordinal(),
                h.convertWidgetTypeIfNeed(DartAppWidgetType.BATTLE_RECORD.ordinal()));

        // The combine experiment installs the large friend widget for a battle request.
        WidgetTests.pbConfig(Map.of("install_combine_req", "1"));
        // With install_combine_req set to 1 in the PB config, the battle type now maps to the
        // large friend widget class.
        assertEquals(MeemoAppLargeWidget.class, h.getWidgetClass(WidgetType.TYPE_BATTLE_RECORD.ordinal()));
        assertEquals(DartAppWidgetType.ONLINE_FRIEND.ordinal(),
                h.convertWidgetTypeIfNeed(DartAppWidgetType.BATTLE_RECORD.ordinal()));
    }

    @Test
    public void installedWidgetQueries() {
        assertFalse(h.hasAddedWidget(app));
        assertEquals(0, h.getInstalledWidgetTypes(app));
        WidgetTests.place(app, MeemoAppLargeWidget.class, 1);
        WidgetTests.place(app, MeemoAppLargeWidget.class, 2);
        WidgetTests.place(app, MeemoPopularVSWidget.class, 3);
        assertTrue(h.hasAddedWidget(app));
        assertTrue(h.hasAddWidgetPK(app));
        // Bits are ORed together, so two large widgets still set the large bit only once. The 8
        // comes in with the widget placed at id 3.
        assertEquals(AppWidgetHelper.BIT_WIDGET_TYPE_LARGE | 8, h.getInstalledWidgetTypes(app));
        assertEquals(AppWidgetHelper.BIT_WIDGET_TYPE_LARGE, h.getWidgetTypeEnum(app, 2));
        // Siblings are every id of the same provider, including the one asked about.
        assertArrayEquals(new int[] {1, 2}, h.getSiblingIds(app, 1));
        assertArrayEquals(new int[] {3}, h.getPkWidgetIds(app));
        assertEquals(1, h.getFriendPartialWidgetIds(app).length);
        // With no small widget placed, the result is null, not an empty array.
        assertNull(h.getWidgetId(app, MeemoAppSmallWidget.class));

        // Both combine flags: a large widget also counts as the battle widget.
        WidgetTests.app(Map.of("return_combine_flag", "1"));
        // The second flag goes through ConfigFlagReader. return_combine_flag was just saved in the
        // widget config.
        ConfigFlagReader.setFlag(app, "install_combine_req", true);
        // The battle bit is added although no battle widget is placed.
        assertEquals(AppWidgetHelper.BIT_WIDGET_TYPE_LARGE | 8 | AppWidgetHelper.BIT_WIDGET_TYPE_BATTLE,
                h.getInstalledWidgetTypes(app));
    }
}
