/*
 * Robolectric tests that drive MeemoBGService through Intent actions and check what each action
 * does. send turns alternating key/value pairs into extras, runs onStartCommand, and idles the
 * main looper so posted work finishes before the assertions. Effects are read from the engine
 * route, from lines logged under the tag Report (counted by reports), from started activities
 * (nextClub) and from stored settings. The download scenarios point the assets setting at an
 * AssetsServer.
 */
package com.alletia.flutter.im;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;

import com.alletia.flutter.MeemoSDK;
import com.alletia.flutter.engine.AssetsLoader;
import com.alletia.flutter.engine.AssetsServer;
import com.alletia.flutter.utils.AuthUtil;
import com.alletia.meemo.appwidget.WidgetTests;
import com.alletia.meemo.utils.AppConfigs;
import com.alletia.meemo.utils.MMKVUtil;
import com.alletia.meemo.utils.UserMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import bgengine.BgEngine;
import configflag.ConfigFlagReader;
import io.flutter.embedding.android.FlutterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeemoBGServiceTest {
    private Application app;
    private MeemoBGService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfigs.setContext(app);
        // Environment 1 is where debugCommandsRunOnlyInTheTestEnvironment expects debug commands
        // to do nothing; environment 0 is where they run.
        UserMgr.getInstance().setEnv(1);
        // One service is created per test, and every send goes to this instance.
        service = Robolectric.buildService(MeemoBGService.class).create().get();
    }

    /**
     * Extras alternate key and value: send("a", "k", 1, "r", "/x") puts int k=1 and String r="/x".
     * A value other than Integer or Boolean is cast to String, and an odd count fails at extras[i
     * + 1].
     */
    private int send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        // Flags 0 and start id 1; the returned start mode is what bindUnbindAndTheStickyChoice
        // checks.
        int result = service.onStartCommand(intent, 0, 1);
        // Runs the work the command posted to the main thread, so its reports and started
        // activities exist when send returns.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Counts Report lines that contain every part, so reports("name=x", "openid=u1") ignores an x
     * line for another user. The log keeps growing within a test, so counts are cumulative.
     */
    private static long reports(String... parts) {
        return ShadowLog.getLogsForTag("Report").stream()
                .filter(l -> List.of(parts).stream().allMatch(l.msg::contains)).count();
    }

    /**
     * Takes the next started activity and fails unless it is a FlutterActivity; returns null when
     * nothing was started.
     */
    private Intent nextClub() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) assertEquals(FlutterActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Builds a running FlutterActivity on the route /club, so a test can check whether a command
     * finishes it.
     */
    private FlutterActivity openClub() {
        MeemoSDK.INSTANCE.isClubRunning(app);
        return Robolectric.buildActivity(FlutterActivity.class,
                FlutterActivity.withNewEngine().initialRoute("/club").build(app)).setup().get();
    }

    @Test
    public void lobbyAndAuthChangesDriveTheEngine() {
        AuthUtil.saveGameInfo(app, "sns-lobby");
        UserMgr.getInstance().init("/club");
        MMKVUtil.encodeString("push_token", "tk1");
        // The lobby brings the user: its token is bound, now and when it changes.
        send("enter_game_lobby", "init_router", "/club?openid=u1");
        assertEquals("/club?openid=u1", BgEngine.Companion.getRoute());
        // The bind report carries the lobby's openid and the token stored before the lobby was
        // entered.
        assertEquals(1, reports("name=bind_push_token", "openid=u1", "token=tk1"));
        send("update_token", "push_token", "tk2");
        // A changed token produces a second bind, counted on its own because the token differs.
        assertEquals(1, reports("name=bind_push_token", "openid=u1", "token=tk2"));

        AuthUtil.saveGameInfo(app, "sns-other");
        send("auth_info_change");
        // An auth change without init_router leaves the route as it was.
        assertEquals("/club?openid=u1", BgEngine.Companion.getRoute());
        send("auth_info_change", "init_router", "/club?a=2");
        assertEquals("/club?a=2", BgEngine.Companion.getRoute());
        // The same auth info again changes nothing.
        send("auth_info_change", "init_router", "/club?a=3");
        assertEquals("/club?a=2", BgEngine.Companion.getRoute());
        send("logout");
        // Logout reports the user that the lobby brought.
        assertEquals(1, reports("name=game_logout", "openid=u1"));
    }

    @Test
    public void logoutForgetsTheLoginAndReportsIt() {
        AuthUtil.saveGameInfo(app, "sns");
        UserMgr.getInstance().init("/club?openid=u2");
        send("logout");
        // Logout empties the stored sns info.
        assertEquals("", AuthUtil.getSnsInfo());
        assertEquals(1, reports("customPerf", "name=game_logout", "openid=u2"));
    }

    @Test
    public void pushTokenIsBoundOncePerUserAndToken() {
        UserMgr.getInstance().init("/club?openid=u3");
        send("update_token", "push_token", "t3");
        // The repeated t3 produces no second report.
        send("update_token", "push_token", "t3");
        assertEquals(1, reports("name=bind_push_token", "openid=u3", "token=t3"));
        send("update_token", "push_token", "t4");
        assertEquals(1, reports("name=bind_push_token", "token=t4"));
    }

    @Test
    public void pinWidgetRequestFollowsTheUniversalSwitch() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        send("pin_widget_request", "game_req_widget_type", 1);
        // Even without the universal switch, the request reports its widget type.
        assertEquals(1, reports("name=add_widget_action", "type=1"));

        WidgetTests.pbConfig(Map.of("universalWidgetInstallEnable", "1"));
        send("pin_widget_request", "game_req_widget_type", 2, "init_router", "/club?from=pin");
        assertEquals(1, reports("name=add_widget_action", "type=2"));
        // With pinning supported and the switch on, no club is opened.
        assertNull(nextClub());
        // A launcher that cannot pin: the club opens instead.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false);
        send("pin_widget_request", "game_req_widget_type", 2, "init_router", "/club?from=pin");
        assertEquals("/club?from=pin", nextClub().getStringExtra("route"));
    }

    @Test
    public void launchClubOpensTheClubUnlessItCarriedAnInstallRequest() {
        WidgetTests.pbConfig(Map.of("switch_bits", "1", "universalWidgetInstallEnable", "1"));
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        // ticket and game_scene are query values that the launch report carries in different
        // forms.
        String router = "/club?openid=u5&ticket=t&game_scene=lobby";
        // The club's screen is declared, with its picture-in-picture window.
        shadowOf(app).checkActivities(true);
        send("launch_club", "init_router", router);
        Intent club = nextClub();
        assertEquals(router, club.getStringExtra("route"));
        ActivityInfo info = app.getPackageManager().resolveActivity(club, 0).activityInfo;
        assertTrue((info.flags & ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE) != 0);
        // The report shows game_scene's value, but "1" for the ticket instead of its value t.
        assertEquals(1, reports("name=launch_sdk_start", "openid=u5", "\"game_scene\":\"lobby\"", "\"ticket\":\"1\""));

        // With a widget type, the launch becomes an install request: no club opens and one widget
        // report appears.
        send("launch_club", "init_router", router, "game_req_widget_type", 1);
        assertNull(nextClub());
        assertEquals(1, reports("name=add_widget_action", "type=1"));
    }

    @Test
    public void launchClubInAGhostProcessWaitsForTheAssets() throws Exception {
        // The ":club" suffix makes the service see itself in a separate process, where the club
        // waits for downloaded assets.
        ShadowApplication.setProcessName(app.getPackageName() + ":club");
        AssetsServer server = new AssetsServer();
        try {
            server.describe(server.md5);
            send("launch_club", "init_router", "/club?g=1");
            // peek leaves the intent queued for nextClub.
            AssetsServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent club = nextClub();
            assertEquals("/club?g=1", club.getStringExtra("route"));
            // assets_dir names a folder that holds the unpacked archive.
            assertTrue(new File(club.getStringExtra("assets_dir"), "flutter_assets/AssetManifest.json").exists());

            // With no assets description the launch fails, is reported once, and no club starts.
            MMKVUtil.encodeString("flutter_assets_info", "");
            send("launch_club", "init_router", "/club?g=2");
            AssetsServer.await(() -> reports("name=launch_sdk_failed") > 0);
            assertEquals(1, reports("name=launch_sdk_failed"));
            assertNull(nextClub());
        } finally {
            server.stop();
            // Restores the process name so later tests run as the main process.
            ShadowApplication.setProcessName(app.getPackageName());
        }
    }

    @Test
    public void gameStartClosesTheVideoWindowAndStopsTheDownload() throws Exception {
        FlutterActivity club = openClub();
        club.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        AssetsServer server = new AssetsServer();
        // The loader callback may come from another thread, hence a thread-safe list.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        try {
            // At 300 ms per 1 KB chunk, the download is still running when game_start arrives.
            server.chunkDelayMs = 300;
            server.describe(server.md5);
            AssetsLoader.Companion.getInstance().ensureAssets(app, (code, msg, info) -> codes.add(code));
            // init_router is sent as a Boolean here.
            send("game_start", "init_router", true);
            AssetsServer.await(() -> !codes.isEmpty());
        } finally {
            server.stop();
        }
        assertTrue(club.isFinishing());
        // The stopped download answers exactly one code, -1003, and the floating club is finished.
        assertEquals(List.of(-1003), codes);
    }

    @Test
    public void closePipClosesOnlyAFloatingClub() {
        // With no club open, the command must simply pass.
        send("sns.action.CLOSE_PIP");
        FlutterActivity club = openClub();
        send("sns.action.CLOSE_PIP");
        // A club that is on screen but not floating stays open.
        assertFalse(club.isFinishing());
        club.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        send("sns.action.CLOSE_PIP");
        assertTrue(club.isFinishing());
    }

    @Test
    public void gameActivityLifecycleIsKept() {
        send("game_activity_lifecycle", "lifecycle", "onPause");
        assertEquals("onPause", GameLifecycleHandler.INSTANCE.getGameActivityState());
    }

    @Test
    public void debugCommandsRunOnlyInTheTestEnvironment() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        // Each send carries every extra that any command reads, so each command gets its inputs in
        // both rounds.
        String[][] commands = {{"self_kill"}, {"stop_service"}, {"isolate_proc_test"}, {"demo_pin_widget"}};
        // Environment 1 runs first and must change nothing, so the effects asserted after round 0
        // come only from that round; the widget count goes from 0 to 1.
        for (int env : new int[]{1, 0}) {
            UserMgr.getInstance().setEnv(env);
            for (String[] c : commands) {
                send(c[0], "cmd", "separate_proc_switch", "key", "sep_proc", "value", true,
                        "game_req_widget_type", 4);
            }
            // on holds only for env 0, where the process is killed, the service stops itself,
            // sep_proc is set and one type-4 widget report appears.
            boolean on = env == 0;
            assertEquals(on, ShadowProcess.wasKilled(Process.myPid()));
            assertEquals(on, shadowOf(service).isStoppedBySelf());
            assertEquals(on, ConfigFlagReader.getBoolean(app, "sep_proc"));
            assertEquals(on ? 1 : 0, reports("name=add_widget_action", "type=4"));
        }
    }

    @Test
    public void unknownActionIsReported() {
        send("no_such_action");
        assertEquals(1, reports("name=error_report", "extra=handleCmd_unhandled_action"));
    }

    @Test
    public void bindUnbindAndTheStickyChoice() {
        // Gives bindService a component and the service's own binder, so the bind connects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MeemoBGService.class), service.onBind(new Intent()));
        MeemoBGService.Companion.bindMeemoService(app);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        MeemoBGService.Companion.unbindMeemoService(app);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // The default answer is START_NOT_STICKY; the stored new_sticky flag turns it into
        // START_STICKY.
        assertEquals(Service.START_NOT_STICKY, send("logout"));
        MMKVUtil.encodeBool("new_sticky", true);
        assertEquals(Service.START_STICKY, send("logout"));
    }
}
