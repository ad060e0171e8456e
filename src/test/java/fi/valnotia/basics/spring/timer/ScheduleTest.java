/*
 * Tests scheduling end to end through the HTTP helpers of ServiceTest, with repository and JDBC
 * access on the side. Tests create schedules with POST /schedule. To force timing, they rewrite
 * the next_fire_time and last_fired_time columns directly, then poll the reloaded entity until the
 * scheduler reacts. Names carry a random UUID so that lookups by name find only this run's
 * schedule. Each test that creates a schedule deletes it as its last step.
 */
package fi.valnotia.basics.spring.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.messaging.MessageRepository;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;
import fi.valnotia.basics.spring.timer.entity.ScheduledTask;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ScheduleTest extends ServiceTest {

    @Autowired
    private ScheduledTaskRepository scheduledTaskRepository;
    @Autowired
    private MessageRepository messageRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Uses "600000" as the timeoutMs argument passed to the triggerable.
     */
    private ScheduledTask schedule(String name, String cron, String triggerable, String missPolicy) throws Exception {
        return schedule(name, cron, triggerable, missPolicy, "600000");
    }

    /**
     * The top-level timeoutMs (60000) belongs to the schedule itself. The args map carries a
     * separate timeoutMs that the triggerable receives, which is why the two can differ.
     */
    private ScheduledTask schedule(String name, String cron, String triggerable, String missPolicy, String timeoutMs) throws Exception {
        assertEquals(204, post("/schedule", "application/json", "{\"name\":\"" + name + "\",\"state\":\"WAITING\",\"cronExpression\":\"" + cron
                + "\",\"timeZone\":\"UTC\",\"triggerable\":\"" + triggerable + "\",\"priority\":1,\"timeoutMs\":60000,\"missPolicy\":\""
                + missPolicy + "\",\"args\":{\"timeoutMs\":\"" + timeoutMs + "\"}}").statusCode());
        // A 204 reply carries no body, so the new schedule is found by name. findFirst is only
        // correct because callers make names unique.
        return scheduledTaskRepository.findAll().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Reads the current row, since the scheduler changes it in the background. orElseThrow fails
     * the test if the row is gone.
     */
    private ScheduledTask reload(ScheduledTask task) {
        return scheduledTaskRepository.findById(task.getId()).orElseThrow();
    }

    @Test
    void scheduleReleasesDelayedMessages() throws Exception {
        String type = "Type" + UUID.randomUUID();
        // Under this target the proxied message is expected to end up DELAYED, so only the
        // DelayedMessageStarter schedule can release it.
        post("/message-target", "application/json", "{\"state\":\"ENABLED\",\"messageType\":\"" + type
                + "\",\"targetSystem\":\"T\",\"uri\":\"DISABLED:x\",\"retryDelayMs\":0,\"throttling\":\"36000000\"}");
        post("/proxy?messageType=" + type, "text/plain", "data");
        List<Message> messages = messageRepository.findAll().stream().filter(m -> m.getMessageType().equals(type)).toList();
        assertEquals(MessageState.DELAYED, messages.get(0).getState());

        // A six-field cron with seconds first, so this fires every two seconds.
        ScheduledTask task = schedule("Delayed" + UUID.randomUUID(), "*/2 * * * * *", "DelayedMessageStarter", "RUN_ONCE");
        try {
            await(() -> messageRepository.findById(messages.get(0).getId()).orElseThrow().getState() == MessageState.SENT);
            assertTrue(get("/schedule/" + task.getId()).body().contains("\"triggerable\":\"DelayedMessageStarter\""));
        } finally {
            // Runs even when the await fails, so the two-second schedule does not keep firing into
            // other tests.
            assertEquals(204, post("/schedule/" + task.getId() + "/delete", "application/json", "").statusCode());
        }
    }

    @Test
    void delayedMessagesAreReleasedByTheThrottledCount() throws Exception {
        String type = "Type" + UUID.randomUUID();
        post("/message-target", "application/json", "{\"state\":\"ENABLED\",\"messageType\":\"" + type
                + "\",\"targetSystem\":\"T\",\"uri\":\"DISABLED:x\",\"retryDelayMs\":0,\"throttling\":\"3600\"}");
        for (int i = 0; i < 3; i++) {
            post("/proxy?messageType=" + type, "text/plain", "data");
        }
        // one message a second: a slot of two seconds releases two of the three
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // Truncating to whole seconds makes the two instants exactly 2 s apart in their ISO form.
        // The count below is checked right after this call, without waiting.
        post("/trigger/DelayedMessageStarter?ScheduledTime=" + now + "&PreviousScheduledTime=" + now.minusSeconds(2), "text/plain", "");
        assertEquals(1, messageRepository.findAll().stream().filter(m -> m.getMessageType().equals(type) && m.getState() == MessageState.DELAYED).count());
    }

    @Test
    void runAllRunsEachMissedOccurrenceOnce() throws Exception {
        // A value between 700000 and 1699999, very likely unique to this run, so the metadata
        // count below sees only this schedule's tasks.
        String timeout = String.valueOf(700_000 + (int) (Math.random() * 1_000_000));
        ScheduledTask task = schedule("All" + UUID.randomUUID(), "0 0 0 * * *", "TaskReaper", "RUN_ALL", timeout);
        // Waits for the scheduler's first computation of the fire time, so that computation cannot
        // overwrite the update below.
        await(() -> reload(task).getNextFireTime() != null);
        // last run yesterday, today's occurrence missed
        long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // next_fire_time is today 00:00 UTC, already past. last_fired_time is 86,400,000 −
        // 86,397,000 = 3,000 ms after yesterday's midnight. Only today's occurrence lies between
        // the two.
        jdbcTemplate.update("update scheduled_task set next_fire_time = ?, last_fired_time = ? where id = ?", today, today - 86_397_000L, task.getId());

        // After the catch-up run, the next fire must be tomorrow's midnight and the state back to
        // WAITING.
        await(() -> reload(task).getNextFireTime() == today + 86_400_000L && reload(task).getState() == ScheduledTask.State.WAITING);
        // Exactly one task row with this timeout means RUN_ALL ran the single missed occurrence
        // once.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from task_status_metadata where key = 'timeoutMs' and value = ?", Long.class, timeout));
        scheduledTaskRepository.delete(reload(task));
    }

    @Test
    void runStartsANewScheduleOnTheNextCycle() throws Exception {
        // Fires only at midnight on 1 January, so it cannot fire by itself during the test; /run
        // forces it.
        ScheduledTask task = schedule("Run" + UUID.randomUUID(), "0 0 0 1 1 *", "TaskReaper", "RUN_ONCE");
        assertEquals(204, post("/schedule/" + task.getId() + "/run", "application/json", "").statusCode());
        await(() -> reload(task).getLastFinishedTime() != null);
        scheduledTaskRepository.delete(reload(task));
    }

    @Test
    void missPolicyDecidesWhetherMissedRunsRun() throws Exception {
        // Both yearly, differing only in miss policy.
        ScheduledTask skipped = schedule("Skip" + UUID.randomUUID(), "0 0 0 1 1 *", "TaskReaper", "SKIP_ALL");
        ScheduledTask runOnce = schedule("Once" + UUID.randomUUID(), "0 0 0 1 1 *", "TaskReaper", "RUN_ONCE");
        await(() -> reload(skipped).getNextFireTime() != null && reload(runOnce).getNextFireTime() != null);
        long past = System.currentTimeMillis() - 3_600_000L;
        // Setting both fire times an hour in the past makes each schedule see one missed
        // occurrence.
        jdbcTemplate.update("update scheduled_task set next_fire_time = ? where id in (?, ?)", past, skipped.getId(), runOnce.getId());

        await(() -> reload(runOnce).getLastFinishedTime() != null);
        // SKIP_ALL moves the fire time into the future without firing, so lastFiredTime stays 0.
        await(() -> reload(skipped).getNextFireTime() > System.currentTimeMillis());
        assertEquals(0L, reload(skipped).getLastFiredTime());

        assertEquals(204, post("/schedule/" + skipped.getId() + "/state/PAUSED", "application/json", "").statusCode());
        assertEquals(ScheduledTask.State.PAUSED, reload(skipped).getState());
        assertEquals(204, post("/schedule/" + runOnce.getId() + "/run", "application/json", "").statusCode());
        // Right after /run, the fire time is expected at or before now. The run then happens on
        // the scheduler's next cycle, which moves the fire time forward again.
        assertTrue(reload(runOnce).getNextFireTime() <= System.currentTimeMillis());
        await(() -> reload(runOnce).getNextFireTime() > System.currentTimeMillis());
        scheduledTaskRepository.deleteAll(List.of(reload(skipped), reload(runOnce)));
    }
}
