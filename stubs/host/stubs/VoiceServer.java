// Stand-in do VoiceServer (e da autorização de voz que o GameServer dá): não é o servidor do jogo.
// Escrito a partir do que o cliente manda e aceita: TLS 1.2 com o certificado de target/voz.p12,
// quadros com 4 bytes de tamanho, login só com a chave emitida (senão fecha), lista dos outros do canal, repasse do
// áudio a quem divide o canal, ping e fim com motivo.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stands in for the voice server in host runs: the constructor loads the certificate from
 * target/voz.p12, keeps its SHA-256, opens a TLS 1.2 socket on a free port and starts daemon
 * threads that accept clients and send a ping byte every 3 seconds. authorize issues a random
 * 32-byte key and packs the port, host, certificate hash and key into the 137-byte message. A
 * client's first 4-byte-length frame must repeat that channel and key. The key is then removed
 * from issued, so it works once. The player gets the channel list, and each audio frame is relayed
 * to others in the channel whose granted bits overlap the chosen target.
 */
public final class VoiceServer {
    /** Uma autorização emitida e, depois do login, o jogador conectado. */
    static final class Player {
        final int id, channel, granted;
        final String name;
        final byte[] key = new byte[32];
        DataOutputStream out;
        int target;

        Player(int id, int channel, int granted, String name) {
            this.id = id;
            this.channel = channel;
            this.granted = granted;
            this.name = name;
        }
    }

    final SSLServerSocket socket;
    final byte[] certificateSha256;
    final List<Player> issued = new CopyOnWriteArrayList<>();
    final List<Player> online = new CopyOnWriteArrayList<>();
    int lastId;

    public VoiceServer() throws Exception {
        char[] password = "senha123".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/voz.p12")) {
            store.load(in, password);
        }
        certificateSha256 = MessageDigest.getInstance("SHA-256").digest(store.getCertificate("voz").getEncoded());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(keys.getKeyManagers(), null, null);
        socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        Thread accept = new Thread(this::acceptLoop, "voz-servidor");
        accept.setDaemon(true);
        accept.start();
        Thread ping = new Thread(this::pingLoop, "voz-ping");
        ping.setDaemon(true);
        ping.start();
    }

    /** A mensagem de 137 bytes que o GameServer entrega ao jogo para o canal, com uma chave nova. */
    public synchronized byte[] authorize(int channel, int granted, String name) {
        Player player = new Player(++lastId, channel, granted, name);
        new SecureRandom().nextBytes(player.key);
        issued.add(player);
        ByteBuffer b = ByteBuffer.allocate(137).put((byte) 0xC1).put((byte) 137).put((byte) 0xE4).put((byte) 1).put((byte) 1)
                .putShort((short) channel).putShort((short) socket.getLocalPort());
        b.put(9, "localhost".getBytes(StandardCharsets.US_ASCII));
        return b.put(73, certificateSha256).put(105, player.key).array();
    }

    /** Encerra a sessão do jogador com o motivo. */
    public void end(String name, String reason) throws IOException {
        for (Player p : online) {
            if (p.name.equals(name)) {
                byte[] text = reason.getBytes(StandardCharsets.UTF_8);
                send(p, ByteBuffer.allocate(1 + text.length).put((byte) 135).put(text).array());
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    void acceptLoop() {
        try {
            while (true) {
                Socket client = socket.accept();
                new Thread(() -> serve(client), "voz-cliente").start();
            }
        } catch (IOException closed) {
            // servidor fechado
        }
    }

    void pingLoop() {
        while (!socket.isClosed()) {
            try {
                Thread.sleep(3000);
                for (Player p : online) send(p, new byte[]{(byte) 134});
            } catch (Exception ignored) {
            }
        }
    }

    void serve(Socket client) {
        Player player = null;
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            byte[] login = new byte[in.readInt()];
            in.readFully(login);
            for (Player p : issued) {
                if (login.length == 36 && login[0] == 3 && login[1] == 1 && ByteBuffer.wrap(login).getShort(2) == p.channel
                        && MessageDigest.isEqual(p.key, Arrays.copyOfRange(login, 4, 36))) {
                    player = p;
                }
            }
            if (player == null) return;
            issued.remove(player);
            player.out = out;
            send(player, new byte[]{(byte) 131, 1, 0, 0, 0, 0, (byte) player.granted});
            online.add(player);
            sendLists(player.channel);
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                if (message[0] == 4 && message.length == 4) {
                    player.target = message[2] & player.granted;
                } else if (message[0] == 5 && message.length > 5 && player.target != 0) {
                    byte[] frame = ByteBuffer.allocate(message.length + 5).put((byte) 133).putInt(player.id)
                            .put((byte) player.target).put(message, 1, message.length - 1).array();
                    for (Player p : online) {
                        if (p != player && p.channel == player.channel && (p.granted & player.target) != 0) send(p, frame);
                    }
                }
            }
        } catch (IOException ended) {
            // a conexão terminou
        } finally {
            if (player != null && online.remove(player)) sendLists(player.channel);
        }
    }

    void sendLists(int channel) {
        List<Player> here = online.stream().filter(p -> p.channel == channel).collect(Collectors.toList());
        for (Player to : here) {
            ByteBuffer list = ByteBuffer.allocate(4 + 15 * (here.size() - 1))
                    .put((byte) 132).put((byte) to.granted).putShort((short) (here.size() - 1));
            for (Player p : here) {
                if (p != to) list.putInt(p.id).put(Arrays.copyOf(p.name.getBytes(StandardCharsets.UTF_8), 10)).put((byte) (p.granted & to.granted));
            }
            try {
                send(to, list.array());
            } catch (IOException ignored) {
            }
        }
    }

    static void send(Player p, byte[] message) throws IOException {
        synchronized (p) {
            p.out.writeInt(message.length);
            p.out.write(message);
            p.out.flush();
        }
    }
}
