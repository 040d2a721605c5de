/*
 * Runnable that steps a seek bar's progress by a fixed amount.
 */
package app.voice;

import android.widget.SeekBar;

/**
 * Moves the bar 5 steps down (direction 0) or up (any other value), kept within 0..100.
 */
public final class ProgressStepRunnable implements Runnable {
    public final int direction;
    public final SeekBar bar;

    public ProgressStepRunnable(SeekBar bar, int direction) {
        this.direction = direction;
        this.bar = bar;
    }

    @Override
    public void run() {
        switch (direction) {
            case 0:
                // Clamping happens before setProgress, so at 3 a down step sets 0, not -2, and at
                // 98 an up step sets 100.
                bar.setProgress(Math.max(0, Math.min(100, bar.getProgress() - 5)));
                return;
            default:
                // setProgress notifies the bar's change listener, so a ProgressLabelListener on it
                // stores and saves the new value.
                bar.setProgress(Math.max(0, Math.min(100, bar.getProgress() + 5)));
                return;
        }
    }
}
