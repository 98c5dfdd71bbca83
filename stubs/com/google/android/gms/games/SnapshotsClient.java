// Stand-in for Play Games saved games: see Games. Saved games are kept by name with their bytes
// and metadata. A commit of a copy opened before another commit (another device's, say) leaves a
// conflict; the stand-in resolves none by policy and hands it to the next open, keeping the
// stored version.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class SnapshotsClient {
    /** Play Games' status code for a saved game that is not there. */
    private static final int SNAPSHOT_NOT_FOUND = 26570;

    private final Games.Record record;

    SnapshotsClient(Games.Record record) {
        this.record = record;
    }

    /**
     * The conflict a stale commit left, else a copy of the saved game, a new empty one when create
     * is set, else fails as not found.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean create, int conflictPolicy) {
        Snapshot stored = record.snapshots.get(name);
        // Removed as read, so a conflict is reported by one open only; conflictPolicy is ignored.
        Snapshot conflicting = record.conflicts.remove(name);
        if (stored == null && !create) {
            return Tasks.forException(new ApiException(new Status(SNAPSHOT_NOT_FOUND)));
        }
        try {
            if (conflicting != null) {
                return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(copy(stored), copy(conflicting))));
            }
            Snapshot copy = (stored == null) ? new Snapshot(new SnapshotMetadata(name, -1, -1), new byte[0])
                    : copy(stored);
            return Tasks.forResult(new DataOrConflict<>(copy, null));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** A copy shares the stored version's metadata, which tells what version it was opened at. */
    private static Snapshot copy(Snapshot stored) throws IOException {
        return new Snapshot(stored.getMetadata(), stored.getSnapshotContents().readFully());
    }

    /**
     * Stores what was written to the snapshot, with the played time of the change when it has
     * one; a copy of an older version is kept as the conflicting one instead.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                (change.getPlayedTimeMillis() != null) ? change.getPlayedTimeMillis() : old.getPlayedTime(),
                old.getProgressValue());
        Snapshot stored = record.snapshots.get(old.getUniqueName());
        try {
            ((stored == null || stored.getMetadata() == old) ? record.snapshots : record.conflicts)
                    .put(old.getUniqueName(), new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
            return Tasks.forResult(metadata);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton,
            boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title));
    }

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }

        public T getData() {
            return data;
        }
    }

    public static final class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
