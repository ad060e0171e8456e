/*
 * Contract for beans that contribute status entries, at service scope unless overridden.
 */
package fi.valnotia.basics.spring.status.model;

import java.util.List;

public interface Reportable {
  List<ComponentStatus> getStatus();

  default ReportableScope getReportableScope() {
    return ReportableScope.SERVICE;
  }
}
