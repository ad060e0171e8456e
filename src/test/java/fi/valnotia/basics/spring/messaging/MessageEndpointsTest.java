/*
 * Exercises the message REST endpoints end to end through the HTTP helpers of ServiceTest. Each
 * test registers message targets for a message type made unique by a random UUID, posts payloads
 * through /proxy, polls the repository until the stored messages reach the expected state, and
 * then checks search, data download, resend and cleanup. The messages helper narrows the shared
 * repository to this instance's type, so rows written by other tests are ignored.
 */
package fi.valnotia.basics.spring.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.job.TaskStatusRepository;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MessageEndpointsTest extends ServiceTest {

    @Autowired
    private MessageRepository messageRepository;
    @Autowired
    private TaskStatusRepository taskStatusRepository;

    /**
     * The random suffix keeps this instance's targets, messages and log rows apart from those of
     * other tests that share the database.
     */
    private final String type = "Type" + UUID.randomUUID();

    /**
     * Reads every stored message and filters in memory, so each call sees the current database
     * state; the await conditions call it again on every poll.
     */
    private List<Message> messages() {
        return messageRepository.findAll().stream().filter(m -> m.getMessageType().equals(type)).toList();
    }

    @Test
    void triggerTargetRunsTheTriggerableAndMessagesAreSearchedAndResent() throws Exception {
        // A random value from 100000 to 199999 tags the task runs of this test, because
        // runs(timeout) counts the task status rows whose timeoutMs metadata equals it.
        int timeout = 100000 + (int) (Math.random() * 100000);
        // The trigger:TaskReaper uri makes the target run a triggerable, and the timeoutMs
        // property given here is what runs() later finds in the task status metadata.
        assertEquals(201, post("/message-target", "application/json", "{\"targetSystem\":\"T\",\"state\":\"ENABLED\",\"messageType\":\"" + type
                + "\",\"uri\":\"trigger:TaskReaper\",\"retryDelayMs\":0,\"properties\":{\"timeoutMs\":\"" + timeout + "\"}}").statusCode());
        // Order and MessageGroupId become message metadata; both messages share the group id that
        // the mgi searches and the group resend select by.
        assertEquals(204, post("/proxy?messageType=" + type + "&Order=1&MessageGroupId=" + type, "text/plain", "{\"a\":[1]}").statusCode());
        assertEquals(204, post("/proxy?messageType=" + type + "&Order=2&MessageGroupId=" + type, "text/plain", "plain").statusCode());
        // Both messages must be SENT before runs are counted; each send ran the trigger once,
        // which gives the expected 2.
        await(() -> messages().size() == 2 && messages().stream().allMatch(m -> m.getState() == MessageState.SENT));
        assertEquals(2, runs(timeout));

        // The lowest id is taken as the message posted with Order=1, which the single-message
        // check below confirms.
        long first = messages().stream().mapToLong(Message::getId).min().orElseThrow();
        String query = "?mgi=" + type + "&s=SENT&fc.max=0&ct.min=1&lut.max=99999999999999";
        // Counts results by splitting the JSON on "targetUri": two occurrences give three pieces,
        // and three minus one is 2.
        assertEquals(2, get("/message" + query).body().split("\"targetUri\"").length - 1);
        // md=Order=1 filters on a metadata key and value, so only one of the two messages remains,
        // and Order=3 matches none.
        assertEquals(1, get("/message" + query + "&md=Order=1").body().split("\"targetUri\"").length - 1);
        assertFalse(get("/message" + query + "&md=Order=3").body().contains("targetUri"));
        assertTrue(get("/message/" + first).body().contains("\"Order\":\"1\""));

        // With pretty=true the payload {"a":[1]} comes back indented as "a" : [ 1 ], and the
        // download name gains a -pretty suffix.
        HttpResponse<String> data = get("/message/" + first + "/data?pretty=true");
        assertTrue(data.headers().firstValue("Content-disposition").orElseThrow().endsWith("message-" + first + "-pretty.json"));
        assertTrue(data.body().contains("\"a\" : [ 1 ]"), data.body());

        assertEquals(204, post("/message/" + first + "/resend", "text/plain", "").statusCode());
        // With MessageResendMaxCount at 1, a group resend matching two messages is refused with
        // 400; raised to 1000, the same request goes through and its body reports the count.
        post("/configuration", "application/json", "{\"key\":\"MessageResendMaxCount\",\"value\":\"1\"}");
        assertEquals(400, post("/message/resend?mgi=" + type, "text/plain", "").statusCode());
        post("/configuration", "application/json", "{\"key\":\"MessageResendMaxCount\",\"value\":\"1000\"}");
        assertEquals("2", post("/message/resend?mgi=" + type, "text/plain", "").body());
        // The two first runs plus the two group resends give at least 4; the single resend above
        // may add a fifth, hence the lower bound.
        await(() -> runs(timeout) >= 4);
    }

    @Test
    void messagesSharingTheirDataAreResentByGroup() throws Exception {
        // Two enabled targets with DISABLED: uris take the same type, so one proxied payload
        // yields two messages sharing the same data.
        for (String uri : List.of("DISABLED:a", "DISABLED:b")) {
            assertEquals(201, post("/message-target", "application/json", "{\"targetSystem\":\"T\",\"state\":\"ENABLED\",\"messageType\":\"" + type
                    + "\",\"uri\":\"" + uri + "\",\"retryDelayMs\":0}").statusCode());
        }
        assertEquals(204, post("/proxy?messageType=" + type + "&MessageGroupId=" + type, "text/plain", "shared").statusCode());
        await(() -> messages().size() == 2 && messages().stream().allMatch(m -> m.getState() == MessageState.SENT));

        assertEquals("2", post("/message/resend?mgi=" + type, "text/plain", "").body());
        // Each of the two targets logs a DISABLED status on its first send and again on the group
        // resend, which gives 4 log rows.
        await(() -> disabledSends() == 4);
    }

    private long disabledSends() {
        persistLog();
        return messageLogRepository.findAll().stream().filter(l -> type.equals(l.getMessageType()) && "DISABLED".equals(l.getStatusCode())).count();
    }

    private long runs(int timeout) {
        // getMetadata returns an Optional, so the random timeout is wrapped in Optional.of for the
        // comparison.
        return taskStatusRepository.findAll().stream().filter(t -> t.getMetadata("timeoutMs").equals(Optional.of(String.valueOf(timeout)))).count();
    }

    @Test
    void messageDataCleanerDeletesHandledMessages() throws Exception {
        // The target in DISABLED state takes no message, so only the enabled DISABLED:x target
        // yields the single message awaited below.
        assertEquals(201, post("/message-target", "application/json", "{\"targetSystem\":\"T\",\"state\":\"DISABLED\",\"messageType\":\"" + type + "\",\"uri\":\"x:\",\"retryDelayMs\":0}").statusCode());
        assertEquals(201, post("/message-target", "application/json", "{\"targetSystem\":\"T\",\"state\":\"ENABLED\",\"messageType\":\"" + type + "\",\"uri\":\"DISABLED:x\",\"retryDelayMs\":0}").statusCode());
        post("/proxy?messageType=" + type, "text/plain", "old");
        await(() -> messages().size() == 1 && messages().get(0).getState() == MessageState.SENT);

        // Without MinAgeMs the trigger answers 400; MinAgeMs=0 lets messages of any age qualify,
        // so this type's SENT message is deleted.
        assertEquals(400, post("/trigger/MessageDataCleaner", "text/plain", "").statusCode());
        assertTrue(post("/trigger/MessageDataCleaner?MinAgeMs=0", "text/plain", "").body().startsWith("Deleted "));
        assertTrue(messages().isEmpty());
    }
}
