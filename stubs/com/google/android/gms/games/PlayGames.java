// Stand-in for Play Games Services v2's PlayGames (play-services-games-v2, not on Maven Central):
// its clients answer from a small in-memory state (the local player, whether it is signed in, its
// achievements), by default no player and not signed in. Tests set it. Server auth codes are made
// for the signed-in player and the client id asked for.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.AchievementEntity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayGames {
    /** The device's Play Games account; signIn signs it in. */
    public static volatile Player sPlayer;
    public static volatile boolean sSignedIn;
    public static final List<AchievementEntity> sAchievements = new ArrayList<>();
    /** When set, every call fails with it. */
    public static volatile Exception sFailure;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return sFailure != null ? Tasks.forException(sFailure) : Tasks.forResult(new AuthenticationResult(sSignedIn));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                if (sFailure != null) {
                    return Tasks.forException(sFailure);
                }
                sSignedIn |= sPlayer != null;
                return Tasks.forResult(new AuthenticationResult(sSignedIn));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                Exception e = failure();
                return e != null ? Tasks.forException(e) : Tasks.forResult(authCode(serverClientId, sPlayer));
            }
        };
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return () -> {
            Exception e = failure();
            return e != null ? Tasks.forException(e) : Tasks.forResult(sPlayer);
        };
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient() {
            @Override
            public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
                Exception e = failure();
                return e != null ? Tasks.forException(e) : Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(sAchievements)));
            }

            @Override
            public Task<Void> unlockImmediate(String id) {
                Exception e = failure();
                AchievementEntity achievement = find(id);
                if (e == null && achievement == null) {
                    e = new IllegalArgumentException("unknown achievement " + id);
                }
                if (e != null) {
                    return Tasks.forException(e);
                }
                achievement.unlock();
                return Tasks.forResult(null);
            }

            @Override
            public Task<Boolean> incrementImmediate(String id, int numSteps) {
                Exception e = failure();
                AchievementEntity achievement = find(id);
                if (e == null && achievement == null) {
                    e = new IllegalArgumentException("unknown achievement " + id);
                }
                return e != null ? Tasks.forException(e) : Tasks.forResult(achievement.increment(numSteps));
            }
        };
    }

    private static Exception failure() {
        if (sFailure != null) {
            return sFailure;
        }
        return sSignedIn ? null : new IllegalStateException("SIGN_IN_REQUIRED");
    }

    /** The same player and client id always get the same code; another pair gets another. */
    private static String authCode(String serverClientId, Player player) {
        String pair = serverClientId + "\n" + player.getPlayerId();
        return "4/" + UUID.nameUUIDFromBytes(pair.getBytes(StandardCharsets.UTF_8));
    }

    private static AchievementEntity find(String id) {
        for (AchievementEntity achievement : sAchievements) {
            if (achievement.getAchievementId().equals(id)) {
                return achievement;
            }
        }
        return null;
    }
}
