/*
 * Parses and validates the fixed 137-byte voice authorization message. The message holds a 5-byte
 * header, then a big-endian channel id and port, a NUL-terminated ASCII host in bytes 9 to 72, a
 * 32-byte certificate pin and a 32-byte auth key. A bad header or field throws IOException
 * unchecked, with a separate text when byte 4 is 2.
 */
package app.voice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class VoiceConfig {
    public final String host;
    public final int port;
    public final int channelId;
    public final byte[] certificatePin;
    public final byte[] authKey;

    public VoiceConfig(byte[] message) {
        if (message.length != 137 || (message[0] & 0xff) != 0xC1 || (message[2] & 0xff) != 0xE4
                || message[3] != 1 || message[4] != 1) {
            throw sneakyThrow(new IOException(
                    message.length > 4 && message[4] == 2
                            ? "Autorização pendente. Tente conectar novamente."
                            : "Voz não autorizada pelo jogo."));
        }

        final ByteBuffer b = ByteBuffer.wrap(message);
        // Both shorts are masked to 0..65535, so a port stored as 0xFFFF reads 65535, not -1.
        this.channelId = b.getShort(5) & 0xffff;
        this.port = b.getShort(7) & 0xffff;

        int hostEnd = 9;
        // A host "a.b" in bytes 9 to 11 with byte 12 zero stops at 12, giving length 3; no zero
        // before 73 means no terminator, which is rejected below.
        while (hostEnd < 73 && message[hostEnd] != 0) {
            hostEnd++;
        }
        this.host = new String(message, 9, hostEnd - 9, StandardCharsets.US_ASCII);
        this.certificatePin = Arrays.copyOfRange(message, 73, 105);
        this.authKey = Arrays.copyOfRange(message, 105, 137);

        int pinBits = 0;
        for (byte value : this.certificatePin) {
            // The OR of the pin bytes is zero only when every byte is zero, so an all-zero pin is
            // rejected.
            pinBits |= value;
        }

        if (hostEnd == 73 
                || !this.host.matches("[-a-zA-Z0-9.]{1,63}") 
                || this.port == 0 
                || pinBits == 0) {
            throw sneakyThrow(new IOException("Configuração de voz inválida."));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
