package belvera.android.library;

public class BackgroundExecutor {

    /** Runs the task off the calling thread. */
    public static void execute(final Runnable task) {
        new Thread(task, "belvera-background").start();
    }
}
