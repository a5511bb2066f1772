/*
 * Builds a GameActivity under Robolectric and drives the recorder's floating panels through
 * RecordManager: the bubble, the expanded menu, the permission and message panels, and the debug
 * console. Status codes go in through RecordService.sendStatus, and the main looper is advanced
 * with idle so that UI work posted there runs before the asserts. setUp nulls or clears each
 * static the recorder keeps, then creates the activity, a fresh RedDotSettings and the manager,
 * and hooks a listener that records "id,code,info" events. Helpers show the bubble at a screen
 * ratio, open the menu from it, and simulate a drag.
 */
package com.rallaria.srp.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrivel.ue4.GameActivity;
import com.rallaria.pandora.srp.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating record panels and the debug console over the start's activity (the engine host
 * stand-in, which initialises the recorder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.rallaria.pandora.srp.sdk"})
public class RecordPanelTest {
    private GameActivity activity;
    private RecordManager manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The recorder keeps its state in statics, which live on from test to test.
        RecordManager.instance = null;
        RecordStatusDispatcher.dispatcher.table.clear();
        RuntimePermissionDialog.current = null;
        RecordDialog.redDotVisible = false;
        ConfigStore.values.clear();
        // instance was nulled above, so getInstance below builds a new manager against this
        // activity.
        SettingsStore.instance = null;
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        RedDotSettings.instance = new RedDotSettings();
        manager = RecordManager.getInstance();
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
    }

    // Advances Robolectric's main looper by ms and runs the tasks due in that window; the tip test
    // relies on this to skip three seconds.
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // A panel counts as shown only when it is flagged added and its content view has a parent, so
    // a removed panel fails both checks.
    private static boolean onScreen(FloatPanel panel) {
        return panel.added && panel.contentView.getParent() != null;
    }

    private RecordDialog showBubble(float x, float y) {
        // The panel is read back after a 50 ms idle so any posted work has run.
        manager.showAt(activity, false, x, y);
        idle(50);
        return manager.panel;
    }

    private ExpandDialog openMenu() {
        // Taps the centred bubble's root layout and returns the menu that replaces it.
        showBubble(0.5f, 0.5f).floatView.rootLayout.performClick();
        idle(50);
        return manager.clickPanel;
    }

    @Test
    public void bubbleShowsAtRatioAndCloses() throws Exception {
        RecordDialog bubble = showBubble(0.25f, 0.5f);
        assertTrue(onScreen(bubble));
        assertEquals(RecordDialog.RecordState.INIT, bubble.state);
        // The centre is given as fractions of the screen and must match the requested 0.25 and 0.5
        // within 0.01.
        PointF centre = bubble.getCenterRatio();
        assertEquals(0.25f, centre.x, 0.01f);
        assertEquals(0.5f, centre.y, 0.01f);

        // dismiss returns true when a bubble was showing and marks it removed.
        assertTrue(manager.dismiss());
        assertTrue(bubble.removed);
        assertFalse(onScreen(bubble));
    }

    @Test
    public void tapOnBubbleOpensExpandedMenu() {
        RecordDialog bubble = showBubble(0.5f, 0.5f);
        bubble.floatView.rootLayout.performClick();
        idle(50);

        // The tap swaps the panels: the bubble is removed and manager.panel cleared before the
        // menu shows.
        assertTrue(bubble.removed);
        assertNull(manager.panel);
        ExpandDialog menu = manager.clickPanel;
        assertTrue(onScreen(menu));
        assertNotNull(menu.recordButton);
    }

    @Test
    public void recordButtonStartsThroughManagerAndBubbleFollowsStatus() {
        ExpandDialog menu = openMenu();
        menu.recordButton.performClick();
        // The manager asks the system for the capture consent.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DefaultRecordMgr.REQUEST_MEDIA_PROJECTION, consent.requestCode);

        // Status 1002 is sent without a service; the menu goes away and the bubble comes back in
        // RECORDING with its label at 00:00.
        RecordService.sendStatus(null, 1002, null);
        idle(50);
        assertTrue(menu.removed);
        RecordDialog bubble = manager.panel;
        RecordControlView view = bubble.floatView;
        assertEquals(RecordDialog.RecordState.RECORDING, bubble.state);
        assertEquals(View.VISIBLE, view.label.getVisibility());
        assertEquals("00:00", view.label.getText().toString());
        // the wheel fills toward the shortest recording kept
        assertEquals(View.VISIBLE, view.progressWheel.getVisibility());

        // A tap stops: the bubble waits for the encoder, then offers the file.
        view.rootLayout.performClick();
        // The state changes on the tap itself, with no idle, while 1000 with a path moves the
        // bubble on to PREVIEW and hides the progress view.
        assertEquals(RecordDialog.RecordState.ENCODING, bubble.state);
        assertEquals(View.VISIBLE, view.progressView.getVisibility());
        RecordService.sendStatus(null, 1000, new Object[] {"/tmp/a.mp4"});
        idle(50);
        assertEquals(RecordDialog.RecordState.PREVIEW, bubble.state);
        assertEquals(View.GONE, view.progressView.getVisibility());
    }

    @Test
    public void failedStartOrStopBringsBubbleBackToInit() {
        ExpandDialog menu = openMenu();
        menu.recordButton.performClick();
        // 1003 right after the record tap closes the menu and shows the bubble in INIT; the second
        // half checks that 1001 with an empty path does the same for a recording started directly.
        RecordService.sendStatus(null, 1003, null);
        idle(50);
        assertTrue(menu.removed);
        assertTrue(onScreen(manager.panel));
        assertEquals(RecordDialog.RecordState.INIT, manager.panel.state);

        manager.startRecording(activity);
        RecordService.sendStatus(null, 1001, new Object[] {""});
        idle(50);
        assertEquals(RecordDialog.RecordState.INIT, manager.panel.state);
        assertEquals(View.GONE, manager.panel.floatView.label.getVisibility());
    }

    @Test
    public void recordingTimeLeavesOutPauses() {
        manager.startRecording(activity);
        RecordControlView view = manager.panel.floatView;
        // The timer is cancelled so it cannot refresh the label while startTime and pausedDuration
        // are set by hand.
        view.cancelTimer();
        // Worked numbers: startTime moved back by 65000 ms with 4000 ms paused leaves 61000 ms, so
        // one refresh shows 01:01.
        view.startTime -= 65_000;
        view.pausedDuration = 4_000;
        new StateRefreshTask(manager.panel).run();
        idle(10);
        assertEquals("01:01", view.label.getText().toString());
        view.cancelTimer();
    }

    @Test
    public void videoManagerAndUiToggleSendEvents() {
        ExpandDialog menu = openMenu();
        menu.contentView.findViewById(R.id.btn_videomanager).performClick();
        // The video manager button sends event 4 with code 0 and empty info.
        assertEquals("4,0,", events.get(events.size() - 1));

        // Read before the tap so the test holds from either starting state: the event info is 0
        // when the UI was visible and 1 when hidden, and the text, the flag and isUIControlStatus
        // all flip.
        boolean visible = menu.uiVisible;
        menu.uiControlButton.performClick();
        assertEquals("7,0," + (visible ? "0" : "1"), events.get(events.size() - 1));
        assertEquals(activity.getString(visible ? R.string.psr_title_float_window_show_ui
                : R.string.psr_title_float_window_hide_ui), menu.uiControlText.getText().toString());
        assertEquals(!visible, ScreenRecordAssistant.isUIControlStatus());
    }

    @Test
    public void lockUnlockScaleAndPositionRatios() throws Exception {
        // The scale is set before the bubble exists and applies at layout: 64 dp times density
        // times 1.5, cast to int, for example 144 px at density 1.5.
        ScreenRecordAssistant.scaleRecorderDialog(1.5f, 1.5f);
        RecordDialog bubble = showBubble(0.5f, 0.5f);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (64 * density * 1.5f), bubble.floatView.rootLayout.getLayoutParams().width);

        // While locked, a 40 px drag leaves the window x alone; once unlocked, the same drag moves
        // it by exactly 40.
        ScreenRecordAssistant.lockRecorderPosition();
        int x = bubble.getWindowParams().x;
        drag(bubble, 40);
        assertEquals(x, bubble.getWindowParams().x);

        ScreenRecordAssistant.unLockRecorderPosition();
        drag(bubble, 40);
        assertEquals(x + 40, bubble.getWindowParams().x);
        // The x in the position-percent JSON equals the bubble's centre ratio, which is now past
        // 0.5 after the move right from the centre.
        JSONObject ratio = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        assertEquals(bubble.getCenterRatio().x, (float) ratio.getDouble("x"), 0.001f);
        assertTrue(ratio.getDouble("x") > 0.5);
    }

    private static void drag(MovableClickFloatPanel panel, float dx) {
        // Down, move and up events sit dx pixels apart on x at 10 ms steps; the up event must be
        // consumed.
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        assertTrue(panel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + dx, 10, 0)));
    }

    @Test
    public void redDotFollowsUpdates() {
        RecordDialog bubble = showBubble(0.5f, 0.5f);
        ScreenRecordAssistant.updateRedDot(true);
        idle(10);
        assertEquals(View.VISIBLE, bubble.floatView.redDot.getVisibility());
        // The update also persists is_open_red_dot in the qmi.srp.setting preferences.
        assertTrue(activity.getSharedPreferences("qmi.srp.setting", 0).getBoolean("is_open_red_dot", false));

        ScreenRecordAssistant.updateRedDot(false);
        idle(10);
        assertEquals(View.GONE, bubble.floatView.redDot.getVisibility());
    }

    @Test
    public void bubbleBackFromTheMenuShowsTheRedDotSetWhileItWasOpen() {
        // Each round sets the opposite value before opening the menu and the wanted one while the
        // menu is open, so the bubble brought back by ic_back must reflect the latest update, not
        // the one it had before.
        for (boolean dot : new boolean[] {false, true}) {
            showBubble(0.5f, 0.5f);
            ScreenRecordAssistant.updateRedDot(!dot);
            idle(10);
            ExpandDialog menu = openMenu();
            ScreenRecordAssistant.updateRedDot(dot);
            idle(10);
            menu.contentView.findViewById(R.id.ic_back).performClick();
            idle(50);
            assertEquals(dot ? View.VISIBLE : View.GONE, manager.panel.floatView.redDot.getVisibility());
        }
    }

    @Test
    public void lowSpaceTipShowsForThreeSeconds() {
        RecordDialog bubble = showBubble(0.5f, 0.5f);
        RecordControlView view = bubble.floatView;
        // The tip borrows the bubble's label; after 3000 ms of looper time the label hides and
        // statusText is cleared.
        ScreenRecordAssistant.notifySpaceNotEnough();
        idle(10);
        assertEquals(activity.getString(R.string.psr_space_not_enough_tips), view.label.getText().toString());
        assertEquals(View.VISIBLE, view.label.getVisibility());

        idle(3000);
        assertEquals(View.GONE, view.label.getVisibility());
        assertNull(view.statusText);
    }

    @Test
    public void permissionDialogReportsGranted() {
        // The refused answer, forwarded by the game, is in ScreenRecorderTest.
        List<String> answers = new ArrayList<>();
        // run is called directly on the test thread; the dialog opens, and the activity records a
        // RECORD_AUDIO request whose code the result is routed back with.
        new PermissionRequestTask(activity, (permission, granted) -> answers.add(permission + "=" + granted),
                Manifest.permission.RECORD_AUDIO).run();
        RuntimePermissionDialog dialog = RuntimePermissionDialog.current;
        assertTrue(onScreen(dialog));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The grant goes through ScreenRecordAssistant, which closes the dialog and calls the
        // callback once with true.
        ScreenRecordAssistant.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(10);
        assertTrue(dialog.removed);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO + "=true"), answers);
    }

    @Test
    public void messagePanelShowsTextUntilTapped() {
        List<String> closed = new ArrayList<>();
        new ShowMessagePanelTask(activity, () -> closed.add("closed"), "hello").run();
        MessagePanel panel = MessagePanel.current;
        assertTrue(onScreen(panel));
        // The panel's first child is the text view; tapping it closes the panel, clears
        // MessagePanel.current and runs the callback exactly once.
        TextView text = (TextView) panel.contentView.getChildAt(0);
        assertEquals("hello", text.getText().toString());

        text.performClick();
        assertTrue(panel.removed);
        assertNull(MessagePanel.current);
        assertEquals(List.of("closed"), closed);
    }

    @Test
    public void debugConsoleControls() {
        ScreenRecordAssistant.showConsole();
        FloatConsoleView console = manager.overlay;
        assertNotNull(console.getParent());
        // The overlay's root is 100 px wide, and the toggle button reveals the scroll container.
        assertEquals(100, console.consoleRoot.getLayoutParams().width);
        console.toggleButton.performClick();
        assertEquals(View.VISIBLE, console.scrollContainer.getVisibility());

        ((RadioGroup) console.findViewById(R.id.log_level_radio_group)).check(R.id.log_level_error);
        // Picking error sets LogUtil.traceLevel to 48, and choosing 1080 quality stores 3 under
        // config key 100001.
        assertEquals(48, LogUtil.traceLevel);
        ((RadioGroup) console.findViewById(R.id.log_level_radio_group)).check(R.id.log_level_all);
        ((RadioGroup) console.findViewById(R.id.quality_radio_group)).check(R.id.quality_1080);
        assertEquals(3, ConfigStore.getInt(100001, -1));

        // Opening the panel and asking for permissions are licence-guarded: they answer auth fail.
        console.findViewById(R.id.btn_open_float_window).performClick();
        console.findViewById(R.id.btn_request_album_permission).performClick();
        console.findViewById(R.id.btn_request_microphone_permission).performClick();
        // Each of the three buttons answers through the listener with -1000 and auth fail, under
        // ids 6, 1000 and 1001 in click order.
        assertEquals(List.of("6,-1000,auth fail", "1000,-1000,auth fail", "1001,-1000,auth fail"), events);
        console.findViewById(R.id.btn_close_float_window).performClick();
        assertNull(manager.panel);

        // The close button drops the manager's overlay and detaches the console from its parent.
        console.findViewById(R.id.btn_close).performClick();
        assertNull(manager.overlay);
        assertNull(console.getParent());
    }
}
