/*
 * Drives GoogleExtend's Google Play Games calls under Robolectric and checks the IMSDKResult each
 * call hands the listener: the retCode and thirdCode pair, and for successes the JSON in
 * retExtraJson. setUp starts a GameActivity and resets the static Play Games state (availability
 * status, player, signed-in flag, forced failure, two achievements) and GoogleExtend's mPlayer, so
 * every test starts signed out with the same data. answer() runs the queued main-looper work and
 * removes the newest result, so each call is checked right after it is made. Success is 1/1. The
 * tests expect 17 for no activity, 3 for an unavailable Play service, 13 for a disabled or
 * unconfigured manifest, 10 for no signed-in player and 9999 for a failed task.
 */
package com.tencent.imsdk.android.extend.google;

import android.content.Intent;
import android.os.Bundle;

import com.evrivel.ue4.GameActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementEntity;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;
import com.tencent.imsdk.android.tools.T;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleExtendTest {
    /**
     * This is the JSON expected for the player set in setUp (id p1, name Alice), and it is
     * compared as an exact string, so key order matters.
     */
    private static final String PLAYER_JSON = "{\"playerName\":\"Alice\",\"playerId\":\"p1\"}";
    /**
     * Every listener answer is appended here, and answer() takes them back out from the end.
     */
    private final List<IMSDKResult> results = new ArrayList<>();
    private final IMSDKResultListener<IMSDKResult> listener = results::add;
    private GameActivity activity;

    @Before
    public void setUp() {
        // The start hands the SDK its activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Drops the intents started during setup, so that init() sees the proxy intent from
        // initPlayGamesSdk as the next one.
        shadowOf(activity).clearNextStartedActivities();
        GoogleApiAvailability.sStatus = 0;
        PlayGames.sPlayer = new PlayerEntity("p1", "Alice");
        PlayGames.sSignedIn = false;
        PlayGames.sFailure = null;
        PlayGames.sAchievements.clear();
        // The arguments after the type are the total steps and the XP, as the JSON in
        // loadAchievementListsEach shows (a2 has totalStep 5 and xp 50).
        PlayGames.sAchievements.add(new AchievementEntity("a1", "First", "d1", Achievement.TYPE_STANDARD, 0, 100));
        PlayGames.sAchievements.add(new AchievementEntity("a2", "Steps", "d2", Achievement.TYPE_INCREMENTAL, 5, 50));
        // Static state in GoogleExtend outlives a test, and resetting mPlayer to null keeps one
        // test's sign-in from leaking into the next.
        ReflectionHelpers.setStaticField(GoogleExtend.class, "mPlayer", null);
    }

    /** The manifest's application meta-data, as the package manager hands it out. */
    private Bundle metaData() {
        // This is Robolectric's own mutable PackageInfo for the package, so values put here are
        // seen by later meta-data reads in the same test.
        return shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    private IMSDKResult answer() {
        // Runs whatever is queued on the main looper before reading, so an answer posted there
        // reaches the list. On an empty list, remove(-1) throws IndexOutOfBoundsException.
        shadowOf(getMainLooper()).idle();
        return results.remove(results.size() - 1);
    }

    private static void assertCodes(IMSDKResult result, int retCode, int thirdCode) {
        assertEquals(retCode, result.retCode);
        assertEquals(thirdCode, result.thirdCode);
    }

    /** Starts the proxy activity that initPlayGamesSdk asked for, and answers. */
    private IMSDKResult init() {
        GoogleExtend.initPlayGamesSdk(listener);
        // initPlayGamesSdk must start IMSDKProxyActivity. Building that activity from the same
        // intent runs its lifecycle, and the test requires it to finish itself before the answer
        // is read.
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMSDKProxyActivity.class.getName(), proxy.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(IMSDKProxyActivity.class, proxy).setup().get().isFinishing());
        return answer();
    }

    private void signIn() {
        GoogleExtend.signIn(listener);
        assertEquals(PLAYER_JSON, answer().retExtraJson);
    }

    @Test
    public void initRestoresEarlierLogin() {
        // The player is already signed in before init, so init alone must answer 1/1 with the
        // player JSON, without a separate signIn.
        PlayGames.sSignedIn = true;
        IMSDKResult result = init();
        assertCodes(result, 1, 1);
        assertEquals(PLAYER_JSON, result.retExtraJson);
    }

    @Test
    public void signInSignsThePlayerIn() {
        signIn();
        assertTrue(PlayGames.sSignedIn);
    }

    @Test
    public void loadAchievementListsEach() {
        // Two of a2's five steps are done before listing, which shows up as currentStep 2 with
        // totalStep 5.
        PlayGames.sAchievements.get(1).increment(2);
        signIn();
        GoogleExtend.loadAchievement(listener);
        IMSDKResult result = answer();
        assertCodes(result, 1, 1);
        // Only the incremental entry (type 1) carries totalStep and currentStep; the standard
        // entry a1 (type 0) has neither.
        assertEquals("[{\"id\":\"a1\",\"name\":\"First\",\"description\":\"d1\",\"state\":1,\"xp\":100,\"type\":0},"
                + "{\"id\":\"a2\",\"name\":\"Steps\",\"description\":\"d2\",\"state\":1,\"xp\":50,\"type\":1,"
                + "\"totalStep\":5,\"currentStep\":2}]", result.retExtraJson);
    }

    @Test
    public void unlockAchievementUnlocksIt() {
        signIn();
        GoogleExtend.unlockAchievement("a1", listener);
        assertCodes(answer(), 1, 1);
        assertEquals(Achievement.STATE_UNLOCKED, PlayGames.sAchievements.get(0).getState());
    }

    @Test
    public void increaseAchievementTellsWhetherUnlocked() {
        signIn();
        // a2 needs 5 steps. Adding 2 leaves it at 2 of 5, still locked, and adding 3 more brings
        // it to 5 of 5, so the second answer reports it unlocked.
        GoogleExtend.increaseAchievement("a2", 2, listener);
        assertEquals("{\"isUnlocked\":false}", answer().retExtraJson);
        GoogleExtend.increaseAchievement("a2", 3, listener);
        assertEquals("{\"isUnlocked\":true}", answer().retExtraJson);
    }

    @Test
    public void requestServerAuthCodeAnswersACodeForThePlayerAndClientId() throws Exception {
        // Sets the client id that the code request reads. Later the test changes it and expects a
        // different code, so the code must depend on the client id as well as on the player.
        metaData().putString("IMSDK_GOOGLE_CLIENT_KEY", "server-client-id");
        signIn();
        GoogleExtend.requestServerAuthCode(listener);
        IMSDKResult result = answer();
        assertCodes(result, 1, 1);
        JSONObject json = new JSONObject(result.retExtraJson);
        assertEquals("Alice", json.getString("playerName"));
        String code = json.getString("serverAuthCode");
        assertFalse(code.isEmpty());
        metaData().putString("IMSDK_GOOGLE_CLIENT_KEY", "other-client-id");
        GoogleExtend.requestServerAuthCode(listener);
        assertNotEquals(code, new JSONObject(answer().retExtraJson).getString("serverAuthCode"));
    }

    @Test
    public void noActivityAnswers17() {
        // GameActivity's onCreate stored itself in T.mGlobalActivityUpToDate. Clearing it is the
        // no-activity case, which both calls answer with 17/17.
        T.mGlobalActivityUpToDate = null;
        GoogleExtend.initPlayGamesSdk(listener);
        assertCodes(answer(), 17, 17);
        GoogleExtend.loadAchievement(listener);
        assertCodes(answer(), 17, 17);
    }

    @Test
    public void environmentFailures() {
        // A non-zero availability status makes signIn answer 3/3.
        GoogleApiAvailability.sStatus = 1;
        GoogleExtend.signIn(listener);
        assertCodes(answer(), 3, 3);
        // increaseAchievement's failure goes through its event report too.
        ShadowLog.clear();
        GoogleExtend.increaseAchievement("a2", 1, listener);
        assertCodes(answer(), 3, 3);
        assertTrue(ShadowLog.getLogsForTag("IMSDK").stream()
                .anyMatch(log -> log.msg.startsWith("event pgs-increaseAchievement")));

        GoogleApiAvailability.sStatus = 0;
        // With availability back to 0, IMSDK_ENABLE_PGS set to false turns the failure into 13/13.
        metaData().putBoolean("IMSDK_ENABLE_PGS", false);
        GoogleExtend.loadAchievement(listener);
        assertCodes(answer(), 13, 13);

        // The manifest's client key is empty.
        metaData().putBoolean("IMSDK_ENABLE_PGS", true);
        GoogleExtend.requestServerAuthCode(listener);
        assertCodes(answer(), 13, 13);
    }

    @Test
    public void notSignedInAnswers() {
        // With no player, init and signIn still answer retCode 1 but thirdCode 10, while unlock
        // and increase fail outright with 10/10.
        PlayGames.sPlayer = null;
        assertCodes(init(), 1, 10);
        GoogleExtend.signIn(listener);
        assertCodes(answer(), 1, 10);
        GoogleExtend.unlockAchievement("a1", listener);
        assertCodes(answer(), 10, 10);
        GoogleExtend.increaseAchievement("a2", 1, listener);
        assertCodes(answer(), 10, 10);
    }

    @Test
    public void failedTaskAnswers9999() {
        // A forced task failure must give 9999, with the exception's message passed through as
        // retMsg.
        PlayGames.sFailure = new Exception("network down");
        GoogleExtend.signIn(listener);
        IMSDKResult result = answer();
        assertCodes(result, 9999, 9999);
        assertEquals("network down", result.retMsg);

        PlayGames.sFailure = null;
        signIn();
        // An id that is neither a1 nor a2 also ends in 9999, even after a normal sign-in.
        GoogleExtend.unlockAchievement("missing", listener);
        assertCodes(answer(), 9999, 9999);
    }
}
