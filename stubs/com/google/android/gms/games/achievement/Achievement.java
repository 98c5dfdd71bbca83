// Stand-in for a Play Games achievement: see com.google.android.gms.games.Games. Type 0 is
// standard, 1 incremental; state 0 is unlocked, 1 revealed.
package com.google.android.gms.games.achievement;

/**
 * A plain class with a public constructor; the real Achievement is an interface.
 */
public final class Achievement {
    private final String id;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String id, int type, int state, int currentSteps, int totalSteps) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
