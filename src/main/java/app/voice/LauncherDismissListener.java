/*
 * On each launcher dialog dismissal, decrements the open-dialog count, reapplies the immersive
 * fullscreen flags and then lets the activity try to launch the game.
 */
package app.voice;

import android.content.DialogInterface;
import android.view.Window;

import com.obvotro.client.LauncherActivity;

public final class LauncherDismissListener implements DialogInterface.OnDismissListener {
    public final LauncherActivity activity;

    public LauncherDismissListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override public void onDismiss(DialogInterface d) {
        activity.openDialogCount--;
        Window window = activity.getWindow();
        // immersive sticky fullscreen
        window.getDecorView().setSystemUiVisibility(LauncherActivity.IMMERSIVE_FLAGS);
        // Runs after the decrement, so it sees the updated dialog count.
        activity.maybeLaunchGame();
    }
}
