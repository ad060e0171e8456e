/*
 * Publishes numeric properties from the status report as Micrometer gauges and keeps the set of
 * gauges in step with the report. updateStatusCache first runs when the application is ready. It
 * turns each component status into metric keys and values, registers gauges for new keys, removes
 * meters for keys that vanished and swaps in the new value map. Each gauge reads through getValue,
 * which refreshes the cache once it expires and returns -1 for a key no longer present.
 */
package fi.valnotia.basics.spring.metrics;

import fi.valnotia.basics.spring.status.StatusReportService;
import fi.valnotia.basics.spring.status.model.ComponentStatus;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Lazy(false)
@Component
@ConditionalOnBean(MeterRegistry.class)
public class MicroMeterMetricExposer {

    private static final Logger LOG = LoggerFactory.getLogger(MicroMeterMetricExposer.class);

    private final StatusReportService statusReportService;
    private final MeterRegistry meterRegistry;
    private final long cacheValidSeconds;
    private final String applicationName;

    /**
     * Replaced as a whole and never mutated, so a gauge read sees either the old map or the new
     * one; volatile publishes the swap to reading threads.
     */
    private volatile Map<Metrics, Double> metricCache = Map.of();
    /**
     * Starts at Instant.MIN so the first gauge read refreshes; only getValue moves it forward.
     */
    private Instant cacheValidUntil = Instant.MIN;

    @Autowired
    public MicroMeterMetricExposer(
            StatusReportService statusReportService, MeterRegistry meterRegistry,
            @Value("${application.name.pretty:?}") String applicationName,
            @Value("${micrometer.exposer.cache.minutes:1}") int cacheMinutes) {
        if (cacheMinutes <= 0) {
            throw new IllegalArgumentException(String.format("micrometer.exposer.cache.minutes not a positive number: %s", cacheMinutes));
        }
        this.statusReportService = statusReportService;
        this.meterRegistry = meterRegistry;
        // Runs of whitespace become one underscore, e.g. My App gives My_App, which keeps spaces
        // out of metric names.
        this.applicationName = applicationName.replaceAll("\\s+", "_");
        // With the default of one minute the cache lives 60 seconds.
        cacheValidSeconds = cacheMinutes * 60;
    }

    private Double getValue(Metrics metrics) {
        // The refresh happens inside a gauge read, so the first scrape after expiry pays for
        // fetching the status report.
        if (cacheValidUntil.isBefore(Instant.now())) {
            LOG.debug("Cache invalid, updating...");
            updateStatusCache();
            cacheValidUntil = Instant.now().plusSeconds(cacheValidSeconds);
        }
        if (!metricCache.containsKey(metrics)) {
            LOG.info("Value {} missing from metrics cache, defaulting to -1", metrics);
            return -1.0d;
        }
        return metricCache.get(metrics);
    }

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void updateStatusCache() {
        // A caller that waited on the lock while another refreshed returns here once that caller
        // has advanced cacheValidUntil.
        if (cacheValidUntil.isAfter(Instant.now())) {
            return;
        }
        Map<Metrics, Double> updatedCache = getMetricsAndValues(statusReportService.getStatus());
        // Keys compare by name and tags, so a changed tag value counts as one removed metric and
        // one new one.
        Set<Metrics> newMetrics = difference(updatedCache.keySet(), metricCache.keySet());
        Set<Metrics> removedMetrics = difference(metricCache.keySet(), updatedCache.keySet());
        newMetrics.forEach(this::registerMetrics);
        removedMetrics.forEach(this::removeMetrics);
        // Do atomic switch to new metric values
        metricCache = updatedCache;
    }

    /**
     * When two statuses produce the same key, the later status's value wins.
     */
    private Map<Metrics, Double> getMetricsAndValues(List<ComponentStatus> statuses) {
        Map<Metrics, Double> results = new LinkedHashMap<>();
        for (ComponentStatus status : statuses) {
            results.putAll(getMetricsAndValues(status));
        }
        return results;
    }

    private Map<Metrics, Double> getMetricsAndValues(ComponentStatus status) {
        return getValues(status, getTags(status));
    }

    /**
     * Only String-valued properties become tags, sorted by key; a status with none is tagged name
     * with its own name.
     */
    private static Map<String, String> getTags(ComponentStatus status) {
        Map<String, String> results = new TreeMap<>();
        status.getProperties()
                .forEach((k, v) -> {
                    if (v instanceof String s) {
                        results.put(k, s);
                    }
                });
        if (results.isEmpty()) {
            results.put("name", status.getName());
        }
        return results;
    }

    private Map<Metrics, Double> getValues(ComponentStatus status, Map<String, String> tags) {
        Map<Metrics, Double> results = new LinkedHashMap<>();
        status.getProperties()
                .forEach((k, v) -> {
                    if (v instanceof Number n) {
                        // E.g. application My_App, type Database and key activeConnections give
                        // my_app_database_active_connections; non-numeric values are skipped.
                        Metrics metrics = new Metrics(toSnakeCase(String.format("%s_%s_%s", applicationName, status.getType(), k)), tags);
                        results.put(metrics, n.doubleValue());
                    }
                });
        return results;
    }

    private static String toSnakeCase(String camelCase) {
        return camelCase.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }

    private void registerMetrics(Metrics metrics) {
        LOG.debug("Registering metrics {}", metrics);
        // The gauge ignores its state object and calls getValue, so each read goes through the
        // cache.
        Gauge.builder(metrics.name(), this, k -> getValue(metrics))
                .tags(metrics.tags().entrySet().stream().map(e -> Tag.of(e.getKey(), e.getValue())).toList())
                .register(meterRegistry);
    }

    private void removeMetrics(Metrics metrics) {
        LOG.debug("Removing metrics {}...", metrics);
        // Matches meters whose tags include all of the metric's tags, so tags added by the
        // registry, such as the common version tag, don't stop removal.
        List<Meter> toBeDeleted = meterRegistry.find(metrics.name())
                .meters().stream()
                .filter(m -> getTagsMap(m).entrySet().containsAll(metrics.tags().entrySet()))
                .toList();
        if (toBeDeleted.isEmpty()) {
            LOG.warn("BUG? Failed to find metrics to be deleted: {}", metrics);
        }
        toBeDeleted.forEach(m -> meterRegistry.remove(m));
    }

    private Map<String, String> getTagsMap(Meter m) {
        return m.getId().getTags().stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
    }

    /**
     * Elements of setA not in setB, e.g. {a,b} minus {b,c} is {a}; neither input is changed.
     */
    private static <T> Set<T> difference(Set<T> setA, Set<T> setB) {
        Set<T> result = new HashSet<>(setA);
        result.removeAll(setB);
        return result;
    }

    /**
     * Used as the cache key and as a set element; equality covers both the name and the whole tag
     * map.
     */
    private record Metrics(String name, Map<String, String> tags) {
    }
}
