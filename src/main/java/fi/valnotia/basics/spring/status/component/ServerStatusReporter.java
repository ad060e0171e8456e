/*
 * Builds one ServerStatus entry for this JVM on each call: runtime name and uptime from the
 * Runtime MBean, system load average from the OperatingSystem MBean, and heap figures from
 * Runtime. A checked JMX failure is logged and an empty list is returned instead of failing the
 * status request. The reporter's scope is INSTANCE.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;
import fi.valnotia.basics.spring.status.model.ReportableScope;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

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
public class ServerStatusReporter implements Reportable {

    private static final Logger LOG = LoggerFactory.getLogger(ServerStatusReporter.class);

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    @Override
    public List<ComponentStatus> getStatus() {
        try {
            ObjectName runtimeObjectName = new ObjectName("java.lang:type=Runtime");
            String name = (String) mbeanServer.getAttribute(runtimeObjectName, "Name");
            // Uptime is in milliseconds.
            Long uptime = (Long) mbeanServer.getAttribute(runtimeObjectName, "Uptime");

            ObjectName platformObjectName = new ObjectName("java.lang:type=OperatingSystem");
            // The load average is negative when the platform cannot provide it.
            Double systemLoad = (Double) mbeanServer.getAttribute(platformObjectName, "SystemLoadAverage");

            long totalMem = Runtime.getRuntime().totalMemory();
            long maxMem = Runtime.getRuntime().maxMemory();
            long freeMem = Runtime.getRuntime().freeMemory();
            // Used memory is allocated heap minus free heap, e.g. total 512 MB and free 200 MB
            // give 312 MB; max is the ceiling the heap may grow to.
            long usedMem = totalMem - freeMem;

            // Map.of rejects a null value with NullPointerException, which the catch below does
            // not cover.
            return List.of(new ComponentStatus("ServerStatus", getClass().getSimpleName(), Map.of(
                    "Name", name,
                    "SystemLoadAverage", systemLoad,
                    "MemUsed", usedMem,
                    "MemMax", maxMem,
                    "MemTotal", totalMem,
                    "MemFree", freeMem,
                    "Uptime", uptime
            )));
        } catch (ReflectionException | MalformedObjectNameException | AttributeNotFoundException | InstanceNotFoundException | MBeanException e) {
            LOG.error("Failed to get status info", e);
        }
        return List.of();
    }

    @Override
    public ReportableScope getReportableScope() {
        return ReportableScope.INSTANCE;
    }
}
