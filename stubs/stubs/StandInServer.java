package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.MRGSSettings;

/**
 * Stand-in for every server the app talks to (the game-services server, the support site, the ad
 * server and its content and stat URLs, the tracker's collector): a small HTTP server on loopback.
 * It records each request and answers from the routes it is given; it knows no answers of its own.
 * start() points every "*.url" setting of app-settings.properties at itself, keeping the path.
 */
public final class StandInServer {

    /** A request as received. */
    public static final class Request {
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            URI uri = exchange.getRequestURI();
            this.path = uri.getPath();
            this.query = uri.getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(String contentType, String body) {
            return new Response(200, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers the requests whose path starts with the route's prefix. */
    public interface Route {
        Response answer(Request request) throws IOException;
    }

    private static StandInServer instance;

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once and points the app's settings at it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
        }
        for (String key : MRGSSettings.all().stringPropertyNames()) {
            if (key.endsWith(".url")) {
                System.setProperty(key, instance.url() + URI.create(MRGSSettings.all().getProperty(key)).getPath());
            }
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers every request under the path prefix with the route; a later route replaces an earlier. */
    public void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    /** Answers every request under the path prefix with the given data. */
    public void serve(String pathPrefix, String contentType, byte[] body) {
        route(pathPrefix, request -> new Response(200, contentType, body));
    }

    /** The requests received under the path prefix, in order. */
    public synchronized List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    public synchronized void forget() {
        requests.clear();
        routes.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new Request(exchange, in.readAllBytes());
        }
        synchronized (this) {
            requests.add(request);
        }
        Route best = null;
        String bestPrefix = "";
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (request.path.startsWith(entry.getKey()) && entry.getKey().length() >= bestPrefix.length()) {
                best = entry.getValue();
                bestPrefix = entry.getKey();
            }
        }
        Response response = best == null
                ? new Response(404, "text/plain", "no route".getBytes(StandardCharsets.UTF_8))
                : best.answer(request);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }
}
