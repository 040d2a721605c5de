/*
 * Dialog click listener whose data is typed by mode. Mode 0 takes an UpdateNotifier and opens a
 * fixed installer package if it is installed, otherwise the notifier's URL. Any other mode takes a
 * list of actions and runs the one at the tapped row.
 */
package app.voice;

import android.content.DialogInterface;

public final class UpdateChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object data;

    public UpdateChoiceListener(int mode, Object data) {
        this.mode = mode;
        this.data = data;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                UpdateNotifier notifier = (UpdateNotifier) data;
                // Null when that package is absent or has no launchable activity, which selects
                // the URL fallback.
                android.content.Intent installer = notifier.activity.getPackageManager().getLaunchIntentForPackage("com.obvotro.installer");
                if (installer != null) {
                    notifier.activity.startIntentSafely(installer);
                } else {
                    notifier.activity.startIntentSafely(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(notifier.url)));
                }
                break;
            }
            default: {
                @SuppressWarnings("unchecked") java.util.List<Runnable> actions = (java.util.List<Runnable>) data;
                // which is the setItems row index; an index outside the list would throw, so the
                // list must match the item labels.
                actions.get(which).run();
                break;
            }
        }
    }
}
