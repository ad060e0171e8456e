/*
 * One name/value argument of a scheduled task, stored in its own table and linked to its task by
 * the scheduled_task_id column. ScheduledTask builds rows with the two-argument constructor and
 * links them with the package-private setter.
 */
package fi.valnotia.basics.spring.timer.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "scheduled_task_arg")
public class ScheduledTaskArg {

   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   private long id;

   /**
    * Owning side of the relation; the task is fetched lazily.
    */
   @ManyToOne(targetEntity = ScheduledTask.class, fetch = FetchType.LAZY)
   @JoinColumn(name = "scheduled_task_id")
   private ScheduledTask scheduledTask;

   @Column(name = "name")
   private String name;

   @Column(name = "value")
   private String value;

   public ScheduledTaskArg() {
      // For JPA
   }

   public ScheduledTaskArg(String name, String value) {
      this.name = name;
      this.value = value;
   }

   /**
    * Package-private, so only code in the entity package can link an argument to a task.
    */
   void setScheduledTask(ScheduledTask scheduledTask) {
      this.scheduledTask = scheduledTask;
   }

   public long getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      // Reads the owner's id, so the argument must already be linked to a task.
      return "ScheduledTaskArg ["
            + "id=" + id
            + ", scheduledTask=" + scheduledTask.getId()
            + ", name=" + name
            + ", value=" + value + "]";
   }
}
