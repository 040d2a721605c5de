package app.voice;

import android.app.Dialog;

import com.obvotro.client.AndroidVoice;
import com.obvotro.client.LauncherActivity;

/**
 * One runnable serves three jobs chosen by kind: 0 refreshes the meter, 1 refreshes the launcher,
 * and any other value launches. target must match the kind, or the cast fails.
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
                // Repeats every 300 ms while the settings dialog is showing
                AndroidVoice voice = (AndroidVoice) target;
                Dialog dialog = voice.settingsDialog;
                if (dialog != null && dialog.isShowing()) {
                    voice.updateLevelMeter();
                    // The loop ends on its own once the dialog is cleared or hidden.
                    voice.mainHandler.postDelayed(this, 300L);
                }
                return;
            }
            case 1: {
                LauncherActivity activity = ((LauncherRefreshCallback) target).activity;
                activity.refreshLauncher();
                return;
            }
            default: {
                LauncherActivity activity = ((LauncherLaunchCallback) target).activity;
                // A delayed launch is skipped if one has already started.
                if (!activity.launchStarted) {
                    activity.launch(true);
                }
                return;
            }
        }
    }
}
