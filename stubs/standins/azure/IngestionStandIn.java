// Stand-in for the Azure Monitor (Application Insights) ingestion endpoint, which cannot be reached
// from here. It listens on 127.0.0.1, takes the telemetry that the Azure Monitor metrics registry
// posts to <IngestionEndpoint>v2/track and keeps each item, which GET /_received returns. JDK only,
// so that it also runs as
//   java stubs/standins/azure/IngestionStandIn.java [port]
package azure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class IngestionStandIn implements AutoCloseable {

    private final HttpServer server;
    /** The telemetry items received, each one JSON object. */
    private final List<String> items = new CopyOnWriteArrayList<>();

    public IngestionStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/track", this::track);
        server.createContext("/_received", exchange -> respond(exchange, "[" + String.join(",", items) + "]"));
        server.start();
    }

    /** The connection string that points the registry at this stand-in. */
    public String connectionString() {
        return "InstrumentationKey=00000000-0000-0000-0000-000000000000;IngestionEndpoint=http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> items() {
        return items;
    }

    private void track(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding")).contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        List<String> lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).toList();
        items.addAll(lines);
        // This always answers 200 and counts every line as accepted, unlike the Azure Monitor
        // ingestion endpoint, which can reject invalid items or keys and list them in errors.
        respond(exchange, "{\"itemsReceived\":" + lines.size() + ",\"itemsAccepted\":" + lines.size() + ",\"errors\":[]}");
    }

    private static void respond(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        IngestionStandIn standIn = new IngestionStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4567);
        System.out.println("--management.metrics.export.non-zero-azure-monitor.connection-string=" + standIn.connectionString());
    }
}
