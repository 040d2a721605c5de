/*
 * Main-thread handlers for failures reported by capture, playback or the connection; each handler
 * is ignored when its generation or epoch is stale. For capture and playback, a
 * VoiceStateException gets up to three delayed retries through VoiceAction kinds 4 and 3. Other
 * errors, or a failure after the third retry, stop retrying and show the message.
 */
package app.voice;

import com.obvotro.client.AndroidVoice;

import java.io.Serializable;

public final class VoiceErrorTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int generation;
    public final Serializable payload;

    public VoiceErrorTask(Object target, int generation, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                final Exception exception = (Exception) this.payload;
                if (this.generation == voice.micGeneration.get()) {
                    final int attempt;
                    // Capture retries only outside local test and while transmitting is allowed;
                    // the wait is 500 << attempt ms, which gives 500, 1000 and 2000 ms for
                    // attempts 0, 1 and 2.
                    if ((exception instanceof VoiceStateException) && !voice.localTest && voice.canTransmit()
                            && (attempt = voice.captureRetries) < 3) {
                        voice.captureRetries = attempt + 1;
                        voice.hintText = "Microfone interrompido; recuperando captura…";
                        voice.mainHandler.postDelayed(new VoiceAction(voice, this.generation, 4), 500L << attempt);
                    } else {
                        // Giving up mutes the microphone and leaves local test, so capture stays
                        // off until the user unmutes.
                        voice.micMuted = true;
                        voice.localTest = false;
                        voice.stopCapture();
                        voice.updateTransmitState();
                        voice.hintText = exception.getMessage();
                    }
                    voice.refreshViews();
                }
                break;
            }

            case 1: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                if (this.generation == voice.playGeneration.get()) {
                    final Exception error = (Exception) this.payload;
                    final int attempt;
                    // Same back-off as capture, but only while connected.
                    if ((error instanceof VoiceStateException) && voice.isConnected()
                            && (attempt = voice.playbackRetries) < 3) {
                        voice.playbackRetries = attempt + 1;
                        voice.hintText = "Saída interrompida; recuperando áudio…";
                        voice.mainHandler.postDelayed(new VoiceAction(voice, this.generation, 3), 500L << attempt);
                    } else {
                        // After giving up, recovery relies on the resume action, which resets
                        // playbackRetries.
                        voice.hintText = "Saída: " + error.getMessage() + " Use Retomar microfone para tentar novamente.";
                    }
                    voice.refreshViews();
                }
                break;
            }

            default: {
                final MessagePoster poster = (MessagePoster) this.target;
                final String reason = (String) this.payload;
                // Default kind: the payload is the reason text. A stale epoch means the failure
                // belongs to an earlier connection and must not end the current one.
                if (this.generation == poster.voice.connectionEpoch) {
                    poster.voice.disconnect(reason);
                }
                break;
            }
        }
    }
}
