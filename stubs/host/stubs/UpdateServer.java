// Stand-in do servidor de atualização: um servidor HTTP simples que serve os arquivos de uma pasta,
// com pedidos parciais (Range) para a retomada dos downloads.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UpdateServer {
    /** Os caminhos pedidos, em ordem, com o Range quando houver. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** false: ignora o Range e manda o arquivo inteiro, como alguns servidores. */
    public static volatile boolean ranges = true;

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return server;
    }

    static void serve(File root, HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        File file = new File(root, path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        try (exchange) {
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, Files.readAllBytes(file.toPath()), path.endsWith(".json") ? "application/json" : "application/octet-stream");
        }
    }

    /** Responde com os bytes, a partir do início do Range pedido. */
    static void send(HttpExchange exchange, byte[] data, String type) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= data.length || !ranges) from = 0;
        exchange.getResponseHeaders().set("Content-Type", type);
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }
}
