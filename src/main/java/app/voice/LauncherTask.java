/*
 * Launcher jobs chosen by mode. Mode 0 starts a repair: it clears readyToProceed, flags any
 * running update task as cancelled and starts a thread in mode 2. Mode 2 waits for the update
 * thread and then posts a DispatchRunnable to the UI thread. Mode 1 reports an unconfirmed
 * install, and any other mode opens MainActivity and closes the launcher.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;
import com.obvotro.client.MainActivity;

public final class LauncherTask implements Runnable {
    public final int mode;
    public final LauncherActivity activity;

    public LauncherTask(LauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                activity.readyToProceed = false;
                // Cancelling only sets a flag, so the old task stops when it checks it; mode 2
                // then waits for its thread.
                if (activity.updateTask != null) activity.updateTask.cancelled = true;
                new Thread(new LauncherTask(activity, 2)).start();
                break;
            }
            case 1: {
                // Reports only while the launcher is alive and resumed and an install is still
                // awaiting confirmation; otherwise it does nothing.
                if (activity.destroyed || !activity.resumed || !activity.installing || !activity.awaitingConfirm) return;
                activity.showInstallFailure("não confirmada");
                break;
            }
            case 2: {
                try {
                    // The wait is capped at 8000 ms, so a stuck update thread delays the handoff
                    // at most 8 seconds; an interrupt just ends the wait early.
                    if (activity.updateThread != null) activity.updateThread.join(8000);
                } catch (InterruptedException ignored) {}
                activity.runOnUiThread(new DispatchRunnable(2, this));
                break;
            }
            default: {
                if (activity.destroyed) return;
                activity.startActivity(new android.content.Intent(activity, MainActivity.class));
                activity.finish();
                // Called after finish with 0, 0 to drop the transition animation between the two
                // activities.
                activity.overridePendingTransition(0, 0);
                break;
            }
        }
    }
}
