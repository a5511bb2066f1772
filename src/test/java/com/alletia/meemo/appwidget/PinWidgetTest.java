/*
 * Tests installWidgetFromDartType through the pin-request path. setUp registers a listener that
 * appends every AddState to a list, and the shadow AppWidgetManager decides whether pinning is
 * supported. Callbacks are posted to the main looper, so each test idles it before reading the
 * list. The tests cover a successful pin (widget placed, toast shown, install recorded), the
 * install screen used when failure detection is on, and a refused pin.
 */
package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.alletia.meemo.appwidget.AppWidgetHelper.AddState;
import com.alletia.meemo.appwidget.WidgetCommonType.DartAppWidgetType;
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType;
import com.alletia.meemo.appwidget.dialog.WidgetInstallingActivity;
import com.alletia.meemo.appwidget.util.WidgetInstallHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pinning a widget from a Dart type, and the result the listener hears. */
@RunWith(RobolectricTestRunner.class)
public class PinWidgetTest {
    private Application app;
    /**
     * A new list for each test instance. setUp points the singleton's listener at it, so states
     * from earlier tests never reach it.
     */
    private final List<AddState> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = WidgetTests.app(Map.of());
        AppWidgetHelper.INSTANCE.setAddWidgetListener(states::add);
    }

    @Test
    public void pinnedWidgetIsPlacedAndReported() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        AppWidgetHelper.INSTANCE.installWidgetFromDartType(app, DartAppWidgetType.ONLINE_FRIEND_SMALL.ordinal());
        // Runs the queued main-thread work so that ADD_SUC is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AddState.ADDING, AddState.ADD_SUC), states);
        assertEquals(1, AppWidgetHelper.INSTANCE.getWidgetId(app, MeemoAppSmallWidget.class).length);
        assertEquals(app.getString(R.string.add_widget_success), ShadowToast.getTextOfLatestToast());
        assertEquals(true, WidgetInstallHelper.INSTANCE.isInstallRecorded(WidgetInternalType.TYPE_FRIEND_2x2));
    }

    @Test
    public void withFailureDetectTheInstallingScreenPins() {
        // Failure detection is read from the PB config, which pbConfig stores as JSON.
        WidgetTests.pbConfig(Map.of("enable_flutter_install_widget_failure_detect", "1"));
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        AppWidgetHelper.INSTANCE.installWidgetFromDartType(app, DartAppWidgetType.PK.ordinal());
        // The shadow application only records the start intent. The activity is built from that
        // intent on the next line.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetInstallingActivity.class.getName(), screen.getComponent().getClassName());
        // setup drives the activity through create, start and resume.
        WidgetInstallingActivity activity = Robolectric.buildActivity(WidgetInstallingActivity.class, screen).setup().get();
        // The pin callback arrives; the next check (a second later) closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(AddState.ADDING, AddState.ADD_SUC), states);
        assertEquals(1, AppWidgetHelper.INSTANCE.getPkWidgetIds(app).length);
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void refusedPinIsAFailure() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false);
        AppWidgetHelper.INSTANCE.installWidgetFromDartType(app, DartAppWidgetType.PK.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects one refused pin to report ADD_FAIL twice.
        assertEquals(List.of(AddState.ADD_FAIL, AddState.ADD_FAIL), states);
        // The pinning flag is cleared after the failure.
        assertEquals(false, AppWidgetHelper.INSTANCE.isPinningAppWidget());
    }
}
