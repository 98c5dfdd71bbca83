// Stand-in for a Play Games saved game's metadata: see com.google.android.gms.games.SnapshotsClient.
// Nothing sets a progress value, so it reads -1 (not set), as does a played time never given.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String uniqueName;
    private final long playedTime;

    public SnapshotMetadata(String uniqueName, long playedTime) {
        this.uniqueName = uniqueName;
        this.playedTime = playedTime;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getProgressValue() {
        return -1;
    }

    public long getPlayedTime() {
        return playedTime;
    }
}
