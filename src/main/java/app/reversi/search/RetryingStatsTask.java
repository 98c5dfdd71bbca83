/*
 * Runs an UpdateJob off the main thread, relays its status steps to a StatusCallback, and starts a
 * new copy of itself whenever a RetryPolicy asks. The constructor reports step 1. Progress values
 * from the job reach the task through TaskProgressListener and publishProgress, and completion
 * reports step 0 before the policy sees the result and the task's MoveEntry.
 */
package app.reversi.search;

import android.os.AsyncTask;

public final class RetryingStatsTask extends AsyncTask<Void, Integer, Boolean> {
    public interface UpdateJob {
        boolean doWork(MoveEntry move, ProgressCallback callback);
    }

    private final StatsStore strategy;
    private final UpdateJob job;
    private final RetryPolicy retryPolicy;
    private final MoveEntry move;
    private final StatusCallback statusCallback;

    public RetryingStatsTask(StatsStore strategy,
            StatusCallback statusCallback,
            UpdateJob job,
            RetryPolicy retryPolicy) {
        // Each task, including each retry, starts with its own new MoveEntry, so the policy judges
        // only the latest run's entry.
        this.move = new MoveEntry();
        this.strategy = strategy;
        this.statusCallback = statusCallback;
        this.job = job;
        this.retryPolicy = retryPolicy;
        statusCallback.onStep(1);
    }

    private static void reportProgress(RetryingStatsTask retryingStatsTask, Integer steps) {
        retryingStatsTask.publishProgress(steps);
    }

    @Override
    protected Boolean doInBackground(Void ... o) {
        return job.doWork(move, new TaskProgressListener(this));
    }
    @Override
    protected void onPostExecute(Boolean result) {
        statusCallback.onStep(0);
        if (retryPolicy.shouldRetry(result, move))
            new RetryingStatsTask(strategy, statusCallback, job, retryPolicy).execute();
    }

    @Override
    protected void onProgressUpdate(Integer ... states) {
        int step = states[0];
        // Progress value 64 is shown as 0, and any other value is shown one higher, so 3 becomes
        // 4.
        if (step == 64)
            step = 0;
        else
            ++step;
        statusCallback.onStep(step);
    }

    /**
     * Public route to publishProgress, which AsyncTask keeps protected, for use by
     * TaskProgressListener.
     */
    public static void forwardProgress(RetryingStatsTask retryingStatsTask, Integer steps) {
        reportProgress(retryingStatsTask, steps);
    }

    public interface StatusCallback {
        void onStep(int step);
    }

    public interface RetryPolicy {
        boolean shouldRetry(boolean jobResult, MoveEntry move);
    }
}
