/*
 * UI-thread job that asks whether to download over mobile data, for a thread blocked on latch. The
 * message shows size formatted by LauncherUpdater.formatSize. Both buttons go through
 * DialogChoiceListener, which counts the latch down; the download button also sets confirmed[0].
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

import java.util.concurrent.CountDownLatch;

public final class MobileDataPrompt implements Runnable {
    public final LauncherActivity activity;
    public final CountDownLatch latch;
    public final long size;
    public final boolean[] confirmed;

    public MobileDataPrompt(LauncherActivity activity, CountDownLatch latch, long size, boolean[] confirmed) {
        this.activity = activity;
        this.latch = latch;
        this.size = size;
        this.confirmed = confirmed;
    }

    @Override public void run() {
        // A destroyed activity cannot show the dialog, so the latch is released at once with
        // confirmed left as it was.
        if (activity.destroyed) {
            latch.countDown();
            return;
        }
        // Not cancelable, so only a button can close it, and each button releases the latch.
        activity.presentDialog(activity.createDialogBuilder()
            .setTitle("Baixar usando dados móveis?")
            .setMessage("O download tem " + LauncherUpdater.formatSize(size) + " e você não está no Wi-Fi.")
            .setCancelable(false)
            .setPositiveButton("Baixar", new DialogChoiceListener(this, 1))
            .setNegativeButton("Agora não", new DialogChoiceListener(this, 0)));
    }
}
