/*
 * Tests mail delivery of proxied messages against a GreenMail SMTP server on port 3025, as well as
 * retries, response forwarding and the effect of target states. Before each test, MailServerUri
 * points at that server. target() registers a target through REST and reads back its entity,
 * send() proxies a body under this instance's type, and awaitState() polls until every message of
 * one target reaches a state. Received mail is counted per domain, a domain derived from the
 * random type, so mail from other tests is not seen.
 */
package fi.valnotia.basics.spring.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;

class MessagingTest extends ServiceTest {

    /**
     * ServerSetupTest.SMTP listens on port 3025, the port written into MailServerUri before each
     * test.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Autowired
    private MessageRepository messageRepository;
    @Autowired
    private MessageTargetConfigRepository messageTargetConfigRepository;

    private final String type = "Type" + UUID.randomUUID();
    /** Each test mails to a domain of its own, so that no other mail is counted. */
    private final String domain = type.toLowerCase() + ".example";

    @BeforeEach
    void configureMailServer() throws Exception {
        // Restored before every test because one test switches to a URI with credentials; that
        // test also calls this method directly to switch back mid-test.
        post("/configuration", "application/json", "{\"key\":\"MailServerUri\",\"value\":\"smtp://127.0.0.1:3025\"}");
    }

    private MessageTargetConfig target(String messageType, String state, String uri, String more) throws Exception {
        assertEquals(201, post("/message-target", "application/json", "{\"state\":\"" + state + "\",\"messageType\":\"" + messageType
                + "\",\"targetSystem\":\"" + uri.replaceAll("\\W", "") + "\",\"uri\":\"" + uri + "\",\"retryDelayMs\":0,\"retryLimit\":5" + more + "}").statusCode());
        // The POST answer is checked only for its status, so the entity is found again by type and
        // uri; if two targets had the same type and uri, the first would be returned.
        return messageTargetConfigRepository.findAllByMessageType(messageType).stream().filter(t -> t.getUri().equals(uri)).findFirst().orElseThrow();
    }

    private void send(String query, String body) throws Exception {
        assertEquals(204, post("/proxy?messageType=" + type + query, "text/plain", body).statusCode());
    }

    private List<Message> messages(MessageTargetConfig target) {
        return messageRepository.findAll().stream().filter(m -> m.getMessageTargetConfig().getId() == target.getId()).toList();
    }

    private void awaitState(MessageTargetConfig target, MessageState state) throws InterruptedException {
        // Requires at least one message, so a target that has not yet received anything does not
        // count as having reached the state.
        await(() -> !messages(target).isEmpty() && messages(target).stream().allMatch(m -> m.getState() == state));
    }

    @Test
    void proxiedMessageIsMailedInOrderToTargetsWhoseFiltersPass() throws Exception {
        // @k@ in the subject is filled from the message's k metadata. The filter k=v.* passes v1
        // and v2, while k=none on the second target passes neither, so that target gets no
        // messages.
        MessageTargetConfig mail = target(type, "ENABLED", "mailto:to@" + domain + "?subject=Hello%20@k@", ",\"filters\":\"k=v.*\"");
        MessageTargetConfig filtered = target(type, "ENABLED", "mailto:other@" + domain + "?subject=x", ",\"filters\":\"k=none\"");
        // Both messages share MessageGroupId g, and the subjects are expected in posting order, v1
        // before v2.
        send("&k=v1&MessageGroupId=g", "first");
        send("&k=v2&MessageGroupId=g", "second");

        awaitState(mail, MessageState.SENT);
        assertTrue(messages(filtered).isEmpty());
        MimeMessage[] received = greenMail.getReceivedMessagesForDomain(domain);
        assertEquals(List.of("Hello v1", "Hello v2"), Arrays.stream(received).map(m -> {
            try {
                return m.getSubject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).toList());
        // The mail is multipart, and the proxied body is its first part.
        assertEquals("first", GreenMailUtil.getBody(((MimeMultipart) received[0].getContent()).getBodyPart(0)).trim());
        // The regex needs a first digit from 1 to 9, so a MessagesSent count of 0 fails.
        assertTrue(get("/status/MessageSender").body().matches(".*\"MessagesSent\":[1-9].*"));
    }

    @Test
    void mailPropertiesGiveSubjectAndAttachment() throws Exception {
        // The properties, instead of the uri query, give subject, body text, attachment name and
        // sender. @k@ becomes 7 in both the subject and the file name, and the proxied data
        // travels as the second part.
        MessageTargetConfig mail = target(type, "ENABLED", "mailto:to@" + domain,
                ",\"properties\":{\"Subject\":\"Report @k@\",\"Body\":\"See attached\",\"AttachmentName\":\"report-@k@.txt\",\"From\":\"me@" + domain + "\"}");
        send("&k=7", "attached data");
        awaitState(mail, MessageState.SENT);
        MimeMessage received = greenMail.getReceivedMessagesForDomain(domain)[0];
        assertEquals("Report 7", received.getSubject());
        assertEquals("me@" + domain, received.getFrom()[0].toString());
        MimeMultipart parts = (MimeMultipart) received.getContent();
        assertEquals("See attached", GreenMailUtil.getBody(parts.getBodyPart(0)).trim());
        assertEquals("report-7.txt", parts.getBodyPart(1).getFileName());
        assertEquals("attached data", GreenMailUtil.getBody(parts.getBodyPart(1)).trim());
    }

    @Test
    void mailServerCredentialsStayOutOfTheLogAndOfLaterSends() throws Exception {
        // The random password makes a match in the log impossible by chance.
        String password = "pw" + UUID.randomUUID();
        // GreenMail accepts login as user with this password, so the first send must authenticate
        // to be delivered.
        greenMail.setUser("user@" + domain, "user", password);
        post("/configuration", "application/json", "{\"key\":\"MailServerUri\",\"value\":\"smtp://user:" + password + "@127.0.0.1:3025\"}");
        MessageTargetConfig withPassword = target(type, "ENABLED", "mailto:a@" + domain + "?subject=a", "");
        send("", "first");
        awaitState(withPassword, MessageState.SENT);
        // The log entry is looked up by the server address without user and password, and no log
        // address may contain the password.
        persistedLog("smtp://127.0.0.1:3025");
        assertTrue(messageLogRepository.findAll().stream().noneMatch(l -> l.getAddress().contains(password)));

        // the next send, without a password, neither authenticates nor fails
        configureMailServer();
        // A separate type keeps the second message and its target apart from the first. The count
        // of 2 shows that both the authenticated and the plain send arrived.
        MessageTargetConfig plain = target(type + "-Plain", "ENABLED", "mailto:b@" + domain + "?subject=b", "");
        assertEquals(204, post("/proxy?messageType=" + type + "-Plain", "text/plain", "second").statusCode());
        awaitState(plain, MessageState.SENT);
        assertEquals(2, greenMail.getReceivedMessagesForDomain(domain).length);
    }

    @Test
    void failingTargetRetriesToItsLimit() throws Exception {
        // No sender handles nosuchscheme, so each attempt fails. retryLimit 1 overrides the 5 from
        // target(), so one attempt plus one retry gives a fail count of 2 before FAILED.
        MessageTargetConfig failing = target(type, "ENABLED", "nosuchscheme://x", ",\"retryLimit\":1");
        send("", "data");
        awaitState(failing, MessageState.FAILED);
        assertEquals(2, messages(failing).get(0).getFailCount());
    }

    @Test
    void responseIsForwardedByPolicy() throws Exception {
        // ForwardPolicy success turns the result of a successful send into a new message of type +
        // "-Response". retryLimit null appears as "unlimited" in the @RetryLimit@ placeholder of
        // the response target's subject.
        MessageTargetConfig mail = target(type, "ENABLED", "mailto:to@" + domain + "?subject=s", ",\"retryLimit\":null,\"properties\":{\"ForwardPolicy\":\"success\"}");
        MessageTargetConfig responses = target(type + "-Response", "ENABLED", "mailto:ops@" + domain + "?subject=@Status@%20@k@%20@RetryLimit@", "");
        send("&k=v", "data");
        awaitState(mail, MessageState.SENT);
        awaitState(responses, MessageState.SENT);
        assertEquals(2, greenMail.getReceivedMessagesForDomain(domain).length);
        // The forwarded mail arrives second, and its subject reads SUCCESS, the original k value
        // v, and unlimited, with %20 giving the spaces.
        assertEquals("SUCCESS v unlimited", greenMail.getReceivedMessagesForDomain(domain)[1].getSubject());
    }

    @Test
    void targetStatesDecideWhatIsSent() throws Exception {
        // Five targets cover the states: LOG_ONLY ends in DISABLED without mailing, a DISABLED:
        // uri prefix counts as SENT without mailing, and throttling 3600 leaves the message
        // DELAYED.
        MessageTargetConfig disabled = target(type, "DISABLED", "mailto:a@" + domain + "?subject=a", "");
        MessageTargetConfig logOnly = target(type, "LOG_ONLY", "mailto:b@" + domain + "?subject=b", "");
        MessageTargetConfig paused = target(type, "PAUSED", "mailto:c@" + domain + "?subject=c", "");
        MessageTargetConfig disabledUri = target(type, "ENABLED", "DISABLED:mailto:d@" + domain + "?subject=d", "");
        MessageTargetConfig delayed = target(type, "ENABLED", "mailto:e@" + domain + "?subject=e", ",\"throttling\":\"3600\"");
        // DISABLED and PAUSED targets take no messages
        send("", "data");
        assertTrue(messages(disabled).isEmpty() && messages(paused).isEmpty());

        awaitState(logOnly, MessageState.DISABLED);
        awaitState(disabledUri, MessageState.SENT);
        // No target here mails, so nothing may reach the domain even though two messages were
        // handled.
        assertEquals(0, greenMail.getReceivedMessagesForDomain(domain).length);
        assertEquals(MessageState.DELAYED, messages(delayed).get(0).getState());
        // The messaging status report lists the delayed target under its id as name.
        assertTrue(get("/status/MessagingStatusReporter").body().contains("\"name\":\"" + delayed.getId() + "\""));

        // POST to the target's id updates it in place; the changed properties and the modComment
        // are read back through both GET forms.
        assertEquals(204, post("/message-target/" + paused.getId(), "application/json", "{\"state\":\"DISABLED\",\"messageType\":\"" + type
                + "\",\"targetSystem\":\"C\",\"uri\":\"mailto:c@" + domain + "\",\"retryDelayMs\":0,\"properties\":{\"Subject\":\"s\"},\"modComment\":\"Why\"}").statusCode());
        assertTrue(get("/message-target/" + paused.getId()).body().contains("\"properties\":{\"Subject\":\"s\"}"));
        assertTrue(get("/message-target").body().contains("\"modComment\":\"Why\""));
        // A removed target answers 404, and removing it a second time is also 404.
        assertEquals(204, post("/message-target/" + disabled.getId() + "/remove", "application/json", "").statusCode());
        assertEquals(404, get("/message-target/" + disabled.getId()).statusCode());
        assertEquals(404, post("/message-target/" + disabled.getId() + "/remove", "application/json", "").statusCode());
    }
}
