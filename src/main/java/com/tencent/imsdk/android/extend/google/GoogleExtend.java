/*
 * Connects the SDK's result-listener API to Google Play Games. Each public entry point checks
 * three things: that an activity exists, that Google Play services are present, and that the PGS
 * config switch is on. It then calls a Play Games client and turns the asynchronous task outcome
 * into an IMSDKResult, usually with a JSON payload in retExtraJson. Static state ties the calls
 * together: getPlayerInfo, reached from initPlayGamesSdk or signIn, stores the player.
 * unlockAchievement and increaseAchievement require that player, and the load and auth-code
 * requests attach it when present. Each call also rebuilds mNewStat for its event, while mStat,
 * created lazily, wraps each caller's listener through its proxy.
 */
package com.tencent.imsdk.android.extend.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the player and both stat builders are shared by all calls. Task
 * callbacks read mNewStat when they complete, not when they start, so they use whichever builder
 * is current at that moment.
 */
public class GoogleExtend {

    /**
     * Config and manifest key read by isPlayGamesEnabled; the same string is passed as both lookup
     * names.
     */
    private static final String IMSDK_ENABLE_PGS = "IMSDK_ENABLE_PGS";
    /**
     * Key for the server client id that requestServerSideAccess needs; an empty value makes
     * requestServerAuthCode fail with code 13 before any Play Games call.
     */
    private static final String GMS_CLIENT_KEY = "IMSDK_GOOGLE_CLIENT_KEY";
    /**
     * Player from the last successful getPlayerInfo; it is null until then and is never cleared in
     * this class. unlockAchievement and increaseAchievement refuse to run while it is null, and
     * the load and auth-code calls only add its id or name when it is set.
     */
    private static Player mPlayer;
    /**
     * Builder created lazily by getWrappedListener from the current activity's application
     * context. It stays null while no activity is available, and listeners then come back
     * unwrapped. getPlayerInfo and increaseAchievement set its extra property to their result
     * JSON.
     */
    private static InnerStat.Builder mStat;
    /**
     * Stat builder for the call in progress, replaced by each public call. Every reporting path
     * checks it for null, because environmentCheck can run before any builder has been created.
     */
    private static GooglePlayGamesStat.Builder mNewStat;

    /**
     * Runs three preconditions in a fixed order and returns the activity only if all pass. On the
     * first failure it reports mNewStat if present, sends one error result to the listener and
     * returns null, so callers must return at once on null or the listener would be called twice.
     * Example: with an activity and GMS present but PGS disabled, the listener gets code 13 with
     * "PGS is disabled by config".
     */
    private static Activity environmentCheck(IMSDKResultListener<IMSDKResult> listener) {
        // Reads the field mGlobalActivityUpToDate; when it is null the listener gets result 17
        // with no message.
        Activity activity = T.mGlobalActivityUpToDate;
        if (activity == null) {
            IMLogger.w("environmentCheck failed, activity is null");
            if (mNewStat != null) {
                mNewStat
                        .setResult(false)
                        .setErrorCode(17, 17)
                        .report();
            }
            listener.onResult(new IMSDKResult(17));
            return null;
        }

        // GMS is checked before the config switch, so a device without Play services gets code 3
        // even when PGS is also disabled.
        if (!hasGMS(activity)) {
            IMLogger.w("environmentCheck failed, GMS is missing");
            if (mNewStat != null) {
                mNewStat
                        .setResult(false)
                        .setErrorCode(3, 3)
                        .report();
            }
            listener.onResult(new IMSDKResult(
                    3,
                    3,
                    "GMS missing"
            ));
            return null;
        }

        if (!isPlayGamesEnabled()) {
            IMLogger.w("environmentCheck failed, disabled by config");
            if (mNewStat != null) {
                mNewStat
                        .setResult(false)
                        .setErrorCode(13, 13)
                        .report();
            }
            listener.onResult(new IMSDKResult(
                    13,
                    13,
                    "PGS is disabled by config"
            ));
            return null;
        }
        return activity;
    }

    /**
     * The availability check returns 0, ConnectionResult.SUCCESS, only when Play services are
     * installed and usable; any other status, such as a missing or outdated install, makes this
     * false.
     */
    public static boolean hasGMS(Context context) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Returns the caller's listener wrapped by a proxy from the shared mStat for this event type
     * and the current sequence id. It returns the listener unchanged when no activity has been
     * available to build mStat. The builder is created once and reused, so later proxies keep
     * whatever extra property an earlier call set.
     */
    private static IMSDKResultListener<IMSDKResult> getWrappedListener(String eventType, IMSDKResultListener<IMSDKResult> listener) {
        if (mStat == null) {
            Activity act = T.mGlobalActivityUpToDate;
            if (act != null) {
                // Uses the application context, which outlives any single activity, since the
                // builder is kept in a static field.
                mStat = new InnerStat.Builder(act.getApplicationContext(), "2.1.3.IGAME", "21.0.0");
            }
        }
        if (mStat != null) {
            // The proxy replaces the local reference, so every result the caller receives
            // afterwards passes through it.
            listener = mStat
                    .create()
                    .proxyListener4EventReport("", listener, eventType, SeqIdGenerator.getInstance().getCurrentSeqId());
        }
        return listener;
    }

    /**
     * Passes true as the fallback value, so PGS counts as enabled unless config turns it off; the
     * value is logged on every call.
     */
    public static boolean isPlayGamesEnabled() {
        boolean result = IMSDKConfig.getOrMetaData(IMSDK_ENABLE_PGS, IMSDK_ENABLE_PGS, true);
        IMLogger.d("isPlayGamesEnabled: " + result);
        return result;
    }

    /**
     * 初始化Google Play Games SDK
     */
    public static void initPlayGamesSdk(IMSDKResultListener<IMSDKResult> listener) {
        // This check happens before mNewStat and the wrapper exist, because the stat builder needs
        // the activity; its code 17 result therefore goes to the raw listener and is not reported.
        Activity activity = T.mGlobalActivityUpToDate;
        if (activity == null) {
            IMLogger.w("PlayGamesSdk init failed, activity is null");
            listener.onResult(new IMSDKResult(17));
            return;
        }

        //begin report first
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-init");

        // mNewStat is built just above, before wrapping and environmentCheck, so GMS or config
        // failures below are reported under the pgs-init event.
        listener = getWrappedListener("pgs-init", listener);

        if (environmentCheck(listener) == null) {
            return;
        }

        IMLogger.d("PlayGamesSdk init");
        // Initialization takes the application context, while the sign-in and player clients below
        // use the activity captured at the top of this method.
        PlayGamesSdk.initialize(activity.getApplicationContext());

        IMSDKResultListener<IMSDKResult> finalListener = listener;
        // The authentication check runs from a lifecycle callback of the proxy activity.
        // onActivityCreate starts the check and finishes the proxy at once, and the task keeps
        // using the original activity captured above.
        IMSDKProxyActivity.registerLifeCycle(activity, new IMSDKProxyActivity.LifeCycleCallback() {
            @Override
            protected void onActivityCreate(Bundle savedInstanceState, Activity proxyActivity) {
                PlayGames.getGamesSignInClient(activity)
                        .isAuthenticated()
                        .addOnCompleteListener(isAuthenticatedTask -> {
                            boolean isSuccess = isAuthenticatedTask.isSuccessful();
                            // getResult is read only when the task succeeded, because a failed
                            // task throws from getResult; the short-circuit ensures that.
                            boolean isAuthenticated = isSuccess && isAuthenticatedTask.getResult().isAuthenticated();
                            IMLogger.d("PlayGamesSdk isAuthenticated" +
                                    " isSuccess=" + isSuccess + ", isAuthenticated=" + isAuthenticated);

                            // There are three outcomes. An authenticated player continues to
                            // getPlayerInfo, which sends the final result. A successful but
                            // unauthenticated check returns the pair 1 and 10. A failed task
                            // returns 9999 with the exception message.
                            if (isSuccess) {
                                if (isAuthenticated) {
                                    //has authed before
                                    if (mNewStat != null) {
                                        // Status 1 marks a player already authenticated at init,
                                        // as opposed to 0 from signIn; the report itself is sent
                                        // later by getPlayerInfo.
                                        mNewStat.setPlayGamesStatus(1);
                                    }
                                    getPlayerInfo(activity, finalListener);
                                } else {
                                    //init success but not authenticated
                                    if (mNewStat != null) {
                                        mNewStat
                                                .setResult(false)
                                                .setErrorCode(1, 10)
                                                .report();
                                    }
                                    finalListener.onResult(new IMSDKResult(
                                            1,
                                            10,
                                            "init success but isAuthenticated=false"
                                    ));
                                }
                            } else {
                                //isAuthenticated failed
                                String errMsg = "";
                                // errMsg stays empty when the task carries no exception.
                                Throwable t = isAuthenticatedTask.getException();
                                if (t != null) {
                                    errMsg = t.getMessage();
                                }

                                IMLogger.w("PlayGamesSdk isAuthenticated failed: " + (t != null ? t.getClass().getSimpleName() + ", msg=" + t.getMessage() : "null"));
                                if (mNewStat != null) {
                                    mNewStat
                                            .setResult(false)
                                            .setErrorCode(9999, 9999)
                                            .report();
                                }
                                finalListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                            }
                        });
                // Finishing the proxy does not wait for the isAuthenticated task, whose listener
                // fires later.
                proxyActivity.finish();
            }

            @Override
            protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // No activity result is consumed by this flow.
                return false;
            }
        });
    }

    /**
     * Starts an interactive Play Games sign-in. If that succeeds with authentication, it loads the
     * player through getPlayerInfo, which sends the result and stores mPlayer for later
     * achievement calls.
     */
    public static void signIn(IMSDKResultListener<IMSDKResult> listener) {
        listener = getWrappedListener("pgs-signIn", listener);

        Activity activity = environmentCheck(listener);
        if (activity == null) {
            return;
        }

        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-init");

        IMSDKResultListener<IMSDKResult> finalListener = listener;
        PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnCompleteListener(signInTask -> {
                    if (signInTask.isSuccessful()) {
                        // getResult is read only inside the success branch, where it does not
                        // throw.
                        boolean isAuthenticated = signInTask.getResult().isAuthenticated();
                        IMLogger.d("PlayGamesSdk signIn success, isAuthenticated=" + isAuthenticated);

                        if (isAuthenticated) {
                            //login by user
                            if (mNewStat != null) {
                                // Status 0 marks a sign-in made by this call, as opposed to the
                                // already-authenticated case at init, which uses status 1.
                                mNewStat.setPlayGamesStatus(0);
                            }
                            getPlayerInfo(activity, finalListener);
                        } else {
                            //signIn success but not authenticated
                            IMLogger.w("isAuthenticated=false, maybe user canceled or google config mistake.");
                            if (mNewStat != null) {
                                mNewStat
                                        .setResult(false)
                                        .setErrorCode(1, 10)
                                        .report();
                            }
                            // The pair 1 and 10 matches the unauthenticated result from
                            // initPlayGamesSdk, so callers see one code for both paths.
                            finalListener.onResult(new IMSDKResult(
                                    1,
                                    10,
                                    "signIn success but isAuthenticated=false"
                            ));
                        }
                    } else {
                        //signIn failed
                        String errMsg = "";
                        Throwable t = signInTask.getException();
                        if (t != null) {
                            errMsg = t.getMessage();
                        }
                        IMLogger.w("PlayGamesSdk signIn failed: " + (t != null ? t.getClass().getSimpleName() + ", msg=" + t.getMessage() : "null"));
                        if (mNewStat != null) {
                            mNewStat
                                    .setResult(false)
                                    .setErrorCode(9999, 9999)
                                    .report();
                        }
                        finalListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                    }
                });
    }

    /**
     * Fetches the current player after authentication and is the only place mPlayer is set. It
     * sends the final result for both initPlayGamesSdk and signIn, and reports mNewStat with the
     * player id. Example: a player named demo with id 42 yields code 1 and retExtraJson
     * {"playerName":"demo","playerId":"42"}.
     */
    private static void getPlayerInfo(Activity activity, IMSDKResultListener<IMSDKResult> listener) {
        PlayGames.getPlayersClient(activity)
                .getCurrentPlayer()
                .addOnCompleteListener(playerTask -> {
                    if (playerTask.isSuccessful()) {
                        Player player = playerTask.getResult();
                        IMLogger.d("Current player: " + player);
                        if (player != null) {
                            // Stored before the JSON is built, so later achievement calls see the
                            // player even if building the JSON fails.
                            mPlayer = player;
                            JSONObject infoJson = new JSONObject();
                            try {
                                infoJson.put("playerName", mPlayer.getDisplayName());
                                infoJson.put("playerId", mPlayer.getPlayerId());
                            } catch (JSONException exception) {
                                IMLogger.w("construct player info json error: " + exception.getMessage());
                            }
                            if (mStat != null) {
                                // The player JSON becomes the extra property of the shared mStat
                                // builder, which later proxies then carry.
                                mStat.setExtraProp(infoJson.toString());
                            }
                            if (mNewStat != null) {
                                mNewStat
                                        .setResult(true)
                                        .setPlayerId(mPlayer != null ? mPlayer.getPlayerId() : "null")
                                        .report();
                            }

                            IMSDKResult retData = new IMSDKResult(1);
                            retData.retExtraJson = infoJson.toString();
                            listener.onResult(retData);
                        } else {
                            // A successful task with a null player is treated as a failure with
                            // code 9999.
                            if (mNewStat != null) {
                                mNewStat
                                        .setResult(false)
                                        .setErrorCode(9999, 9999)
                                        .report();
                            }
                            listener.onResult(new IMSDKResult(
                                    9999,
                                    9999,
                                    "PGS authenticated but get player failed."
                            ));
                        }
                    } else {
                        //getCurrentPlayer failed
                        Throwable t = playerTask.getException();
                        // Unlike the other failure handlers, this message includes the exception
                        // class name and falls back to the text "null" when there is no exception.
                        String errMsg = "null";
                        if (t != null) {
                            errMsg = t.getClass().getSimpleName() + ", msg=" + t.getMessage();
                        }
                        IMLogger.w("PlayGamesSdk getPlayerInfo failed: " + errMsg);
                        if (mNewStat != null) {
                            mNewStat
                                    .setResult(false)
                                    .setErrorCode(9999, 9999)
                                    .report();
                        }
                        listener.onResult(new IMSDKResult(
                                9999,
                                9999,
                                errMsg
                        ));
                    }
                });
    }

    /**
     * 加载成就列表
     */
    public static void loadAchievement(IMSDKResultListener<IMSDKResult> listener) {
        // The listener is wrapped before environmentCheck, so precondition failures also reach the
        // caller through the mStat proxy.
        listener = getWrappedListener("pgs-loadAchievement", listener);

        Activity activity = environmentCheck(listener);
        if (activity == null) {
            return;
        }

        // A player id is attached only when an earlier sign-in stored mPlayer; loading does not
        // require it.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-load");
        if (mPlayer != null) {
            mNewStat.setPlayerId(mPlayer.getPlayerId());
        }

        IMSDKResultListener<IMSDKResult> finalListener = listener;
        // Passing true forces a reload from the server instead of using locally cached data.
        PlayGames.getAchievementsClient(activity)
                .load(true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // get() unwraps the AnnotatedData; a null buffer is answered with code -1.
                        AchievementBuffer buffer = task.getResult().get();
                        if (buffer != null) {
                            //构造成就列表json
                            JSONArray achievementArr = new JSONArray();
                            // Each achievement becomes one JSON object. An exception for one entry
                            // is logged and drops only that entry, so the array can be shorter
                            // than the buffer.
                            for (int i = 0; i < buffer.getCount(); i++) {
                                Achievement achievement = buffer.get(i);
                                JSONObject info = new JSONObject();
                                try {
                                    info.put("id", achievement.getAchievementId());
                                    info.put("name", achievement.getName());
                                    info.put("description", achievement.getDescription());
                                    info.put("state", achievement.getState());
                                    info.put("xp", achievement.getXpValue());
                                    info.put("type", achievement.getType());
                                    // Step counts are added only for incremental achievements.
                                    // Example: an incremental achievement at 3 of 10 steps adds
                                    // "totalStep":10 and "currentStep":3.
                                    if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                        info.put("totalStep", achievement.getTotalSteps());
                                        info.put("currentStep", achievement.getCurrentSteps());
                                    }
                                    achievementArr.put(info);
                                } catch (Exception exception) {
                                    IMLogger.w("construct achievement json failed: " + exception.getMessage());
                                }
                            }

                            // Released only after every Achievement has been copied into JSON,
                            // because entries of a released data buffer can no longer be read.
                            buffer.release();
                            IMLogger.d("achievementArrJson=" + achievementArr);
                            IMSDKResult retData = new IMSDKResult(1);
                            // The payload is the array text; a player with no achievements gets
                            // [].
                            retData.retExtraJson = achievementArr.toString();
                            if (mNewStat != null) {
                                mNewStat.setResult(true).report();
                            }
                            finalListener.onResult(retData);
                        } else {
                            //load success but achievement is null
                            IMLogger.w("loadAchievement success but achievement is null.");
                            if (mNewStat != null) {
                                mNewStat
                                        .setResult(false)
                                        .setErrorCode(-1, -1)
                                        .report();
                            }
                            finalListener.onResult(new IMSDKResult(
                                    -1,
                                    -1,
                                    "loadAchievement success but achievement is null"
                            ));
                        }
                    } else {
                        //load failed
                        String errMsg = "";
                        Throwable t = task.getException();
                        if (t != null) {
                            errMsg = t.getMessage();
                        }

                        IMLogger.w("PlayGamesSdk loadAchievement failed: " + (t != null ? t.getClass().getSimpleName() + ", msg=" + t.getMessage() : "null"));
                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                        }
                        finalListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                    }
                });
    }

    /**
     * 解锁成就
     */
    public static void unlockAchievement(String achievementId, IMSDKResultListener<IMSDKResult> listener) {
        // Both listeners are kept: results go to the wrapped one, while the unauthenticated branch
        // tests the raw one for null.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-unlockAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-achievement");
        // mPlayer acts as the sign-in gate; without a player loaded by getPlayerInfo, no unlock
        // request is sent and code 10 is returned.
        if (mPlayer != null) {
            IMLogger.d("PlayGames unlockAchievement: " + achievementId);
            // The immediate variant returns a task that completes once the server has processed
            // the unlock, so the result reflects the server outcome.
            PlayGames.getAchievementsClient(activity)
                    .unlockImmediate(achievementId)
                    .addOnCompleteListener(task -> {
                        boolean isSuccess = task.isSuccessful();
                        IMLogger.d("PlayGames unlockAchievement: " + achievementId + " isSuccess=" + isSuccess);
                        IMSDKResult retData;
                        // Each branch only sets the result fields; the player id and the single
                        // report come after both branches.
                        if (isSuccess) {
                            retData = new IMSDKResult(1);
                            if (mNewStat != null) {
                                mNewStat.setResult(true);
                            }
                        } else {
                            String errMsg = "";
                            Throwable t = task.getException();
                            if (t != null) {
                                errMsg = t.getMessage();
                            }

                            IMLogger.w("PlayGames unlockAchievement failed: " + (t != null ? t.getClass().getSimpleName() + ", msg=" + t.getMessage() : "null"));
                            // Failure returns 9999 with the exception message, or an empty message
                            // when there is no exception.
                            retData = new IMSDKResult(9999, 9999, errMsg);
                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(9999, 9999);
                            }
                        }
                        if (mNewStat != null) {
                            // One report per unlock, with the player id added here for both
                            // outcomes.
                            mNewStat.setPlayerId(mPlayer != null ? mPlayer.getPlayerId() : "null").report();
                        }
                        wrappedListener.onResult(retData);
                    });
        } else {
            IMLogger.w("PlayGames not authenticated");
            if (mNewStat != null) {
                mNewStat
                        .setResult(false)
                        .setErrorCode(10, 10)
                        .report();
            }
            if (listener != null) {
                wrappedListener.onResult(new IMSDKResult(10,
                        10,
                        "PGS haven't authenticated"));
            }
        }
    }

    /**
     * Increments an incremental achievement.
     * Call it for every step increased,
     * GMS accumulates the increased steps.
     */
    public static void increaseAchievement(String achievementId, int step, IMSDKResultListener<IMSDKResult> listener) {
        // Follows the same gate and reporting shape as unlockAchievement, but the task result
        // tells whether this step unlocked the achievement. Example: with 9 of 10 steps done and a
        // step of 1, the task yields true and the caller gets {"isUnlocked":true}.
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-increaseAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-achievement");
        if (mPlayer != null) {
            IMLogger.d("PlayGames increaseAchievement: " + achievementId + ", step=" + step);
            // The immediate variant completes after the server applies the increment, and its
            // Boolean result is true when this increment unlocked the achievement.
            PlayGames.getAchievementsClient(activity)
                    .incrementImmediate(achievementId, step)
                    .addOnCompleteListener(task -> {
                        boolean isSuccess = task.isSuccessful();
                        IMLogger.d("PlayGames increaseAchievement: " + achievementId + " with step=" + step + ", isSuccess=" + isSuccess);
                        IMSDKResult retData;
                        if (isSuccess) {
                            boolean isUnlocked = task.getResult();
                            IMLogger.d("PlayGames increaseAchievement: " + achievementId + ", isUnlocked=" + isUnlocked);

                            //构造json给游戏
                            String info = "{\"isUnlocked\":" + isUnlocked + "}";
                            // The info string above is valid JSON because a boolean prints as the
                            // bare literal true or false; it becomes both the caller's payload and
                            // mStat's extra property.
                            retData = new IMSDKResult(1);
                            retData.retExtraJson = info;

                            if (mStat != null) {
                                mStat.setExtraProp(info);
                            }
                            if (mNewStat != null) {
                                mNewStat.setResult(true);
                            }
                        } else {
                            Throwable t = task.getException();
                            IMLogger.w("PlayGames increaseAchievement failed: " + (t != null ? t.getClass().getSimpleName() + ", msg=" + t.getMessage() : "null"));
                            // The failure message is the exception message, or empty when there is
                            // no exception.
                            retData = new IMSDKResult(9999, 9999, t != null ? t.getMessage() : "");
                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(9999, 9999);
                            }
                        }
                        if (mNewStat != null) {
                            // mPlayer was non-null when the increment was started, and no code
                            // clears it, so it is dereferenced without a check.
                            mNewStat.setPlayerId(mPlayer.getPlayerId()).report();
                        }
                        // wrappedListener is null only when the caller passed null and mStat was
                        // never built, since getWrappedListener then returns its input.
                        if (wrappedListener != null) {
                            wrappedListener.onResult(retData);
                        }
                    });
        } else {
            IMLogger.w("PlayGames not authenticated");
            if (mNewStat != null) {
                mNewStat
                        .setResult(false)
                        .setErrorCode(10, 10)
                        .report();
            }
            if (listener != null) {
                wrappedListener.onResult(new IMSDKResult(10,
                        10,
                        "PGS haven't authenticated"));
            }
        }
    }

    /**
     * 获取服务端Auth Code
     */
    public static void requestServerAuthCode(IMSDKResultListener<IMSDKResult> listener) {
        // Requests a server auth code for the signed-in player. mPlayer is not required, but its
        // name and id join the JSON when present.
        listener = getWrappedListener("pgs-requestServerAuthCode", listener);

        Activity activity = environmentCheck(listener);
        if (activity == null) {
            return;
        }
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-authCode");
        if (mPlayer != null) {
            mNewStat.setPlayerId(mPlayer.getPlayerId());
        }

        // The client id comes from config or metadata with an empty fallback; an empty value stops
        // here with code 13, the same code environmentCheck uses for disabled PGS.
        String googleClientKey = IMSDKConfig.getOrMetaData(GMS_CLIENT_KEY, GMS_CLIENT_KEY, "");
        if (googleClientKey.isEmpty()) {
            IMLogger.w("requestServerAuthCode failed, IMSDK_GOOGLE_CLIENT_KEY is empty");
            if (mNewStat != null) {
                mNewStat
                        .setResult(false)
                        .setErrorCode(13, 13)
                        .report();
            }
            listener.onResult(new IMSDKResult(
                    13,
                    13,
                    "IMSDK_GOOGLE_CLIENT_KEY is empty"
            ));
            return;
        }
        IMSDKResultListener<IMSDKResult> finalListener = listener;
        // Passing false as the second argument asks for a code without forcing a new refresh
        // token.
        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(googleClientKey, false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String authCode = task.getResult();
                        IMLogger.d("requestServerAuthCode success");
                        JSONObject tokenJson = new JSONObject();
                        try {
                            // Player fields are optional here; without mPlayer the JSON has only
                            // serverAuthCode, for example {"serverAuthCode":"..."}.
                            if (mPlayer != null) {
                                tokenJson.put("playerName", mPlayer.getDisplayName());
                                tokenJson.put("playerId", mPlayer.getPlayerId());
                            }
                            tokenJson.put("serverAuthCode", authCode);
                        } catch (JSONException exception) {
                            IMLogger.w("put serverAuthCode to json error: " + exception.getMessage());
                        }
                        IMSDKResult retData = new IMSDKResult(1);
                        retData.retExtraJson = tokenJson.toString();
                        if (mNewStat != null) {
                            mNewStat.setResult(true).report();
                        }
                        finalListener.onResult(retData);
                    } else {
                        // Failure returns 9999 with the exception message, or an empty message
                        // when there is no exception.
                        String errMsg = "";
                        Throwable t = task.getException();
                        if (t != null) {
                            errMsg = t.getMessage();
                        }
                        IMLogger.w("requestServerAuthCode failed: " + (t != null ? t.getClass().getSimpleName() + ", msg=" + t.getMessage() : "null"));
                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                        }
                        finalListener.onResult(new IMSDKResult(9999, 9999, errMsg));
                    }
                });
    }

}
