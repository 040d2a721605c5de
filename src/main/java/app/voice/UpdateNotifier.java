/*
 * Launcher jobs around one string chosen by mode. Mode 0 shows the non-cancelable new-version
 * dialog, whose download button hands this notifier to UpdateChoiceListener mode 0. Mode 1 opens
 * url with ACTION_VIEW, and any other mode puts url's text into the left label.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

public final class UpdateNotifier implements Runnable {
    public final int mode;
    public final LauncherActivity activity;
    public final String url;

    public UpdateNotifier(LauncherActivity activity, String url, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                activity.presentDialog(activity.createDialogBuilder()
                    .setTitle("Nova versão do aplicativo")
                    .setMessage("Atualizacao disponivel. Baixe e instale por cima desta para continuar jogando sem problemas.")
                    .setCancelable(false)
                    .setPositiveButton("Baixar", new UpdateChoiceListener(0, this))
                    .setNegativeButton("Depois", null));
                break;
            }
            case 1: {
                activity.startIntentSafely(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                break;
            }
            default: {
                // In this mode url carries label text, not necessarily a link.
                activity.leftLabel.setText(url);
                break;
            }
        }
    }
}
