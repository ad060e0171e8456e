/*
 * Base class for tests that call the running service over HTTP and inspect its message log.
 * Subclasses build URIs with uri, send through get, post or send, and then call persistedLog to
 * flush queued log entries and find one by address. The await helper polls a condition for
 * asynchronous effects.
 */
package fi.valnotia.basics.spring;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import fi.valnotia.basics.spring.log.MessageLogRepository;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Starts the service on a random port against the PostgreSQL database and calls it over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTest {

    /**
     * A single HTTP client shared by every test, created once per class load.
     */
    protected static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Spring sets this to the random port the server started on; uri relies on it.
     */
    @LocalServerPort
    protected int port;

    @Autowired
    protected MessageLogService messageLogService;
    @Autowired
    protected MessageLogRepository messageLogRepository;

    /** Writes the queued message log. */
    protected void persistLog() {
        // Each call writes one batch and returns true while more may remain, so the loop ends only
        // when the queue is empty.
        while (messageLogService.persistMessageLog()) {
            // the queue is worked off in batches
        }
    }

    /** Writes the queued message log and returns the newest entry of the address. */
    protected MessageLog persistedLog(String address) {
        // Entries for calls just made may still be queued, so they are written before the
        // repository is read.
        persistLog();
        // The highest id is the newest of several entries with the same address. orElseThrow fails
        // the test with NoSuchElementException when there is none.
        return messageLogRepository.findAll().stream().filter(l -> address.equals(l.getAddress()))
                .max(Comparator.comparingLong(MessageLog::getId)).orElseThrow();
    }

    protected HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    protected HttpResponse<String> post(String path, String contentType, String body) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    protected HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Waits up to 20 seconds for the condition. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 checks 100 ms apart, which gives the 20 seconds. The loop stops as soon as
        // the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, because it may have become true
        // during the last sleep.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Condition not met in time");
        }
    }

    protected URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }
}
