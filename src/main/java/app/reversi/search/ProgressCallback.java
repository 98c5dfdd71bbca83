/*
 * Callback receiving one int progress value from a long task.
 */
package app.reversi.search;

public interface ProgressCallback {
    void onProgress(int progress);
}
