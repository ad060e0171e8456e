package fi.valnotia.basics.spring.metrics;

import io.micrometer.cloudwatch2.CloudWatchConfig;
import io.micrometer.cloudwatch2.CloudWatchMeterRegistry;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Meter;

import java.util.List;

import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;

/**
 * CloudWatch registry that leaves out of each publish the meters whose values are all zero.
 */
public class NonZeroCloudWatchMeterRegistry extends CloudWatchMeterRegistry {

    private final ThreadLocal<Boolean> publishing = ThreadLocal.withInitial(() -> false);

    public NonZeroCloudWatchMeterRegistry(CloudWatchConfig config, Clock clock, CloudWatchAsyncClient client) {
        super(config, clock, client);
    }

    @Override
    protected void publish() {
        publishing.set(true);
        try {
            super.publish();
        } finally {
            publishing.set(false);
        }
    }

    /**
     * While publishing, only the meters with a value other than zero.
     */
    @Override
    public List<Meter> getMeters() {
        return publishing.get() ? NonZeroAzureMonitorMeterRegistry.nonZero(super.getMeters()) : super.getMeters();
    }
}
