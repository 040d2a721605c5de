/*
 * UI-thread job that puts title in the launcher's center label and message in its right label, so
 * a background thread can update the status text by posting it.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

public final class StatusTextUpdater implements Runnable {
    public final LauncherActivity activity;
    public final String title;
    public final String message;

    public StatusTextUpdater(LauncherActivity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override public void run() {
        activity.centerLabel.setText(title);
        activity.rightLabel.setText(message);
    }
}
