// Stand-in for Play Games achievements: see Games. An achievement is known from its first
// unlock (standard) or step (incremental, 100 steps).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

public final class AchievementsClient {
    private static final int TOTAL_STEPS = 100;

    private final Games.Record record;

    AchievementsClient(Games.Record record) {
        this.record = record;
    }

    public void unlock(String id) {
        record.achievements.computeIfAbsent(id, key -> new int[] {0, 1, 0})[1] = 0;
    }

    public void increment(String id, int steps) {
        setSteps(id, record.achievements.computeIfAbsent(id, key -> new int[] {1, 1, 0})[2] + steps);
    }

    /**
     * Steps only go forward; the last step unlocks.
     */
    public void setSteps(String id, int steps) {
        int[] achievement = record.achievements.computeIfAbsent(id, key -> new int[] {1, 1, 0});
        achievement[2] = Math.min(Math.max(achievement[2], steps), TOTAL_STEPS);
        if (achievement[2] == TOTAL_STEPS) {
            achievement[1] = 0;
        }
    }

    /**
     * forceReload is ignored, and the list always comes from this process, unlike the real client,
     * which can fetch from the server.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ArrayList<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, int[]> e : record.achievements.entrySet()) {
            int[] a = e.getValue();
            list.add(new Achievement(e.getKey(), a[0], a[1], a[2], TOTAL_STEPS));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list), false));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
