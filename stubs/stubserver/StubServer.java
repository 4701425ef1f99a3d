/*
 * Stand-in server: takes the place of the remote servers that the three SDK parts call (analytics reports and
 * segments; tracker init config, smartlink and events; push events, app config, in-app campaigns, action history,
 * profile, subscription, CI and GDPR requests). One JDK com.sun.net.httpserver server on a free port of this
 * machine, started in-process by the tests and the example host. It keeps every request it receives and answers
 * through the routes that each part's endpoints install, from what it has received and from data files handed to
 * it: it holds no canned answers.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** The value of one query parameter, URL-decoded, or null. */
        public String queryParameter(String name) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (java.net.URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                    return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** An answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers the requests whose path starts with the prefix it was installed under. */
    public interface Route {
        Response handle(Request request, StubServer server) throws IOException;
    }

    private final HttpServer http;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Path> dataFiles = new ConcurrentHashMap<>();
    private volatile boolean down;

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on a free loopback port. */
    public static StubServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StubServer server = new StubServer(http);
        http.createContext("/", server::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL, "http://127.0.0.1:PORT", with the path appended. */
    public String url(String path) {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + path;
    }

    /** Installs the route that answers every path starting with the prefix (the longest prefix wins). */
    public synchronized StubServer route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
        return this;
    }

    /** Hands the server a data file that routes answer from. */
    public StubServer dataFile(String name, Path file) {
        dataFiles.put(name, file);
        return this;
    }

    public byte[] readDataFile(String name) throws IOException {
        Path file = dataFiles.get(name);
        return file == null ? null : Files.readAllBytes(file);
    }

    /** While down, every request is kept and answered with 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public List<Request> requests() {
        return new ArrayList<>(received);
    }

    /** The requests whose path starts with the prefix, oldest first. */
    public List<Request> requests(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request r : received) {
            if (r.path.startsWith(pathPrefix)) {
                list.add(r);
            }
        }
        return list;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), new LinkedHashMap<>(exchange.getRequestHeaders()), body);
        received.add(request);
        Response response;
        Route route = down ? null : routeFor(request.path);
        if (down) {
            response = Response.json(503, "{\"error\":\"down\"}");
        } else if (route == null) {
            response = Response.json(404, "{\"error\":\"no route\"}");
        } else {
            try {
                response = route.handle(request, this);
            } catch (RuntimeException e) {
                response = Response.json(500, "{\"error\":\"" + e + "\"}");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private synchronized Route routeFor(String path) {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : routes.get(best);
    }
}
