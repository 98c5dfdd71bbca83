// Stand-in for a change to a Play Games saved game's metadata: see
// com.google.android.gms.games.SnapshotsClient. The cover image and description are not kept.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadataChange {
    private final Long playedTimeMillis;

    private SnapshotMetadataChange(Long playedTimeMillis) {
        this.playedTimeMillis = playedTimeMillis;
    }

    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public static final class Builder {
        private Long playedTimeMillis;

        public Builder setCoverImage(Bitmap coverImage) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(playedTimeMillis);
        }
    }
}
