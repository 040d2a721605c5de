// Stand-in do MediaFire: não é o serviço. Serve pastas locais como o LauncherUpdater as lê: a API
// get_content.php (arquivos e pastas, em blocos), a página /file/<chave>/file com o downloadButton e
// os bytes em download1.mediafire.com. Fala HTTPS com o certificado de target/mediafire.p12 (que os
// testes confiam) e atende o CONNECT do proxy https da JVM, que a aponta para ele.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaFire {
    static final int CHUNK = 100;
    final HttpsServer site;
    final ServerSocket proxy;
    final Map<String, File> keys = new ConcurrentHashMap<>();

    public MediaFire() throws Exception {
        char[] password = "senha123".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/mediafire.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        site.createContext("/", this::serve);
        site.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel, "mediafire-proxy");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Torna a pasta pública e devolve o link dela. */
    public String share(File folder) throws Exception {
        return "https://www.mediafire.com/folder/" + key(folder) + "/" + folder.getName();
    }

    /** O link da página de um arquivo de uma pasta pública. */
    public String fileLink(File file) throws Exception {
        return "https://www.mediafire.com/file/" + key(file) + "/" + file.getName() + "/file";
    }

    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        site.stop(0);
        proxy.close();
    }

    String key(File file) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(file.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
        String key = String.format("%032x", new java.math.BigInteger(1, hash)).substring(0, 15);
        keys.put(key, file);
        return key;
    }

    void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String[] part = path.split("/");
            UpdateServer.requests.add(host + path);
            if (host.equals("www.mediafire.com") && path.equals("/api/1.5/folder/get_content.php")) {
                // The reply here is always JSON, and any response_format parameter in the query is
                // ignored; the MediaFire API answers in XML unless the request asks for
                // response_format=json.
                UpdateServer.send(exchange, list(query(exchange)).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (host.equals("www.mediafire.com") && part.length == 4 && part[1].equals("file") && keys.get(part[2]) != null) {
                File file = keys.get(part[2]);
                String page = "<html><body><a class=\"input popsok\" aria-label=\"Download file\" href=\"https://download1.mediafire.com/"
                        + part[2] + "/" + file.getName() + "\" id=\"downloadButton\">Download</a></body></html>";
                UpdateServer.send(exchange, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
            } else if (host.equals("download1.mediafire.com") && part.length == 3 && keys.get(part[1]) != null) {
                UpdateServer.send(exchange, Files.readAllBytes(keys.get(part[1]).toPath()), "application/octet-stream");
            } else {
                UpdateServer.send(exchange, "<html>Arquivo não encontrado</html>".getBytes(StandardCharsets.UTF_8), "text/html");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    JSONObject list(Map<String, String> query) throws Exception {
        File folder = keys.get(query.get("folder_key"));
        if (folder == null || !folder.isDirectory()) {
            return new JSONObject().put("response", new JSONObject().put("result", "Error").put("message", "Unknown or invalid FolderKey"));
        }
        boolean folders = "folders".equals(query.get("content_type"));
        int chunk = Integer.parseInt(query.get("chunk"));
        JSONArray items = new JSONArray();
        File[] children = folder.listFiles();
        java.util.Arrays.sort(children);
        int index = 0;
        for (File child : children) {
            if (child.isDirectory() != folders || index++ / CHUNK != chunk - 1) continue;
            items.put(folders ? new JSONObject().put("folderkey", key(child)).put("name", child.getName())
                    : new JSONObject().put("quickkey", key(child)).put("filename", child.getName()).put("size", child.length())
                    .put("hash", sha256(child)).put("created", String.valueOf(child.lastModified())));
        }
        return new JSONObject().put("response", new JSONObject().put("result", "Success").put("folder_content",
                new JSONObject().put(folders ? "folders" : "files", items).put("chunk_number", chunk)
                        .put("more_chunks", index > chunk * CHUNK ? "yes" : "no")));
    }

    static String sha256(File file) throws Exception {
        return String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))));
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    /** O proxy: responde ao CONNECT e liga o túnel ao site. */
    void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, c; (c = in.read()) >= 0; ) {
                    if (c == '\n' && last == '\n') break;
                    if (c != '\r') last = c;
                }
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), site.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, upstream.getOutputStream(), upstream);
                pipe(upstream.getInputStream(), client.getOutputStream(), client);
            } catch (IOException ignored) {
            }
        }
    }

    static void pipe(InputStream in, OutputStream out, Socket closeAfter) {
        Thread pipe = new Thread(() -> {
            try (closeAfter) {
                in.transferTo(out);
            } catch (IOException ignored) {
            }
        }, "mediafire-tunel");
        pipe.setDaemon(true);
        pipe.start();
    }
}
