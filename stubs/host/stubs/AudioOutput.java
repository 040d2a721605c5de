// Parte do host: a saída de áudio do aparelho para AudioTrack.write(short[]), que o Robolectric não
// implementa. Consome as amostras no ritmo de 48 kHz e guarda a maior amplitude tocada.
package stubs;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    /** A maior amplitude tocada. */
    public static final AtomicInteger peak = new AtomicInteger();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int loudest = 0;
        for (int i = offset; i < offset + size; i++) loudest = Math.max(loudest, Math.abs(data[i]));
        peak.accumulateAndGet(loudest, Math::max);
        try {
            Thread.sleep(size / 48);
        } catch (InterruptedException ignored) {
        }
        return size;
    }
}
