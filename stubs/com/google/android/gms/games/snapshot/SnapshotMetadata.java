// Stand-in for a Play Games saved game's metadata: see com.google.android.gms.games.SnapshotsClient.
// -1 is a progress value or played time not set.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String uniqueName;
    private final long playedTime;
    private final long progressValue;

    public SnapshotMetadata(String uniqueName, long playedTime, long progressValue) {
        this.uniqueName = uniqueName;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getProgressValue() {
        return progressValue;
    }

    public long getPlayedTime() {
        return playedTime;
    }
}
