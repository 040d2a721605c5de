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

    /**
     * On success, the launcher is marked ready and the next step is scheduled 700 ms later. On
     * failure, the error panel is shown.
     */
    @Override public void run() {
        LauncherActivity launcher = activity;
        // The views of a destroyed activity are not touched.
        if (launcher.destroyed) return;
        boolean ok = success;
        String msg = message;
        boolean retry = showRetry;
        if (ok) {
            launcher.leftLabel.setText(msg);
            launcher.rightLabel.setText("");
            launcher.progressBar.setProgress(1.0f);
            launcher.readyToProceed = true;
            launcher.mainHandler.postDelayed(new DispatchRunnable(1, this), 700);
        } else {
            launcher.installFailed = false;
            launcher.messageText.setText(msg);
            // The play-anyway button appears only when retry is set and is removed from layout
            // otherwise.
            launcher.playAnywayButton.setVisibility(retry ? View.VISIBLE : View.GONE);
            launcher.showOnly(launcher.errorPanel);
        }
    }
}
