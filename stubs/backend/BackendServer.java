// Stand-in for the app's backend server (the api.*.example hosts and the auth SDK's /wfc/sdk/*),
// which cannot be had here. It holds no answers of its own: each request is answered from the data
// folder the run gives it, by the file named after the request's path (".json" added when the path
// itself has no file; a file beside it ending in ".headers" adds its "Name: value" lines as response
// headers); a path with no file gets the backend's failure envelope. Every request is
// recorded (method, path, query, headers, body) in memory and, when given, in a log file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer implements HttpHandler {

    public static class Request {
        public String method, path, query, body;
        public Map<String, List<String>> headers;

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + new java.util.TreeMap<>(headers) + " " + body;
        }
    }

    private final File dataDir;
    private final File logFile;
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    public BackendServer(File dataDir, File logFile) {
        this.dataDir = dataDir;
        this.logFile = logFile;
    }

    /** Starts on 127.0.0.1 at the given port (0 takes a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path ends with the given path, in the order they came. */
    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.endsWith(path)) found.add(r);
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.query = exchange.getRequestURI().getRawQuery();
        r.headers = new java.util.HashMap<>(exchange.getRequestHeaders());
        r.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        record(r);

        File file = new File(dataDir, r.path);
        if (!file.isFile()) file = new File(dataDir, r.path + ".json");
        byte[] answer;
        String type;
        if (file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
            type = contentType(file.getName());
            File headers = new File(file.getPath() + ".headers");
            if (headers.isFile()) {
                for (String line : Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
        } else {
            answer = ("{\"status\":0,\"msg\":\"no data for " + r.path + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized void record(Request r) throws IOException {
        requests.add(r);
        if (logFile != null) {
            try (FileOutputStream out = new FileOutputStream(logFile, true)) {
                out.write((r + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    /** java backend.BackendServer DATA_DIR [PORT [LOG_FILE]] */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args[0]),
                args.length > 2 ? new File(args[2]) : null);
        System.out.println(server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
