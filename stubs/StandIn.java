// Stand-in, on one port of this machine, for the three outside hosts of the service: the
// historic-data app and the results site (a GET is answered with the file at the same path under
// FOLDER) and the Telegram Bot API (POST /bot<token>/sendMessage: the text is printed and kept in
// MESSAGES). Not the real hosts. Run: java stubs/StandIn.java PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandIn {

    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.endsWith("/sendMessage")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String field : form.split("&")) {
                    if (field.startsWith("text=")) {
                        String text = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                        System.out.println("Telegram message:\n" + text);
                        MESSAGES.add(text);
                    }
                }
            } else if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in listening on port " + server.getAddress().getPort());
        return server;
    }
}
