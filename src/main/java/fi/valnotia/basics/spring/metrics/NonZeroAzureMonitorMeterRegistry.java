package fi.valnotia.basics.spring.metrics;

import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.extensibility.TelemetryProcessor;
import com.microsoft.applicationinsights.telemetry.MetricTelemetry;

import io.micrometer.azuremonitor.AzureMonitorConfig;
import io.micrometer.azuremonitor.AzureMonitorMeterRegistry;
import io.micrometer.core.instrument.Clock;

import java.util.List;

/**
 * Azure Monitor registry that leaves the values that are zero out of what it publishes.
 */
public class NonZeroAzureMonitorMeterRegistry extends AzureMonitorMeterRegistry {

    /** Sees each item as it is sent, so the value that it drops is the value that would go out. */
    private static final TelemetryProcessor NON_ZERO = t -> !(t instanceof MetricTelemetry m) || m.getValue() != 0;

    public NonZeroAzureMonitorMeterRegistry(AzureMonitorConfig config, Clock clock) {
        super(config, clock);
        // The parent's client sends through the active configuration.
        List<TelemetryProcessor> processors = TelemetryConfiguration.getActive().getTelemetryProcessors();
        // The active configuration is shared across the process, so each new registry would add
        // the filter again. NON_ZERO is a single static instance, so contains finds it.
        if (!processors.contains(NON_ZERO)) {
            processors.add(NON_ZERO);
        }
    }
}
