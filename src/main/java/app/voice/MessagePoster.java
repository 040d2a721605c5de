/*
 * Posts a message to the voice main handler as a VoiceErrorTask tagged with this poster's request
 * id and kind 2.
 */
package app.voice;

import com.obvotro.client.AndroidVoice;

public final class MessagePoster {
    public final AndroidVoice voice;
    public final int requestId;

    public MessagePoster(AndroidVoice voice, int requestId) {
        this.voice = voice;
        this.requestId = requestId;
    }

    public void postMessage(String message) {
        voice.mainHandler.post(new VoiceErrorTask(this, this.requestId, message, 2));
    }
}
