/*
 * REST endpoints under /task for reading task statuses. They inherit the read-only CRUD operations
 * and add a listing of active tasks.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.http.crud.ReadOnlyCrudController;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task")
public class TaskStatusController extends ReadOnlyCrudController<TaskStatus> {

    @Autowired
    public TaskStatusController(final TaskStatusRepository taskStatusRepository) {
        super(taskStatusRepository);
    }

    @MessageType("TaskStatus/active")
    @GetMapping("/list/active")
    public List<TaskStatus> getStatusByReportable() {
        // Lists tasks in RUNNING or CANCELLING, ordered by oldest update first. The cast holds
        // because the constructor hands the superclass a TaskStatusRepository.
        return ((TaskStatusRepository)jpaRepository).findByStates(List.of(TaskState.RUNNING, TaskState.CANCELLING));
    }
}
