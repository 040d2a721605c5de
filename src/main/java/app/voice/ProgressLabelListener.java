package app.voice;

import android.widget.SeekBar;
import android.widget.TextView;

import com.obvotro.client.AndroidVoice;

public final class ProgressLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final AndroidVoice voice;
    /**
     * showPercent picks the target: true writes micGain and false writes volume. The
     * label shows a percent either way.
     */
    public final boolean showPercent;
    public final TextView label;
    public final String suffix;

    public ProgressLabelListener(AndroidVoice voice, boolean showPercent, TextView label, String suffix) {
        this.voice = voice;
        this.showPercent = showPercent;
        this.label = label;
        this.suffix = suffix;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (showPercent) {
            voice.micGain = progress;
        } else {
            voice.volume = progress;
        }
        // This also runs for programmatic changes, such as ProgressStepRunnable, so the label and
        // levels stay in step.
        label.setText(suffix + ": " + progress + "%");
        voice.savePreferences();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
