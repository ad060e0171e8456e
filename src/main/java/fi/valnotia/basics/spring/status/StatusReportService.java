/*
 * Collects status entries from every Reportable bean Spring injects, in the injected list's order.
 * getStatus queries them all, timing each under its unproxied class simple name and logging and
 * skipping any that throws a RuntimeException, so one failing reporter does not empty the report.
 * getStatusByReportable and listReportables identify reporters by that same simple name.
 */
package fi.valnotia.basics.spring.status;

import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;
import fi.valnotia.basics.spring.status.model.ReportableScope;
import fi.valnotia.utils.timing.TimingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.ProxyUtils;
import org.springframework.stereotype.Service;

@Service
public class StatusReportService {

    private static final Logger LOG = LoggerFactory.getLogger(StatusReportService.class);

    private final List<Reportable> reportables;

    @Autowired
    public StatusReportService(List<Reportable> reportables) {
        this.reportables = reportables;
    }

    public List<ComponentStatus> getStatus() {
        List<ComponentStatus> results = new ArrayList<>();
        for (Reportable reportable : reportables) {
            try (
                    var t = TimingUtils.begin(getCleanName(reportable))
            ) {
                results.addAll(reportable.getStatus());
            } catch (RuntimeException e) {
                LOG.warn("Querying the status of {} failed", reportable.getClass().getSimpleName(), e);
            }
        }
        return results;
    }

    public List<ComponentStatus> getStatusByReportable(String reportable) {
        return reportables
                .stream()
                .filter(r -> ProxyUtils.getUserClass(r).getSimpleName().equals(reportable))
                .findFirst()
                .map(Reportable::getStatus)
                .orElseGet(Collections::emptyList);
    }

    public List<String> listReportables(ReportableScope scope) {
        return reportables
                .stream()
                .filter(r -> scope == null || r.getReportableScope() == scope)
                .map(ProxyUtils::getUserClass)
                .map(Class::getSimpleName)
                .collect(Collectors.toList());
    }

    private static String getCleanName(Reportable reportable) {
        return ProxyUtils.getUserClass(reportable).getSimpleName();
    }

}
