/*
 * Registers a NonZeroAzureMonitorMeterRegistry bean when the Azure Monitor Micrometer classes are
 * present and a connection string is configured, feeding it a config built from two properties.
 */
package fi.valnotia.basics.spring.metrics;

import io.micrometer.azuremonitor.AzureMonitorConfig;
import io.micrometer.azuremonitor.AzureMonitorMeterRegistry;
import io.micrometer.core.instrument.Clock;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({AzureMonitorConfig.class, AzureMonitorMeterRegistry.class})
public class MicroMeterAzureConfig {

    // The empty default makes a missing property blank, so the bean is skipped unless a connection
    // string is set.
    @Bean
    @ConditionalOnExpression("!'${management.metrics.export.non-zero-azure-monitor.connection-string:}'.isBlank()")
    AzureMonitorMeterRegistry azureMonitorMeterRegistry(
            @Value("${management.metrics.export.non-zero-azure-monitor.connection-string}") String connectionString,
            @Value("${management.metrics.export.non-zero-azure-monitor.step:60s}") Duration step) {
        return new NonZeroAzureMonitorMeterRegistry(new AzureMonitorConfig() {

            // Returning null for every key makes all other settings use the AzureMonitorConfig
            // defaults; the registry is always enabled and steps every 60 seconds unless step is
            // set.
            @Override
            public String get(String key) {
                return null;
            }

            @Override
            public String connectionString() {
                return connectionString;
            }

            @Override
            public boolean enabled() {
                return true;
            }

            @Override
            public Duration step() {
                return step;
            }
        }, Clock.SYSTEM);
    }
}
