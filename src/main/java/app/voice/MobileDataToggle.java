/*
 * Menu action that flips the dados_moveis preference by storing the inverse of the value captured
 * when the menu was built, e.g. a menu built with false stores true.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

public final class MobileDataToggle implements Runnable {
    public final LauncherActivity activity;
    public final boolean enabled;

    public MobileDataToggle(LauncherActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override public void run() {
        activity.getPrefs().edit().putBoolean("dados_moveis", !enabled).apply();
    }
}
