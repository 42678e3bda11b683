// Stand-in for the streaming platform (media info, manifests, session API, track pings) on a loopback port.
// start() points the JVM's HTTP proxy at it, so requests for the DEV host reach it.
package am.mediastre.mediastreamplatformsdkandroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformStandIn {
    public static final List<String> pings = new CopyOnWriteArrayList<>();
    private static final Pattern SESSION_COOKIE = Pattern.compile("MDSTRMSID=\"?([^\";]+)");
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", PlatformStandIn::handle);
            server.start();
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static String awaitPing(int index) throws InterruptedException {
        for (int i = 0; i < 50 && pings.size() <= index; i++) {
            Thread.sleep(100);
        }
        return pings.size() > index ? pings.get(index) : null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body = new byte[0];
        int status = HttpURLConnection.HTTP_OK;

        if (uri.getPath().equals("/api/session")) {
            Matcher cookie = SESSION_COOKIE.matcher(String.valueOf(exchange.getRequestHeaders().get("Cookie")));
            String id;
            if (cookie.find()) {
                id = cookie.group(1);
            } else {
                id = UUID.randomUUID().toString();
                exchange.getResponseHeaders().add("Set-Cookie", "MDSTRMSID=" + id + "; Max-Age=31536000; Path=/");
            }
            body = ("{\"status\":\"ok\",\"data\":{\"MDSTRMSID\":\"" + id + "\"}}").getBytes();
        } else if (uri.getPath().equals("/api/track")) {
            pings.add(uri.getRawQuery());
            System.out.println("ping: " + uri.getRawQuery());
        } else {
            File file = new File("stubs/platform/files", uri.getPath());
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = HttpURLConnection.HTTP_NOT_FOUND;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
