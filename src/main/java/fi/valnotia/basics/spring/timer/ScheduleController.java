/*
 * Adds two POST actions under /schedule to the inherited CRUD endpoints for scheduled tasks. One
 * overwrites a task's state, and the other makes a task due immediately. Both load the task
 * through the inherited jpaRepository, throw HttpNotFoundException when the id is unknown, and
 * answer 204 with no body.
 */
package fi.valnotia.basics.spring.timer;

import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.http.crud.CrudController;
import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.timer.entity.ScheduledTask;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/schedule")
public class ScheduleController extends CrudController<ScheduledTask> {

  @Autowired
  public ScheduleController(ScheduledTaskRepository scheduledTaskRepository) {
    super(scheduledTaskRepository);
  }

  @Operation(summary = "Update scheduled task state")
  @ApiResponses(value = {
    @ApiResponse(responseCode = "204", description = "OK", content = @Content),
    @ApiResponse(responseCode = "400", description = "Invalid request variables", content = @Content),
    @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
  })
  @MessageType("ScheduledTask/update")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @PostMapping("/{id}/state/{state}")
  public void updateState(@PathVariable long id, @PathVariable ScheduledTask.State state) {
    // Unlike the repository's guarded updates, this sets the state whatever the current state is.
    // Setting WAITING makes a task eligible for the Scheduler again once its fire time is due.
    ScheduledTask task = jpaRepository.findById(id).orElseThrow(HttpNotFoundException::new);

    task.setState(state);

    jpaRepository.saveAndFlush(task);
  }

  @Operation(summary = "Set scheduled task to run on the next cycle")
  @ApiResponses(value = {
    @ApiResponse(responseCode = "204", description = "OK", content = @Content),
    @ApiResponse(responseCode = "400", description = "Invalid request variables", content = @Content),
    @ApiResponse(responseCode = "404", description = "Not found", content = @Content),
    @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
  })
  @MessageType("ScheduledTask/run")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @PostMapping("/{id}/run")
  public void run(@PathVariable long id) {
    ScheduledTask task = jpaRepository.findById(id).orElseThrow(HttpNotFoundException::new);

    // A row that the Scheduler has not scheduled yet gets its first scheduling for now.
    if (task.getLastFiredTime() == null) {
      ((ScheduledTaskRepository) jpaRepository).scheduleTask(task, Instant.now());
      // Returns here because the repository update has already stored the fire time in its own
      // transaction.
      return;
    }
    // The Scheduler picks up WAITING tasks whose fire time is at or before its check time. A task
    // in WAITING therefore runs on the next cycle, which starts within about five seconds.
    task.setNextFireTime(Instant.now().toEpochMilli());

    // Writes back the entity as loaded, together with the new fire time.
    jpaRepository.saveAndFlush(task);
  }
}
