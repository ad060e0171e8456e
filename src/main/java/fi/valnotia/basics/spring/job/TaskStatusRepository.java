/*
 * Spring Data repository for TaskStatus rows, declared read-only at interface level, with JPQL
 * lookups by state for the reaper, the controller and the task service.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface TaskStatusRepository extends JpaRepository<TaskStatus, Long> {

    /**
     * Loads only the state column, so assertRunning sees the task's state as currently stored.
     */
    @Query("SELECT s.state FROM TaskStatus s WHERE s.id = :id")
    TaskState findStateById(@Param("id") long id);

    /**
     * Derived delete of statuses whose last update is earlier than the given time; it returns the
     * number of rows removed.
     */
    int deleteByLastUpdatedLessThan(LocalDateTime before);

    /**
     * Sorted oldest first, so under a page limit the longest-stale tasks are handled before newer
     * ones.
     */
    @Query("SELECT s FROM TaskStatus s "
            + "WHERE "
            + "  s.state IN :states AND "
            + "  s.lastUpdated < :before "
            + "ORDER BY "
            + "  s.lastUpdated ASC")
    List<TaskStatus> findByStatesAndLastUpdatedBefore(Collection<TaskState> states, LocalDateTime before, Pageable pageable);

    @Query("SELECT s FROM TaskStatus s "
            + "WHERE "
            + "  s.state IN :states "
            + "ORDER BY "
            + "  s.lastUpdated ASC")
    List<TaskStatus> findByStates(Collection<TaskState> states);
}
