/*
 * Seek-bar listener that copies each progress change into the voice object's mic gain or volume,
 * relabels the bar and saves preferences; touch start and stop do nothing.
 */
package app.voice;

import android.widget.SeekBar;
import android.widget.TextView;

import com.obvotro.client.AndroidVoice;

public final class ProgressLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final AndroidVoice voice;
    /**
     * true writes micGain and false writes volume. The label shows a percent either way.
     */
    public final boolean microphone;
    public final TextView label;
    public final String prefix;

    public ProgressLabelListener(AndroidVoice voice, boolean microphone, TextView label, String prefix) {
        this.voice = voice;
        this.microphone = microphone;
        this.label = label;
        this.prefix = prefix;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (microphone) {
            // Progress is stored as-is, so the stored range is whatever the seek bar allows.
            voice.micGain = progress;
        } else {
            voice.volume = progress;
        }
        label.setText(prefix + ": " + progress + "%");
        // Saving runs on every change, including each step of a drag and changes set from code,
        // because fromUser is never checked.
        voice.savePreferences();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
