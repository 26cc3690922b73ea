// Stand-in (not an API type) for the version list endpoint that "/opvp info" reads: serves one JSON file
// at any path on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class VersionEndpoint {
    private final HttpServer http;

    private VersionEndpoint(HttpServer http) { this.http = http; }

    /** Serves the file on a free port. */
    public static VersionEndpoint start(File jsonFile) { return start(jsonFile, 0); }

    public static VersionEndpoint start(File jsonFile, int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // Every path and method gets this same file, unlike the real endpoint, whose answer
            // depends on the project path.
            http.createContext("/", exchange -> {
                try (exchange) {
                    if (!jsonFile.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    byte[] body = Files.readAllBytes(jsonFile.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            });
            http.start();
            return new VersionEndpoint(http);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The address to put in the plugin's config (any path serves the file). */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/v2/project/sample-pvp/version"; }

    public void stop() { http.stop(0); }

    /** java -cp ... standin.VersionEndpoint file.json port */
    public static void main(String[] args) {
        VersionEndpoint endpoint = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(endpoint.url());
    }
}
