/*
 * Configures tags on every meter: a common version tag taken from git.build.version and, when
 * management.metrics.tags.include lists tag keys, a filter that drops all other tags from meter
 * ids.
 */
package fi.valnotia.basics.spring.metrics;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.micrometer.metrics.autoconfigure.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MicroMeterMetricsTagRegistration.MetricFilterConfig.class)
public class MicroMeterMetricsTagRegistration {

    private static final Logger LOG = LoggerFactory.getLogger(MicroMeterMetricsTagRegistration.class);

    @Bean
    MeterRegistryCustomizer<MeterRegistry> metricsCommonTags(@Value("${git.build.version:?}") String buildVersion) {
        // Falls back to ? when no build version is known, so the tag always has a value.
        List<Tag> tags = new ArrayList<>(1);
        tags.add(Tag.of("version", buildVersion));
        return (registry) -> registry.config().commonTags(tags);
    }

    @Bean
    MeterFilter metricTagFilter(MetricFilterConfig config) {
        // Without an include list every meter passes unchanged.
        if (config == null || config.include() == null) {
            return MeterFilter.accept();
        }
        LOG.info("Including only these metric tags: {}", config.include());

        // The list is copied into a set for lookups; Set.copyOf rejects null entries with a
        // NullPointerException.
        final Predicate<String> includePredicate = Optional.ofNullable(config.include())
                .map(Set::copyOf)
                .orElseGet(Set::of)::contains;

        return new MeterFilter() {
            // Keeps only listed keys, e.g. include [version] turns tags version and uri into just
            // version; an empty list strips every tag.
            public Meter.Id map(Meter.Id id) {
                List<Tag> newTags = StreamSupport
                        .stream(id.getTagsAsIterable().spliterator(), false)
                        .filter(t -> includePredicate.test(t.getKey()))
                        .toList();
                return id.replaceTags(newTags);
            }
        };
    }

    /**
     * Bound from management.metrics.tags.include; include stays null when the property is unset.
     */
    @ConfigurationProperties(prefix = "management.metrics.tags")
    record MetricFilterConfig(List<String> include) {
    }
}
