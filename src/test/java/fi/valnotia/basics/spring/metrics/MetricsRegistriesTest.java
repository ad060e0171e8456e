/*
 * Checks the CloudWatch and Azure Monitor exporters configured as non-zero registries, which leave
 * out zero values. Before the Spring context starts, the property source starts AwsStandIn and
 * IngestionStandIn and points both registries at them with a one-second step. The tests wait for
 * published data and inspect what was received. The gauge test forces MicroMeterMetricExposer to
 * reread status through its cache so that gauges appear and disappear at once.
 */
package fi.valnotia.basics.spring.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.messaging.MessageTargetConfigRepository;

import aws.AwsStandIn;
import azure.IngestionStandIn;

import io.micrometer.azuremonitor.AzureMonitorMeterRegistry;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The CloudWatch client reaches the AWS stand-in through AWS_ENDPOINT_URL, which Surefire sets to
 * port 14566.
 */
class MetricsRegistriesTest extends ServiceTest {

    private static AwsStandIn aws;
    private static IngestionStandIn azure;

    @DynamicPropertySource
    static void registries(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the context is built, so both servers already exist when the registry
        // properties are read; azure::connectionString is passed as a supplier.
        aws = new AwsStandIn(14566);
        azure = new IngestionStandIn(0);
        registry.add("management.metrics.export.non-zero-cloudwatch.namespace", () -> "BasicsTest");
        registry.add("management.metrics.export.non-zero-cloudwatch.step", () -> "1s");
        registry.add("management.metrics.export.non-zero-azure-monitor.connection-string", azure::connectionString);
        registry.add("management.metrics.export.non-zero-azure-monitor.step", () -> "1s");
    }

    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private AzureMonitorMeterRegistry azureRegistry;
    @Autowired
    private MicroMeterMetricExposer exposer;
    @Autowired
    private MessageTargetConfigRepository messageTargetConfigRepository;

    @AfterAll
    static void stop() {
        aws.close();
        azure.close();
    }

    @Test
    void statusGaugesArePublishedWithoutZeros() throws Exception {
        // Waits until the table group gauge has reached CloudWatch, then requires every datum to
        // be in the BasicsTest namespace, none to carry 0, and a version dimension of "?".
        await(() -> aws.received("cloudwatch").stream().anyMatch(d -> d.get("MetricName").equals("basics_spring_db_table_group_bytes.value")));
        List<Map<String, Object>> data = aws.received("cloudwatch");
        assertTrue(data.stream().allMatch(d -> d.get("Namespace").equals("BasicsTest")));
        assertTrue(data.stream().noneMatch(d -> Double.valueOf(0).equals(((Number) d.get("Value")).doubleValue())));
        assertTrue(data.stream().anyMatch(d -> d.get("Dimensions").toString().contains("{Name=version, Value=?}")));

        await(() -> azure.items().stream().anyMatch(i -> i.contains("\"name\":\"basics_spring_db_table_group_bytes\"")));
        // the gauges read the cached /status figures, so the value checked is the value sent
        assertTrue(azure.items().stream().noneMatch(i -> i.matches(".*\"name\":\"basics_spring_[^\"]*\",\"kind\":0,\"value\":0\\.0[,}].*")));
    }

    @Test
    void azureLeavesOutZerosThatAMeterGivesWhenSent() throws Exception {
        // the tag tells this run's items from those that the channel kept from an earlier run
        String run = UUID.randomUUID().toString();
        AtomicInteger reads = new AtomicInteger();
        // The gauge reads 1, 0, 1, 0 on successive reads, since even counts give 1.
        // strongReference keeps the AtomicInteger reachable, so the gauge keeps reporting. Two
        // published items mean at least one read gave 0, and none of them may show 0.0.
        Gauge.builder("flipping", reads, r -> r.getAndIncrement() % 2 == 0 ? 1 : 0).tag("run", run).strongReference(true).register(azureRegistry);
        await(() -> azure.items().stream().filter(i -> i.contains("\"name\":\"flipping\"") && i.contains(run)).count() >= 2);
        assertTrue(azure.items().stream().filter(i -> i.contains(run)).noneMatch(i -> i.contains("\"name\":\"flipping\",\"kind\":0,\"value\":0.0")));
    }

    @Test
    void gaugeOfAVanishedStatusEntryIsRemoved() throws Exception {
        String type = "Type" + UUID.randomUUID();
        assertEquals(201, post("/message-target", "application/json", "{\"state\":\"ENABLED\",\"messageType\":\"" + type
                + "\",\"targetSystem\":\"T\",\"uri\":\"DISABLED:x\",\"retryDelayMs\":0}").statusCode());
        refreshStatus();
        // Refreshing after a new target of a fresh type yields exactly one pending-count gauge
        // tagged with that type; after the removal and a second refresh there is none.
        assertEquals(1, meterRegistry.find("basics_spring_messaging_pending_message_count").tag("MessageType", type).gauges().size());

        long id = messageTargetConfigRepository.findAllByMessageType(type).get(0).getId();
        assertEquals(204, post("/message-target/" + id + "/remove", "application/json", "").statusCode());
        refreshStatus();
        assertTrue(meterRegistry.find("basics_spring_messaging_pending_message_count").tag("MessageType", type).gauges().isEmpty());
    }

    /** The gauges read /status again once the cached figures are out of date. */
    private void refreshStatus() {
        // Instant.MIN is earlier than any current time, so the following updateStatusCache call
        // finds the cache expired and reloads it.
        ReflectionTestUtils.setField(exposer, "cacheValidUntil", Instant.MIN);
        exposer.updateStatusCache();
    }
}
