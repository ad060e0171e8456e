/*
 * JPA entity for a cron-scheduled job: its cron expression and time zone, run state,
 * epoch-millisecond stamps of the last fire, last finish and next fire, and name/value argument
 * rows it owns through a cascading one-to-many. calculateNextFireTime works out the next fire
 * instant from the cron expression in the task's zone, and the caller stores it with
 * setNextFireTime. setRunning and updateLastFinishedTime stamp the start and end of a run.
 * Arguments are read as a map and replaced as a whole by setArgs, which links each new row back to
 * this task.
 */
package fi.valnotia.basics.spring.timer.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.springframework.scheduling.support.CronExpression;

@Entity
@Table(name = "scheduled_task")
public class ScheduledTask {

   public enum State {
      WAITING, RUNNING, PAUSED
   }

   /**
    * In this class only RUN_ALL is tested: SKIP_ALL and RUN_ONCE both make calculateNextFireTime
    * count from the current time.
    */
   public enum MissPolicy {
      SKIP_ALL, // Check next fire time from current time
      RUN_ONCE,
      RUN_ALL // Calculate next fire time from the scheduled time of the run
   }

   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   private long id;

   @NotBlank(message = "name is mandatory")
   @Column(name = "name")
   private String name;

   @Enumerated(EnumType.STRING)
   @Column(name = "state")
   private State state;

   @NotBlank(message = "cronExpression is mandatory")
   @Column(name = "cron_expression")
   private String cronExpression;

   @NotBlank(message = "timeZone is mandatory")
   @Column(name = "time_zone")
   private String timeZone;

   /**
    * Boxed Long in epoch milliseconds, so the column may be null.
    */
   @Column(name = "last_fired_time")
   private Long lastFiredTime;

   @Column(name = "last_finished_time")
   private Long lastFinishedTime;

   /**
    * Epoch milliseconds; while null, calculateNextFireTime counts from now even under RUN_ALL.
    */
   @Column(name = "next_fire_time")
   private Long nextFireTime;

   @NotBlank(message = "triggerable is mandatory")
   @Column(name = "triggerable")
   private String triggerable;

   @NotNull(message = "priority is mandatory")
   @Column(name = "priority")
   private int priority;

   @NotNull(message = "timeoutMs is mandatory")
   @Column(name = "timeout_ms")
   private int timeoutMs;

   @NotNull(message = "missPolicy is mandatory")
   @Column(name = "miss_policy")
   @Enumerated(EnumType.STRING)
   private MissPolicy missPolicy;

   @Column(name = "last_initiator")
   private String lastInitiator;

   /**
    * Loaded in id order. SUBSELECT fetching loads the args of every task from one query in a
    * single extra select. Cascade ALL with orphanRemoval deletes rows that are removed from this
    * list.
    */
   @OrderBy("id")
   @OneToMany(targetEntity = ScheduledTaskArg.class,
         mappedBy = "scheduledTask",
         fetch = FetchType.EAGER,
         cascade = { CascadeType.ALL }, orphanRemoval = true)
   @Fetch(value = FetchMode.SUBSELECT)
   private List<ScheduledTaskArg> args;

   public long getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public String getCronExpression() {
      return cronExpression;
   }

   public Long getLastFiredTime() {
      return lastFiredTime;
   }

   public Long getLastFinishedTime() {
      return lastFinishedTime;
   }

   public Long getNextFireTime() {
      return nextFireTime;
   }

   @JsonIgnore
   public Instant getNextFireTimeInstant() {
      // Null when no next fire time is stored; kept out of JSON so only the millisecond value is
      // serialized.
      return nextFireTime != null ? Instant.ofEpochMilli(nextFireTime) : null;
   }

   public void setNextFireTime(Long nextFireTime) {
      this.nextFireTime = nextFireTime;
   }

   public String getTriggerable() {
      return triggerable;
   }

   public int getPriority() {
      return priority;
   }

   public int getTimeoutMs() {
      return timeoutMs;
   }

   public MissPolicy getMissPolicy() {
      return missPolicy;
   }

   public String getLastInitiator() {
      return lastInitiator;
   }

   public Map<String, String> getArgs() {
      // Builds a new map on each call. Collectors.toMap throws IllegalStateException on a
      // duplicate name and NullPointerException on a null value.
      return args.stream().collect(Collectors.toMap(ScheduledTaskArg::getName, ScheduledTaskArg::getValue));
   }

   /**
    * Clears and refills the existing list rather than replacing it, so the collection the
    * persistence provider tracks stays in place and orphanRemoval deletes the old rows.
    */
   public void setArgs(Map<String, String> args) {
      if(this.args == null) {
         this.args = new ArrayList<>(args.size());
      }
      else {
         this.args.clear();
      }
      args.forEach((k, v) -> {
         ScheduledTaskArg arg = new ScheduledTaskArg(k, v);
         this.args.add(arg);
         // ScheduledTaskArg is the owning side (mappedBy), so without this back-reference the
         // foreign key column would be written empty.
         arg.setScheduledTask(this);
      });
   }

   @JsonIgnore
   public List<ScheduledTaskArg> getScheduledTaskArgs() {
      // Returns the live list, so changes made through it are persisted by the cascade.
      return args;
   }

   public String getTimeZone() {
      return timeZone;
   }

   /**
    * With RUN_ALL and a scheduled time, counting from the occurrence being run can yield a past
    * instant, so each missed occurrence fires in turn. Every other case counts from now, skipping
    * missed occurrences.
    */
   public Optional<Instant> calculateNextFireTime(Instant now) {
      Instant instant = now;
      // Example with cron "0 0 * * * *" in UTC, nextFireTime 10:00 and now 13:30. RUN_ALL counts
      // from 10:00 and gives 11:00, which is already past. SKIP_ALL counts from 13:30 and gives
      // 14:00.
      if(missPolicy == MissPolicy.RUN_ALL && nextFireTime != null) {
         instant = Instant.ofEpochMilli(nextFireTime);
      }
      // ZoneId.of throws DateTimeException for an unknown id. The zone matters because cron fields
      // match local wall-clock time, so daylight-saving shifts apply.
      ZoneId zoneId = ZoneId.of(timeZone);
      ZonedDateTime base = instant.atZone(zoneId);
      // parse throws IllegalArgumentException for a malformed expression. next returns a time
      // strictly after base, or null when none matches, which yields an empty Optional.
      return Optional.ofNullable(CronExpression.parse(cronExpression).next(base))
            .map(ChronoZonedDateTime::toInstant);
   }

   /**
    * Sets lastFiredTime to the given instant.
    */
   public void setRunning(Instant now) {
      // Also marks the task RUNNING.
      state = State.RUNNING;
      lastFiredTime = now.toEpochMilli();
   }

   public void updateLastFinishedTime() {
      // Reads the system clock, unlike setRunning, which takes its instant from the caller; the
      // state is left unchanged.
      this.lastFinishedTime = Instant.now().toEpochMilli();
   }

   @Override
   public String toString() {
      // Including args does not recurse, because each arg prints only its task's id.
      return "ScheduledTask ["
            + "id=" + id
            + ", name=" + name
            + ", state=" + state
            + ", cronExpression=" + cronExpression
            + ", timeZone=" + timeZone
            + ", lastFiredTime=" + lastFiredTime
            + ", lastFinishedTime=" + lastFinishedTime
            + ", nextFireTime=" + nextFireTime
            + ", triggerable=" + triggerable
            + ", priority=" + priority
            + ", timeoutMs=" + timeoutMs
            + ", missPolicy=" + missPolicy
            + ", lastInitiator=" + lastInitiator
            + ", args=" + args
            + "]";
   }
}
