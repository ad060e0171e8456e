package fi.valnotia.basics.spring.metrics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;

import aws.AwsStandIn;
import azure.IngestionStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The CloudWatch client reaches the AWS stand-in through AWS_ENDPOINT_URL, which Surefire sets to
 * port 14566.
 */
class MetricsRegistriesTest extends ServiceTest {

    private static AwsStandIn aws;
    private static IngestionStandIn azure;

    @DynamicPropertySource
    static void registries(DynamicPropertyRegistry registry) throws Exception {
        aws = new AwsStandIn(14566);
        azure = new IngestionStandIn(0);
        registry.add("management.metrics.export.non-zero-cloudwatch.namespace", () -> "BasicsTest");
        registry.add("management.metrics.export.non-zero-cloudwatch.step", () -> "1s");
        registry.add("management.metrics.export.non-zero-azure-monitor.connection-string", azure::connectionString);
        registry.add("management.metrics.export.non-zero-azure-monitor.step", () -> "1s");
    }

    @AfterAll
    static void stop() {
        aws.close();
        azure.close();
    }

    @Test
    void statusGaugesArePublishedWithoutZeros() throws Exception {
        await(() -> aws.received("cloudwatch").stream().anyMatch(d -> d.get("MetricName").equals("basics_spring_db_table_group_bytes.value")));
        List<Map<String, Object>> data = aws.received("cloudwatch");
        assertTrue(data.stream().allMatch(d -> d.get("Namespace").equals("BasicsTest")));
        assertTrue(data.stream().noneMatch(d -> Double.valueOf(0).equals(((Number) d.get("Value")).doubleValue())));
        assertTrue(data.stream().anyMatch(d -> d.get("Dimensions").toString().contains("{Name=version, Value=?}")));

        await(() -> azure.items().stream().anyMatch(i -> i.contains("\"name\":\"basics_spring_db_table_group_bytes\"")));
        // the gauges read the cached /status figures, so the value checked is the value sent
        assertTrue(azure.items().stream().noneMatch(i -> i.matches(".*\"name\":\"basics_spring_[^\"]*\",\"kind\":0,\"value\":0\\.0[,}].*")));
    }
}
