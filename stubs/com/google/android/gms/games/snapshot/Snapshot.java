// Stand-in for a Play Games saved game: see com.google.android.gms.games.SnapshotsClient.
package com.google.android.gms.games.snapshot;

/**
 * A plain class; the real Snapshot is an interface.
 */
public final class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] data) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
