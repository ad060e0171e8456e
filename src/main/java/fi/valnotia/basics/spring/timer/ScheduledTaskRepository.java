/*
 * Holds the database operations the Scheduler uses to claim, run and reschedule tasks. Each
 * state-changing update is conditional: it matches the id together with the state and last fired
 * time the caller read. When several callers race for the same row, only one update matches, and
 * the returned row count tells each caller whether it won. Every method runs in a new transaction,
 * so its change commits on its own, independent of any caller's transaction.
 */
package fi.valnotia.basics.spring.timer;

import fi.valnotia.basics.spring.timer.entity.ScheduledTask;
import fi.valnotia.utils.ServerUtils;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ScheduledTaskRepository extends JpaRepository<ScheduledTask, Long> {

  /**
   * Returns RUNNING tasks to WAITING once lastFiredTime + timeoutMs is before now. With
   * lastFiredTime 1000 and timeoutMs 500, the task is reset at any now above 1500. Returns the
   * number of rows reset.
   */
  @Modifying
  @Query(
    "UPDATE " +
      " ScheduledTask t " +
    "SET " +
      " t.state = fi.valnotia.basics.spring.timer.entity.ScheduledTask$State.WAITING " +
    "WHERE " +
      " t.state = fi.valnotia.basics.spring.timer.entity.ScheduledTask$State.RUNNING AND " +
      " t.lastFiredTime IS NOT NULL AND " +
      " t.lastFiredTime + t.timeoutMs < :now " +
  "")
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  int resetTimedOutTasks(long now);

  @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
  List<ScheduledTask> findAllByNextFireTimeIsNull();

  /**
   * Gives a never-fired row its first fire time. Setting lastFiredTime to 0 marks the row as
   * scheduled and gives later guarded updates a non-null value to match. The IS NULL check lets
   * only one caller succeed.
   */
  @Modifying
  @Query(
    "UPDATE " +
    " ScheduledTask t " +
    "SET " +
      " t.nextFireTime = :nextFireTime, " +
      " t.lastFiredTime = 0 " +
    "WHERE " +
      " t.id = :id AND " +
      " t.lastFiredTime IS NULL " +
    "")
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  int scheduleUnscheduledTask(long id, long nextFireTime);

  /**
   * Pauses the task only if its state and lastFiredTime still match what the caller read, so a
   * task fired elsewhere in the meantime is left alone.
   */
  @Modifying
  @Query(
    "UPDATE " +
    " ScheduledTask t " +
    "SET " +
      " t.state = fi.valnotia.basics.spring.timer.entity.ScheduledTask$State.PAUSED " +
    "WHERE " +
      " t.id = :id AND " +
      " t.state = :currentState AND " +
      " t.lastFiredTime = :lastFiredTime")
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  int pauseTask(long id, ScheduledTask.State currentState, long lastFiredTime);

  /**
   * Records the finish time, sets the next fire time and returns the task to WAITING, all under
   * the same match. A null lastFiredTime never matches with =, which is why the default method
   * below sends such rows to scheduleUnscheduledTask.
   */
  @Modifying
  @Query(
    "UPDATE " +
    " ScheduledTask t " +
    "SET " +
      " t.lastFinishedTime = :lastFinishedTime, " +
      " t.nextFireTime = :newFireTime, " +
      " t.state = fi.valnotia.basics.spring.timer.entity.ScheduledTask$State.WAITING " +
    "WHERE " +
      " t.id = :id AND " +
      " t.state = :currentState AND " +
      " t.lastFiredTime = :lastFiredTime")
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  int scheduleTask(long id, ScheduledTask.State currentState, Long lastFiredTime, Long lastFinishedTime, Long newFireTime);

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  default boolean scheduleTask(ScheduledTask task, Instant newFireTime) {
    if (task.getLastFiredTime() == null) {
      return scheduleUnscheduledTask(task.getId(), newFireTime.toEpochMilli()) > 0;
    } else {
      return scheduleTask(task.getId(), task.getState(), task.getLastFiredTime(), task.getLastFinishedTime(), newFireTime.toEpochMilli()) > 0;
    }
  }

  @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
  List<ScheduledTask> findAllByStateAndNextFireTimeLessThanEqual(ScheduledTask.State state, long nextFireTime);

  /**
   * Claims a WAITING task for this server by setting it to RUNNING with lastFiredTime = now and
   * recording the host name. Because the query matches the previous lastFiredTime, only the first
   * claim of a given fire succeeds.
   */
  @Modifying
  @Query(
    "UPDATE " +
      " ScheduledTask t " +
    "SET " +
      " t.lastFiredTime = :now, " +
      " t.state = fi.valnotia.basics.spring.timer.entity.ScheduledTask$State.RUNNING, " +
      " t.lastInitiator = :server " +
    "WHERE " +
      " t.id = :id AND " +
      " t.state = fi.valnotia.basics.spring.timer.entity.ScheduledTask$State.WAITING AND " +
      " t.lastFiredTime = :lastFiredTime")
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  int prepareTask(long id, long lastFiredTime, long now, String server);

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  default boolean prepareTask(ScheduledTask task, Instant now) {
    if (prepareTask(task.getId(), task.getLastFiredTime(), now.toEpochMilli(), ServerUtils.LOCAL_HOST_NAME) == 0) {
      return false;
    } else {
      // The in-memory task is marked running only after a successful claim, with the same instant
      // that was written to the row.
      task.setRunning(now);
      return true;
    }
  }
}
