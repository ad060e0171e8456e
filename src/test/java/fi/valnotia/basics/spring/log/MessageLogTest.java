/*
 * Checks how calls are written to the message log: redacted headers, metadata, gzipped bodies, and
 * per-path log policies. It also checks the success-rate statistic under concurrent updates and
 * the log search, detail, download and HTML views. Each call carries a random call parameter, so
 * persistedLog finds exactly its own entry.
 */
package fi.valnotia.basics.spring.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.log.entity.MessageLog;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"evolver.http-logger-filter.log-policy-defaults.[/status/**]=REQUEST_ONLY",
        "evolver.http-logger-filter.log-policy-defaults.[/health]=FULL"})
class MessageLogTest extends ServiceTest {

    @Autowired
    private MessageLogStatisticRepository messageLogStatisticRepository;
    @Autowired
    private MessageLogStatisticsService messageLogStatisticsService;

    @Test
    void inboundCallIsLoggedWithRedactedHeadersAndStatistic() throws Exception {
        String path = "/tcp?host=127.0.0.1&port=5432&call=" + UUID.randomUUID();
        // The Authorization value must be masked in the log, and X-Forwarded-For must become the
        // requesting system.
        send(HttpRequest.newBuilder(uri(path)).header("Authorization", "Bearer secret").header("X-Forwarded-For", "10.1.2.3"));
        MessageLog log = persistedLog(uri(path).toString());

        assertEquals("TcpTest", log.getMessageType());
        assertEquals("200", log.getStatusCode());
        // The forwarded address wins over the socket address, which is kept separately as SourceIp
        // metadata.
        assertEquals("10.1.2.3", log.getRequestingSystem());
        assertTrue(log.getRequestHeaders().contains("Authorization=**********"), log.getRequestHeaders());
        assertTrue(log.getMessageChainId() > 0);
        assertTrue(log.getMetadata().stream().anyMatch(m -> m.getKey().equals("SourceIp") && m.getValue().equals("127.0.0.1")));
        // The response body is stored gzipped, so it is decompressed before the JSON is searched.
        assertTrue(new String(new GZIPInputStream(new ByteArrayInputStream(log.getResponseMessage())).readAllBytes()).contains("\"connected\":true"));
        // The statistic is keyed by message type, source system and this application's name as
        // target.
        assertTrue(messageLogStatisticRepository.findByMessageTypeAndSourceSystemAndTargetSystem("TcpTest", "10.1.2.3",
                messageLogService.getApplicationName()) != null);

        // @LogPolicy(NONE) endpoints are not logged, whatever their path default
        get("/health?call=" + UUID.randomUUID());
        // One batch is enough here, since only the health call's entry could be queued.
        messageLogService.persistMessageLog();
        assertTrue(messageLogRepository.findAll().stream().noneMatch(l -> l.getAddress().contains("/health")));
    }

    @Test
    void concurrentLogsOfOneKindShareOneStatistic() throws Exception {
        String type = "Type" + UUID.randomUUID();
        updateConcurrently(type, "200");
        // Eight successes leave the rate at 1.0.
        assertEquals(1.0, messageLogStatisticRepository.findByMessageTypeAndSourceSystemAndTargetSystem(type, "A", "B").getSuccessRate());
        // every failure counts: none overwrites another
        updateConcurrently(type, "500");
        // Each failure multiplies the rate by 0.9, so eight failures give 1.0 × 0.9^8 ≈ 0.4305. A
        // lost update would leave a higher value.
        assertEquals(Math.pow(0.9, 8), messageLogStatisticRepository.findByMessageTypeAndSourceSystemAndTargetSystem(type, "A", "B").getSuccessRate(), 1e-9);
    }

    private void updateConcurrently(String type, String statusCode) throws Exception {
        // Eight threads, one per update, so all can be inside updateMessageState together.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Every task waits on this latch, so the updates start at the same moment and contend for
        // the same statistic row.
        CountDownLatch start = new CountDownLatch(1);
        List<Future<?>> updates = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Log entries are built before submission, so each thread only runs the statistic
            // update.
            MessageLog log = messageLogService.createLogMessage(LocalDateTime.now(), type, "http", "a", "A", "B", MessageLog.Direction.INBOUND,
                    null, null, null, null, null).setEndState(1, statusCode, "");
            updates.add(pool.submit(() -> {
                start.await();
                messageLogStatisticsService.updateMessageState(log);
                return null;
            }));
        }
        start.countDown();
        for (Future<?> update : updates) {
            // get rethrows any exception from a task, so a failed update fails the test.
            update.get();
        }
        pool.shutdown();
    }

    @Test
    void pathDefaultDecidesWhatIsLoggedWithoutLogPolicy() throws Exception {
        String path = "/status/ServerStatusReporter?call=" + UUID.randomUUID();
        assertEquals(200, get(path).statusCode());
        MessageLog log = persistedLog(uri(path).toString());
        // The request is stored and the response is not.
        assertTrue(log.getRequestMessage() != null && log.getResponseMessage() == null);
    }

    @Test
    void logIsSearchedShownAndDownloaded() throws Exception {
        String call = UUID.randomUUID().toString();
        String path = "/tcp?host=127.0.0.1&port=1&call=" + call;
        get(path);
        long id = persistedLog(uri(path).toString()).getId();

        // s.min is given as an ISO date-time, and the entry still matches together with the other
        // lower bounds.
        assertTrue(get("/log?m=TcpTest&d.min=0&rps.min=1&s.min=2020-01-01T00:00:00&size=1000").body().contains(call));
        // s.max in day.month.year form is accepted too.
        assertTrue(get("/log?m=TcpTest&s.max=31.12.2999&size=1000").body().contains(call));
        // The value % is sent encoded as %25 and matches this entry, while the value none below
        // does not.
        assertTrue(get("/log?md=ResponseMessageDigest=%25&size=1000").body().contains(call));
        // A leading ! on the type leaves the entry out.
        assertTrue(!get("/log?m=!TcpTest&size=1000").body().contains(call));
        assertTrue(!get("/log?md=ResponseMessageDigest=none&size=1000").body().contains(call));
        assertTrue(get("/log/" + id).body().contains("\"messageType\":\"TcpTest\""));
        // Id 0 has no entry, so 404.
        assertEquals(404, get("/log/0").statusCode());

        // The body is read as bytes because the download is gzipped.
        HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(uri("/log/" + id + "/response?pretty=true")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The file name carries the id, the response part and the pretty flag.
        assertEquals("attachment; filename=\"message-" + id + "-response-pretty.json\"", response.headers().firstValue("Content-Disposition").orElseThrow());
        String pretty = new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes());
        // pretty=true formats the JSON with two-space indentation.
        assertTrue(pretty.startsWith("{\n  \"status\" :"), pretty);

        // Asking for text/html gets an HTML page with a search form, not a download.
        HttpResponse<String> page = send(HttpRequest.newBuilder(uri("/log/ui?m=TcpTest")).header("Accept", "text/html"));
        assertTrue(page.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
        assertTrue(page.body().contains("<form method='GET'") && page.body().contains(call));
        assertNull(page.headers().firstValue("Content-Disposition").orElse(null));
    }
}
