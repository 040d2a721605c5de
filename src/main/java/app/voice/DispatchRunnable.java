package app.voice;

import android.app.Dialog;

import com.obvotro.client.AndroidVoice;
import com.obvotro.client.LauncherActivity;

/**
 * One runnable serves three jobs chosen by kind: 0 refreshes the voice panel, 1 tries to launch the
 * game, and any other value re-checks every file. target must match the kind, or the cast fails.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Repeats every 300 ms while the voice panel is showing
                AndroidVoice voice = (AndroidVoice) target;
                Dialog dialog = voice.panel;
                if (dialog != null && dialog.isShowing()) {
                    voice.refreshViews();
                    // The loop ends on its own once the dialog is cleared or hidden.
                    voice.mainHandler.postDelayed(this, 300L);
                }
                return;
            }
            case 1: {
                LauncherActivity activity = ((UpdateStateRunnable) target).activity;
                activity.maybeLaunchGame();
                return;
            }
            default: {
                LauncherActivity activity = ((LauncherTask) target).activity;
                // The full re-check is skipped if a launch has already been scheduled.
                if (!activity.launchScheduled) {
                    activity.checkForUpdates(true);
                }
                return;
            }
        }
    }
}
