// Stand-in for Play Games (play-services-games is not served): each signed-in player's
// achievements, best scores and saved games are kept in this process, by account.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.HashMap;

public final class Games {
    /**
     * Kept only for this process's life, unlike Play Games, which keeps it on its servers.
     */
    private static final HashMap<String, Record> players = new HashMap<>();

    private Games() {
    }

    /**
     * One player's data: achievement {type, state, steps} by id, best score by leaderboard id,
     * saved games by name and the conflicting versions left by stale commits.
     */
    static final class Record {
        final HashMap<String, int[]> achievements = new HashMap<>();
        final HashMap<String, Long> scores = new HashMap<>();
        final HashMap<String, Snapshot> snapshots = new HashMap<>();
        final HashMap<String, Snapshot> conflicts = new HashMap<>();
    }

    private static Record of(GoogleSignInAccount account) {
        return players.computeIfAbsent(account.getEmail(), email -> new Record());
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(of(account));
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(of(account));
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient(of(account));
    }
}
