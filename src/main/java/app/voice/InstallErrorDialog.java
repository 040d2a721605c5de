/*
 * UI-thread job that shows the failed-update dialog to a thread waiting on latch. The continue
 * button releases the latch without confirming; when retryable, the retry button sets confirmed[0]
 * and then releases it. The waiting side can read confirmed[0] once await returns.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

import java.util.concurrent.CountDownLatch;

public final class InstallErrorDialog implements Runnable {
    public final LauncherActivity activity;
    public final CountDownLatch latch;
    public final String message;
    public final boolean retryable;
    public final boolean[] confirmed;

    public InstallErrorDialog(LauncherActivity activity, CountDownLatch latch, String message, boolean retryable, boolean[] confirmed) {
        this.activity = activity;
        this.latch = latch;
        this.message = message;
        this.retryable = retryable;
        this.confirmed = confirmed;
    }

    @Override public void run() {
        // A destroyed activity cannot show a dialog, so the latch is released at once with
        // confirmed left as it was; otherwise the waiting thread would stay blocked.
        if (activity.destroyed) {
            latch.countDown();
            return;
        }
        android.app.AlertDialog.Builder builder = activity.createDialogBuilder()
            .setTitle("Nova versão do aplicativo")
            .setMessage("Não foi possível atualizar o aplicativo: " + message + ".")
            .setCancelable(false)
            .setNegativeButton("Continuar sem atualizar", new RetryChoiceListener(this, 0));
        if (retryable) builder.setPositiveButton("Tentar novamente", new RetryChoiceListener(this, 1));
        activity.presentDialog(builder);
    }
}
