/*
 * Uncaught-exception handler that appends a timestamp, the thread name and the full stack trace to
 * java_crash.txt through MainActivity, then passes the throwable on to the handler that was
 * installed before it.
 */
package app.voice;

import com.obvotro.client.MainActivity;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final MainActivity activity;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(MainActivity activity, Thread.UncaughtExceptionHandler defaultHandler) {
        this.activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        java.io.StringWriter sw = new java.io.StringWriter();
        throwable.printStackTrace(new java.io.PrintWriter(sw));
        String entry = MainActivity.timestamp() + "  thread=" + thread.getName() + "\n" + sw + "\n";
        MainActivity.writeToStorage(activity, "java_crash.txt", entry, true);
        // Chaining keeps the previous crash behavior; with no previous handler the entry is only
        // logged.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
    }
}
