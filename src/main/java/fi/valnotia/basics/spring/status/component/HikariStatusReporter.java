/*
 * Reports HikariCP connection pool usage read over JMX from the platform MBean server. The
 * constructor looks up the PoolConfig MBeans once, so pools registered later are not reported.
 * getStatus reads each config's pool name and maximum size, then reads active connections and
 * waiting threads from the matching Pool MBean. Every read failure becomes an absent value: a pool
 * without a readable name is skipped, and a missing attribute is left out of the entry.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;
import fi.valnotia.basics.spring.status.model.ReportableScope;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HikariStatusReporter implements Reportable {

    private static final Logger LOG = LoggerFactory.getLogger(HikariStatusReporter.class);

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    /**
     * Fixed at construction; empty if no pools were found or the lookup failed.
     */
    private final List<ObjectName> connectionPools;

    public HikariStatusReporter() {
        connectionPools = findPoolConfigs();
    }

    @Override
    public List<ComponentStatus> getStatus() {
        return connectionPools
                .stream()
                .map(this::getStatus)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public ReportableScope getReportableScope() {
        return ReportableScope.INSTANCE;
    }

    private Optional<ComponentStatus> getStatus(ObjectName poolConfig) {
        Optional<String> name = readAttribute(poolConfig, "PoolName", String.class);
        if (name.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        readAttribute(poolConfig, "MaximumPoolSize", Integer.class).ifPresent(v -> properties.put("PoolMax", v));
        // The Pool MBean name is built from the pool name, e.g. HikariPool-1 gives
        // com.zaxxer.hikari:type=Pool (HikariPool-1); if that name is malformed the Optional is
        // empty and both reads below return empty.
        Optional<ObjectName> pool = createName("com.zaxxer.hikari:type=Pool (%s)", name.get());
        readAttribute(pool, "ActiveConnections", Integer.class).ifPresent(v -> properties.put("InUse", v));
        readAttribute(pool, "ThreadsAwaitingConnection", Integer.class).ifPresent(v -> properties.put("Wait", v));
        return Optional.of(new ComponentStatus("DataSource", name.get(), properties));
    }

    private static Optional<ObjectName> createName(String base, Object... args) {
        try {
            return Optional.of(new ObjectName(String.format(base, args)));
        } catch (MalformedObjectNameException e) {
            LOG.error("Failed creating object name {} attribute {} of {}", base, Arrays.asList(args), e);
        }
        return Optional.empty();
    }

    /**
     * This overload lets a failed createName pass straight through as an empty result.
     */
    private <T> Optional<T> readAttribute(Optional<ObjectName> objectName, String attribute, Class<T> clazz) {
        if (objectName.isEmpty() || attribute == null || clazz == null) {
            return Optional.empty();
        }
        return readAttribute(objectName.get(), attribute, clazz);
    }

    private <T> Optional<T> readAttribute(ObjectName objectName, String attribute, Class<T> clazz) {
        if (objectName == null || attribute == null || clazz == null) {
            return Optional.empty();
        }
        try {
            // clazz.cast throws ClassCastException when the attribute has another type; that is
            // caught with the other RuntimeExceptions, logged and returned as empty, and a null
            // attribute value also comes back empty.
            return Optional.ofNullable(clazz.cast(mbeanServer.getAttribute(objectName, attribute)));
        } catch (InstanceNotFoundException | AttributeNotFoundException | ReflectionException | MBeanException | RuntimeException e) {
            LOG.warn("Failed getting {} attribute {} of {}", clazz.getSimpleName(), attribute, objectName, e);
        }
        return Optional.empty();
    }

    private List<ObjectName> findPoolConfigs() {
        try {
            // The trailing * is an ObjectName value wildcard matching every type that begins with
            // PoolConfig, and the null query applies no further filter; the Set's iteration order
            // becomes the report order.
            Set<ObjectName> poolConfigs = mbeanServer.queryNames(new ObjectName("com.zaxxer.hikari:type=PoolConfig*"), null);
            List<ObjectName> results = new ArrayList<>(poolConfigs);
            if (results.isEmpty()) {
                LOG.warn("Could not find any HikariCP connection pool JMX beans");
            } else {
                LOG.info("HikariCP connection pools found:\n\t{}", poolConfigs.stream().map(ObjectName::toString).collect(Collectors.joining("\n\t")));
            }
            return results;
        } catch (MalformedObjectNameException | RuntimeException e) {
            LOG.error("Unexpected failure in searching for HikariCP connection pools", e);
        }
        return Collections.emptyList();
    }

}
