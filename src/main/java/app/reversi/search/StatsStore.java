package app.reversi.search;

/**
 * Source of the device id and the record sync used by the stats task.
 */
public interface StatsStore {
    String getDeviceId();
    /**
     * Takes timestamps and the previous generation and index, and returns an int whose meaning is
     * set by the implementation.
     */
    int syncRecords(long upload,
            long previousDownload, int previousMaxGeneration,
            int previousRemoteJsonIdx);
}
