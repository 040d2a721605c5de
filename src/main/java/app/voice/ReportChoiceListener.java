/*
 * Dialog button listener for a text report: mode 0 copies the report to the clipboard, any other
 * mode opens the system share chooser with it as plain text.
 */
package app.voice;

import android.content.DialogInterface;

import com.obvotro.client.LauncherActivity;

public final class ReportChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final LauncherActivity activity;
    public final String report;

    public ReportChoiceListener(LauncherActivity activity, String report, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.report = report;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // When the clipboard service is null the copy is skipped without notice;
                // "relatório" is only the clip's label, not its content.
                if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("relatório", report));
                break;
            }
            default: {
                android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_TEXT, report);
                // The chooser lets the user pick the target app each time, and the launch goes
                // through startIntentSafely.
                activity.startIntentSafely(android.content.Intent.createChooser(share, "Enviar relatório"));
                break;
            }
        }
    }
}
