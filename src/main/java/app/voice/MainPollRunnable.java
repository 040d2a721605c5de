/*
 * Two MainActivity jobs chosen by mode: mode 0 saves the session record and reschedules itself
 * every 3000 ms, any other mode closes the text input.
 */
package app.voice;

import com.obvotro.client.MainActivity;

public final class MainPollRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainPollRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                activity.saveSessionRecord();
                // Reposting only while activityVisible makes the loop stop once the activity is
                // hidden; it must be posted again to restart.
                if (activity.activityVisible) activity.handler.postDelayed(this, 3000);
                break;
            }
            default: {
                MainActivity.closeTextInput(activity);
                break;
            }
        }
    }
}
