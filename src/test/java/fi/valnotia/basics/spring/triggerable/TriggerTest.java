/*
 * Tests triggers through HTTP and direct service calls. It covers the listing of triggerables with
 * their argument descriptions, and synchronous and async runs with arguments from the query, a
 * form body or multipart parts. It also covers refusal of invalid arguments, disabling through
 * configuration, TaskReaper's handling of stale tasks, cancellation, and dispatch of a trigger
 * through a message target. Some tests put task_status rows into a given state with JDBC before
 * acting on them.
 */
package fi.valnotia.basics.spring.triggerable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.TaskStatusRepository;
import fi.valnotia.basics.spring.job.TaskStatusService;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;
import fi.valnotia.basics.spring.messaging.MessageDataCleaner;
import fi.valnotia.basics.spring.messaging.MessageRepository;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;
import fi.valnotia.utils.arg.Arg;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class TriggerTest extends ServiceTest {

    @Autowired
    private TaskStatusRepository taskStatusRepository;
    @Autowired
    private TaskStatusService taskStatusService;
    @Autowired
    private MessageDataCleaner messageDataCleaner;
    @Autowired
    private MessageRepository messageRepository;
    @Autowired
    private TriggerDispatchService triggerDispatchService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private TaskStatus task(long id) {
        return taskStatusRepository.findById(id).orElseThrow();
    }

    @Test
    void triggersAreListedAndRunWithQueryFormAndMultipartArguments() throws Exception {
        String list = get("/trigger").body();
        // The listing maps each trigger name to a list of argument descriptions. The second
        // argument prints the listing when the check fails.
        assertTrue(list.contains("\"MessageDataCleaner\":[{") && list.contains("\"name\":\"MinAgeMs\"") && list.contains("\"TaskReaper\""), list);

        // The same timeoutMs is given three ways: query parameter, form body, and multipart part
        // next to an empty file part named "file". Each synchronous run replies with "Reaped ...".
        assertTrue(post("/trigger/TaskReaper?timeoutMs=600000", "text/plain", "").body().startsWith("Reaped "));
        assertTrue(post("/trigger/TaskReaper", "application/x-www-form-urlencoded", "timeoutMs=600000").body().startsWith("Reaped "));
        String multipart = "--b\r\nContent-Disposition: form-data; name=\"timeoutMs\"\r\n\r\n600000\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n\r\n--b--\r\n";
        assertTrue(post("/trigger/TaskReaper", "multipart/form-data; boundary=b", multipart).body().startsWith("Reaped "));

        // a file part is an argument as well
        String filePart = "--b\r\nContent-Disposition: form-data; name=\"timeoutMs\"; filename=\"t.txt\"\r\n\r\n600001\r\n--b--\r\n";
        // The async call replies with the id of the started task.
        long id = Long.parseLong(post("/trigger/TaskReaper/async", "multipart/form-data; boundary=b", filePart).body());
        await(() -> task(id).getState() != TaskState.RUNNING);
        assertTrue(task(id).getState().isSuccess());
        // 600001 differs from the other runs' 600000, so this proves the file part's content
        // became the argument.
        assertEquals(Optional.of("600001"), task(id).getMetadata("timeoutMs"));
        assertTrue(task(id).getMetadata("AllocatedBytes").isPresent());
        assertTrue(get("/task/" + id).body().contains("\"description\":\"Triggered TaskReaper\""));
        assertTrue(get("/task/list/active").body().startsWith("["));
    }

    @Test
    void invalidArgumentsAreRefused() throws Exception {
        // The test expects 400 when MinAgeMs is missing, when it is negative or when MaxBatchSize
        // is 0. It also expects 400 for a non-numeric timeoutMs and for an unknown trigger name.
        assertEquals(400, post("/trigger/MessageDataCleaner", "text/plain", "").statusCode());
        assertEquals(400, post("/trigger/MessageDataCleaner?MinAgeMs=-1", "text/plain", "").statusCode());
        assertEquals(400, post("/trigger/MessageDataCleaner?MinAgeMs=0&MaxBatchSize=0", "text/plain", "").statusCode());
        assertEquals(400, post("/trigger/TaskReaper?timeoutMs=soon", "text/plain", "").statusCode());
        assertEquals(400, post("/trigger/NoSuchTrigger", "text/plain", "").statusCode());
    }

    @Test
    void disabledTriggersDoNotRun() throws Exception {
        // A comma-separated list in which the test expects "Task.*" to match TaskReaper as a
        // pattern.
        post("/configuration", "application/json", "{\"key\":\"TriggersDisabled\",\"value\":\"Nothing, Task.*\"}");
        try {
            assertEquals("Trigger disabled: TaskReaper", post("/trigger/TaskReaper", "text/plain", "").body());
            // When disabled, the async call replies "0" in place of a task id.
            assertEquals("0", post("/trigger/TaskReaper/async", "text/plain", "").body());
        } finally {
            // Clears the setting even on failure, so other tests can run triggers.
            post("/configuration", "application/json", "{\"key\":\"TriggersDisabled\",\"value\":\"\"}");
        }
    }

    @Test
    void staleTasksAreReaped() throws Exception {
        long id;
        try (TaskStatusService.Task task = taskStatusService.start(TriggerTest.class, "Stale")) {
            id = taskStatusService.getTaskStatus().orElseThrow().getId();
            // Ages the open task by an hour. With a timeoutMs of 60000 (one minute) it counts as
            // stale, and the regex requires at least one task reaped.
            jdbcTemplate.update("update task_status set last_updated = last_updated - interval '1 hour' where id = ?", id);
            assertTrue(post("/trigger/TaskReaper?timeoutMs=60000", "text/plain", "").body().matches("Reaped [1-9]\\d* tasks"));
            assertEquals(TaskState.FAILED, task(id).getState());
            task.setResultState(ResultState.ok("done"));
        }
    }

    @Test
    void cancelledTaskEndsCancelled() throws Exception {
        String type = "Type" + UUID.randomUUID();
        // Sends a message and waits until it is SENT, so the cleaner, run with MinAgeMs 0, has a
        // message to handle.
        post("/message-target", "application/json", "{\"state\":\"ENABLED\",\"messageType\":\"" + type + "\",\"targetSystem\":\"T\",\"uri\":\"DISABLED:x\",\"retryDelayMs\":0}");
        post("/proxy?messageType=" + type, "text/plain", "data");
        await(() -> messageRepository.findAll().stream().anyMatch(m -> m.getMessageType().equals(type) && m.getState() == MessageState.SENT));

        long id;
        try (TaskStatusService.Task task = taskStatusService.start(MessageDataCleaner.class, "Cancel")) {
            id = taskStatusService.getTaskStatus().orElseThrow().getId();
            // Marks the open task CANCELLING directly in the table. The test expects the task to
            // end CANCELLED once the block closes.
            jdbcTemplate.update("update task_status set state = 'CANCELLING' where id = ?", id);
            // Calls the trigger directly, parsing string arguments the same way the HTTP path
            // does.
            task.setResultState(messageDataCleaner.trigger(Arg.parseStringValues(messageDataCleaner.getArgs(), Map.of("MinAgeMs", "0"))));
        }
        assertEquals(TaskState.CANCELLED, task(id).getState());
    }

    @Test
    void dispatchedTaskIsRunByTriggerTarget() throws Exception {
        String specifier = "Dispatch" + UUID.randomUUID();
        post("/message-target", "application/json", "{\"state\":\"ENABLED\",\"messageType\":\"AsyncTask\",\"targetSystem\":\"Self\",\"uri\":\"trigger:@Trigger@\",\"retryDelayMs\":0}");
        // The Specifier value lets the test find the AsyncTask message this dispatch created among
        // all messages.
        triggerDispatchService.dispatch("TaskReaper", Map.of("timeoutMs", "600000", "Specifier", specifier));
        await(() -> messageRepository.findAll().stream().anyMatch(m -> specifier.equals(m.getMetadata().get("Specifier")) && m.getState() == MessageState.SENT));
        persistedLog("trigger:TaskReaper");
        // The logged address shows the @Trigger@ tag in the target URI was replaced by the trigger
        // name.
        assertTrue(messageLogRepository.findAll().stream().anyMatch(l -> l.getAddress().equals("trigger:TaskReaper") && l.getMessageType().equals("AsyncTask")));
    }
}
