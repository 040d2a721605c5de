/*
 * UI-thread job that sets the launcher progress bar to the fraction of bytes downloaded.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

public final class ProgressUpdater implements Runnable {
    public final LauncherActivity activity;
    public final long totalBytes;
    public final long downloadedBytes;

    public ProgressUpdater(LauncherActivity activity, long totalBytes, long downloadedBytes) {
        this.activity = activity;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
    }

    @Override public void run() {
        // Divides in double, e.g. 50 of 200 gives 0.25; a total of 0 or less shows an empty bar
        // instead of dividing by zero.
        activity.progressBar.setProgress(totalBytes <= 0 ? 0.0f : (float) ((double) downloadedBytes / totalBytes));
    }
}
