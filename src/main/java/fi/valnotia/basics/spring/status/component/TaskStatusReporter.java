/*
 * Builds one status entry per stored job record. Each JobStatus from the repository becomes a
 * ComponentStatus of type "Task" named after the job. Its properties hold the success rate as a
 * rounded percentage and, where recorded, the milliseconds elapsed since the last failure, the
 * last success and the last activity.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.job.JobStatusRepository;
import fi.valnotia.basics.spring.job.entity.JobStatus;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskStatusReporter implements Reportable {

  private final JobStatusRepository jobStatusRepository;

  @Autowired
  public TaskStatusReporter(JobStatusRepository jobStatusRepository) {
    this.jobStatusRepository = jobStatusRepository;
  }

  @Override
  public List<ComponentStatus> getStatus() {
    return jobStatusRepository.findAll().stream()
      .map(TaskStatusReporter::getStatus)
      .collect(Collectors.toList());
  }

  private static ComponentStatus getStatus(JobStatus job) {
    // A single clock reading is shared by all three ages, so they are measured from the same
    // instant.
    LocalDateTime now = LocalDateTime.now();

    Map<String, Object> properties = new LinkedHashMap<>();

    // A stored rate of 0.875 is reported as 88.
    properties.put("SuccessRate", Math.round(job.getSuccessRate() * 100.0));

    if (job.getLastFailureStart() != null) {
      // Clamped at zero, so a timestamp later than this server's clock gives 0 rather than a
      // negative age. A null timestamp leaves the key out of the map.
      properties.put("TimeSinceFailureMs", Math.max(0, ChronoUnit.MILLIS.between(job.getLastFailureStart(), now)));
    }

    if (job.getLastSuccessStart() != null) {
      properties.put("TimeSinceSuccessMs", Math.max(0, ChronoUnit.MILLIS.between(job.getLastSuccessStart(), now)));
    }

    if (job.getLastActualActivity() != null) {
      properties.put("TimeSinceActivityMs", Math.max(0, ChronoUnit.MILLIS.between(job.getLastActualActivity(), now)));
    }

    return new ComponentStatus("Task", job.getName(), properties);
  }
}
