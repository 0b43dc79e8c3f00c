/*
 * Stand-in for the game's own servers (grid, news, add-on catalogue and archives, backgrounds, coin save state,
 * rewards, video gallery, EULA text, install source, reporting, YouTube upload). A plain HTTP server on this
 * machine's loopback that serves the files of one folder by path and records what is asked and posted. The app reaches
 * it through its server setting (prefs "serverUrl"): each absolute URL http://<host>/<path> becomes
 * <serverUrl>/<host>/<path>, so the folder holds one sub-folder per host. A file "<name>.headers" beside a
 * served file holds "Name: value" lines added to its answer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalServer {

    /** One request that carried a body: method, path with query, and the body. */
    public static class Post {
        public final String method;
        public final String path;
        public final byte[] body;

        Post(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final File folder;
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public LocalServer(File folder) {
        this.folder = folder;
    }

    /** Starts on the given port of the loopback address; 0 takes a free one. */
    public LocalServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public List<Post> getPosts() {
        return posts;
    }

    /** Every request's path with its query, in order. */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String target = query == null ? path : path + "?" + query;
        requests.add(target);
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            posts.add(new Post(method, target, readAll(exchange.getRequestBody())));
        }
        File file = new File(folder, java.net.URLDecoder.decode(path, "UTF-8"));
        if (file.isDirectory()) {
            file = new File(file, "index");
        }
        boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            int code = "GET".equals(method) || "HEAD".equals(method) ? 404 : 200;
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        File headers = new File(file.getPath() + ".headers");
        if (headers.isFile()) {
            for (String line : Files.readAllLines(headers.toPath())) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, "HEAD".equals(method) || data.length == from ? -1 : data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(method)) {
                out.write(data, from, data.length - from);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
