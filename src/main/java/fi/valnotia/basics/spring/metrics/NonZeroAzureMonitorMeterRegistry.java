package fi.valnotia.basics.spring.metrics;

import io.micrometer.azuremonitor.AzureMonitorConfig;
import io.micrometer.azuremonitor.AzureMonitorMeterRegistry;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;

import java.util.List;
import java.util.stream.StreamSupport;

/**
 * Azure Monitor registry that leaves the values that are zero out of what it publishes.
 */
public class NonZeroAzureMonitorMeterRegistry extends AzureMonitorMeterRegistry {

    private final ThreadLocal<Boolean> publishing = ThreadLocal.withInitial(() -> false);

    public NonZeroAzureMonitorMeterRegistry(AzureMonitorConfig config, Clock clock) {
        super(config, clock);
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
     * While publishing, only the meters none of whose values is zero, since each meter is sent as
     * one item.
     */
    @Override
    public List<Meter> getMeters() {
        return publishing.get() ? nonZero(super.getMeters()) : super.getMeters();
    }

    private static List<Meter> nonZero(List<Meter> meters) {
        return meters.stream()
                .filter(m -> StreamSupport.stream(m.measure().spliterator(), false)
                        .mapToDouble(Measurement::getValue)
                        .allMatch(v -> v != 0 && !Double.isNaN(v)))
                .toList();
    }
}
