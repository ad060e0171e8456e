/*
 * Registers a NonZeroCloudWatchMeterRegistry bean when the CloudWatch Micrometer and SDK classes
 * are present and a namespace is configured, using a config built from two properties.
 */
package fi.valnotia.basics.spring.metrics;

import io.micrometer.cloudwatch2.CloudWatchConfig;
import io.micrometer.cloudwatch2.CloudWatchMeterRegistry;
import io.micrometer.core.instrument.Clock;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;

@Configuration
@ConditionalOnClass({CloudWatchConfig.class, CloudWatchMeterRegistry.class, CloudWatchAsyncClient.class})
public class MicroMeterCloudWatchConfig {

    // The empty default turns a missing namespace into a blank string, which keeps the bean from
    // being created.
    @Bean
    @ConditionalOnExpression("!'${management.metrics.export.non-zero-cloudwatch.namespace:}'.isBlank()")
    CloudWatchMeterRegistry cloudWatchMeterRegistry(
            @Value("${management.metrics.export.non-zero-cloudwatch.namespace}") String namespace,
            @Value("${management.metrics.export.non-zero-cloudwatch.step:60s}") Duration step) {
        // CloudWatchAsyncClient.create resolves region and credentials from the SDK's default
        // providers.
        return new NonZeroCloudWatchMeterRegistry(new CloudWatchConfig() {

            // Null for every key leaves the other settings at their CloudWatchConfig defaults;
            // enabled is fixed to true and the step defaults to 60 seconds.
            @Override
            public String get(String s) {
                return null;
            }

            @Override
            public String namespace() {
                return namespace;
            }

            @Override
            public boolean enabled() {
                return true;
            }

            @Override
            public Duration step() {
                return step;
            }
        }, Clock.SYSTEM, CloudWatchAsyncClient.create());
    }
}
