// Stand-in for Play Games leaderboards: see Games. The best score per leaderboard is kept.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class LeaderboardsClient {
    private final Games.Record record;

    LeaderboardsClient(Games.Record record) {
        this.record = record;
    }

    public void submitScore(String id, long score) {
        // A higher score always wins here, whatever the order.
        record.scores.merge(id, score, Math::max);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
