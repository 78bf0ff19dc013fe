package app.util;

import android.os.AsyncTask;

public class TaskRunner {

    /**
     * Runs the task on the shared thread pool, so tasks do not wait on each other.
     */
    public static void execute(AsyncTask<Object, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
