/*
 * UI-thread job that shows the result of the update check. On success it fills the bar, marks the
 * launcher ready and posts DispatchRunnable mode 1 after 700 ms; on failure it shows message on
 * the error panel, with the play-anyway button only when showRetry is set.
 */
package app.voice;

import android.view.View;

import com.obvotro.client.LauncherActivity;

public final class UpdateStateRunnable implements Runnable {
    public final LauncherActivity activity;
    public final boolean success;
    public final String message;
    public final boolean showRetry;

    public UpdateStateRunnable(LauncherActivity activity, boolean success, String message, boolean showRetry) {
        this.activity = activity;
        this.success = success;
        this.message = message;
        this.showRetry = showRetry;
    }

    @Override public void run() {
        // No UI changes once the activity is destroyed.
        if (activity.destroyed) return;
        if (success) {
            activity.leftLabel.setText(message);
            activity.rightLabel.setText("");
            activity.progressBar.setProgress(1.0f);
            activity.readyToProceed = true;
            // The next step runs 700 ms later, leaving the full bar on screen for that time.
            activity.mainHandler.postDelayed(new DispatchRunnable(1, this), 700);
        } else {
            activity.installFailed = false;
            activity.messageText.setText(message);
            // GONE rather than INVISIBLE also frees the button's layout space.
            activity.playAnywayButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
            activity.showOnly(activity.errorPanel);
        }
    }
}
