/*
 * Checks logging of outgoing calls through HttpCommunicator and LoggingHttpClient against a local
 * HttpServer. It also checks that SseSubscriber splits an event stream into events. The server
 * starts fresh on a free port for each test and stops after it. The outgoing calls run inside a
 * message chain, and their entries are then found by full URL.
 */
package fi.valnotia.basics.spring.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.http.HttpCommunicator;
import fi.valnotia.basics.spring.http.HttpResponse;
import fi.valnotia.basics.spring.http.LoggingHttpClient;
import fi.valnotia.basics.spring.http.SseSubscriber;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OutboundLoggingTest extends ServiceTest {

    @Autowired
    private HttpCommunicator httpCommunicator;

    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 picks a free port, and url reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /events answers with two server-sent events; every other path echoes its request body
        // after echo:.
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            boolean events = exchange.getRequestURI().getPath().equals("/events");
            byte[] response = (events ? "id: 1\ndata: a\ndata: b\n\nevent: done\ndata: c\n" : "echo:" + new String(request, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", events ? "text/event-stream" : "text/plain");
            String path = exchange.getRequestURI().getPath();
            // /missing answers 404, /unusual answers 299 and all other paths answer 200.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/unusual") ? 299 : 200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void httpCommunicatorCallsAreLogged() throws Exception {
        try (var chain = MessageChainUtils.startMessageChain()) {
            // The metadata value 7 is logged as the string 7.
            HttpResponse post = httpCommunicator.createPostRequest("Echo", "EchoSystem", new URL(url("/echo")), "hello", StandardCharsets.UTF_8)
                    .addMetadata("Order", 7).send();
            assertTrue(post.isSuccess());
            assertEquals("echo:hello", post.getMessage());

            HttpResponse notFound = httpCommunicator.createGetRequest("Missing", "EchoSystem", new URL(url("/missing"))).send();
            // By default a 404 is not a success.
            assertFalse(notFound.isSuccess());
            HttpResponse accepted = httpCommunicator.createGetRequest("Missing", "EchoSystem", new URL(url("/missing")))
                    .setOkStatusRegex("404").send();
            assertTrue(accepted.isSuccess());
            // a status code without a reason phrase is still a response
            HttpResponse unusual = httpCommunicator.createGetRequest("Unusual", "EchoSystem", new URL(url("/unusual"))).send();
            assertEquals("299", unusual.getStatusCode());
            // A GET has no body, so the echo is just echo:.
            assertEquals("echo:", unusual.getMessage());
        }
        MessageLog log = persistedLog(url("/echo"));
        assertEquals("Echo", log.getMessageType());
        assertEquals("EchoSystem", log.getRespondingSystem());
        // The request size is 5, the bytes of hello.
        assertEquals(5, log.getRequestSize());
        assertTrue(log.getMetadata().stream().anyMatch(m -> m.getKey().equals("Order") && m.getValue().equals("7")));
        // The newest /missing entry carries the reason phrase of the 404.
        assertEquals("Not Found", persistedLog(url("/missing")).getStatusMessage());
    }

    @Test
    void loggingHttpClientLogsSyncAndAsyncCalls() throws Exception {
        // The wrapper logs through messageLogService around a plain HttpClient.
        LoggingHttpClient client = new LoggingHttpClient(messageLogService, HttpClient.newHttpClient());
        try (var chain = MessageChainUtils.startMessageChain()) {
            assertEquals("echo:sync", client.send(HttpRequest.newBuilder(URI.create(url("/sync"))).POST(HttpRequest.BodyPublishers.ofString("sync")).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString()).body());
            assertEquals("echo:", client.sendAsync(HttpRequest.newBuilder(URI.create(url("/async"))).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString()).get().body());
        }
        // With no message type given, the path is used.
        assertEquals("/sync", persistedLog(url("/sync")).getMessageType());
        // The async call is logged with direction INBOUND.
        assertEquals(MessageLog.Direction.INBOUND, persistedLog(url("/async")).getDataDirection());
    }

    @Test
    void sseSubscriberDeliversEvents() throws Exception {
        List<SseSubscriber.SseEvent> events = new CopyOnWriteArrayList<>();
        // The blank line ends the first event; the second is delivered at the end of the stream
        // without one.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url("/events"))).build(), SseSubscriber.createBodyHandler(events::add));
        assertEquals(2, events.size());
        assertEquals("1", events.get(0).id());
        // The two data lines of the first event are joined, each ending in a newline.
        assertEquals("a\nb\n", events.get(0).data());
        assertEquals("done", events.get(1).event());
    }
}
