/*
 * Passes each progress value from a job to its RetryingStatsTask through forwardProgress, which
 * publishes it to the task's onProgressUpdate.
 */
package app.reversi.search;

public final class TaskProgressListener implements ProgressCallback {

    public final RetryingStatsTask retryingStatsTask;

    public TaskProgressListener(RetryingStatsTask retryingStatsTask) {
        this.retryingStatsTask = retryingStatsTask;
    }

    @Override
    public final void onProgress(int steps) {
        RetryingStatsTask.forwardProgress(retryingStatsTask, steps);
    }
}
