/*
 * Flips one channel bit when a check box changes, then drops queued incoming audio and refreshes
 * transmit state and views.
 */
package app.voice;

import android.widget.CompoundButton;

import com.obvotro.client.AndroidVoice;

public final class ChannelToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final AndroidVoice voice;
    public final int flag;

    public ChannelToggleListener(AndroidVoice voice, int flag) {
        this.voice = voice;
        this.flag = flag;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With mask 3 and flag 2, unchecking gives 3 & ~2 = 1, and checking again gives 3.
        voice.channelMask = isChecked ? (voice.channelMask | flag) : (voice.channelMask & ~flag);
        voice.packetQueue.clear();
        voice.updateTransmitState();
        voice.refreshViews();
    }
}
