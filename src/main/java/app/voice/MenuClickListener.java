/*
 * Click handlers for launcher buttons, chosen by mode. Mode 0 builds the options menu as two
 * parallel lists, labels and actions, and gives the actions to an UpdateChoiceListener that runs
 * the one at the tapped row. Mode 1 reruns the update check. Any other mode either reruns the
 * check with skipApkUpdate after a failed install, or marks the launcher ready and tries to
 * launch.
 */
package app.voice;

import android.view.View;

import com.obvotro.client.LauncherActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int mode;
    public final LauncherActivity activity;

    public MenuClickListener(LauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: {
                // The menu is not offered once a launch is scheduled.
                if (activity.launchScheduled) return;
                // The current value is shown in the label and handed to MobileDataToggle, which
                // stores its inverse.
                boolean mobile = activity.getPrefs().getBoolean("dados_moveis", false);
                java.util.List<CharSequence> labels = new java.util.ArrayList<>();
                java.util.List<Runnable> actions = new java.util.ArrayList<>();
                labels.add("Reparar o cliente (conferir todos os arquivos)");
                actions.add(new LauncherTask(activity, 0));
                labels.add("Baixar com dados móveis sem perguntar: " + (mobile ? "SIM" : "NÃO"));
                actions.add(new MobileDataToggle(activity, mobile));
                // Each pair is a menu label and the config key that holds its URL.
                String[][] links = {
                    {"Site", "site"}, {"Suporte", "suporte"}, {"Discord", "discord"},
                    {"Instagram", "instagram"}, {"YouTube", "youtube"}
                };
                for (String[] link : links) {
                    String url = activity.config.optString(link[1], "");
                    // Links whose key is missing or empty are left out, so the list length varies;
                    // labels and actions are added together to keep their indices aligned.
                    if (!url.isEmpty()) {
                        labels.add(link[0]);
                        actions.add(new UpdateNotifier(activity, url, 1));
                    }
                }
                activity.presentDialog(activity.createDialogBuilder()
                    .setTitle(activity.config.optString("nome", "MU"))
                    .setItems(labels.toArray(new CharSequence[0]), new UpdateChoiceListener(1, actions))
                    .setNegativeButton("Fechar", null));
                break;
            }
            case 1: {
                activity.checkForUpdates(false);
                break;
            }
            default: {
                // After an install failure, the update check reruns with skipApkUpdate set.
                // Otherwise the launcher is marked ready and tries to launch.
                if (activity.installFailed) {
                    activity.installFailed = false;
                    activity.skipApkUpdate = true;
                    activity.checkForUpdates(false);
                } else {
                    activity.readyToProceed = true;
                    activity.maybeLaunchGame();
                }
                break;
            }
        }
    }
}
