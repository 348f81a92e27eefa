package belvera.android.library;

public class BackgroundExecutor {

    /** Runs the task off the calling thread, and returns that thread. */
    public static Thread execute(final Runnable task) {
        // Each call starts a new, named thread; nothing pools or limits them.
        final Thread thread = new Thread(task, "belvera-background");
        thread.start();
        return thread;
    }
}
