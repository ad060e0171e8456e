/*
 * Exposes the status reports as GET endpoints under /status, each tagged with message type Status,
 * and delegates every call to StatusReportService. The endpoints return all statuses, the statuses
 * of one reportable picked by class simple name, or the reportable names, optionally filtered by a
 * scope taken from the path.
 */
package fi.valnotia.basics.spring.status;

import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.ReportableScope;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/status")
public class StatusController {

    private final StatusReportService statusReportService;

    @Autowired
    public StatusController(StatusReportService statusReportService) {
        this.statusReportService = statusReportService;
    }

    @MessageType("Status")
    @GetMapping
    public List<ComponentStatus> getStatus() {
        return statusReportService.getStatus();
    }

    @MessageType("Status")
    @GetMapping("/{reportable}")
    public List<ComponentStatus> getStatusByReportable(@PathVariable String reportable) {
        return statusReportService.getStatusByReportable(reportable);
    }

    @MessageType("Status")
    @GetMapping("/reportables")
    public List<String> listReportables() {
        // Null tells the service to skip the scope filter and list every reportable.
        return statusReportService.listReportables(null);
    }

    @MessageType("Status")
    @GetMapping("/reportables/{scope}")
    public List<String> listReportables(@PathVariable ReportableScope scope) {
        return statusReportService.listReportables(scope);
    }

}
