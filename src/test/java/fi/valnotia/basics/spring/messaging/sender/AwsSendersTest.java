/*
 * Sends proxied messages to S3, SQS, SNS and Kinesis targets and to combined upload-and-announce
 * targets, then checks the requests that AwsStandIn recorded per service. The server is started
 * once for the class and closed after all tests. target() registers targets with retryLimit 0 and
 * a 60-second retry delay, so a first failure ends as FAILED within the test. sendAndAwait() posts
 * with Order=7, waits until no message of this type is PENDING or SENDING, and returns the final
 * state of each target system, which the tests compare before reading aws.received(service) and
 * aws.objects().
 */
package fi.valnotia.basics.spring.messaging.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.messaging.MessageRepository;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;

import aws.AwsStandIn;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The senders reach the AWS stand-in through AWS_ENDPOINT, which Surefire sets to port 14566.
 */
class AwsSendersTest extends ServiceTest {

    private static AwsStandIn aws;

    @Autowired
    private MessageRepository messageRepository;

    private final String type = "Type" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsStandIn(14566);
    }

    @AfterAll
    static void stop() {
        aws.close();
    }

    private void target(String system, String uri, String properties) throws Exception {
        // properties is the inside of the JSON properties object, and an empty string means no
        // properties.
        assertEquals(201, post("/message-target", "application/json", "{\"state\":\"ENABLED\",\"messageType\":\"" + type + "\",\"targetSystem\":\""
                + system + "\",\"uri\":\"" + uri + "\",\"retryDelayMs\":60000,\"retryLimit\":0,\"properties\":{" + properties + "}}").statusCode());
    }

    private Map<String, MessageState> sendAndAwait(String body) throws Exception {
        assertEquals(204, post("/proxy?messageType=" + type + "&Order=7", "text/plain", body).statusCode());
        await(() -> messages().stream().noneMatch(m -> m.getState() == MessageState.PENDING || m.getState() == MessageState.SENDING));
        // toMap throws on duplicate keys, so each test gives every target of its type a different
        // targetSystem.
        return messages().stream().collect(java.util.stream.Collectors.toMap(Message::getTargetSystem, Message::getState));
    }

    private List<Message> messages() {
        return messageRepository.findAll().stream().filter(m -> m.getMessageType().equals(type)).toList();
    }

    /**
     * Returns the most recent request recorded for the service; it throws if there is none.
     */
    private Map<String, Object> last(String service) {
        List<Map<String, Object>> received = aws.received(service);
        return received.get(received.size() - 1);
    }

    @Test
    void messagesArriveAtEachService() throws Exception {
        // @Order@ is filled from the Order=7 metadata, so the object is stored under
        // bucket/dir/<type>-7.txt.
        String key = "dir/" + type + "-@Order@.txt";
        // The S3Metadata-Order property becomes object metadata, recorded under the lowercased key
        // order with value 7.
        target("S3", "s3://eu-north-1/bucket/" + key, "\"S3Metadata-Order\":\"@Order@\"");
        target("SQS", "sqs://arn:aws:sqs:eu-north-1:000000000000:" + type, "\"DelayS\":\"0\"");
        target("SNS", "sns://arn:aws:sns:eu-north-1:000000000000:" + type, "");
        target("Kinesis", "kinesis://eu-north-1", "\"KinesisStreamName\":\"" + type + "\",\"KinesisPartitionKey\":\"@Order@\"");

        assertEquals(Map.of("S3", MessageState.SENT, "SQS", MessageState.SENT, "SNS", MessageState.SENT, "Kinesis", MessageState.SENT), sendAndAwait("hello"));
        String object = "bucket/" + key.replace("@Order@", "7");
        assertEquals("hello", new String(aws.objects().get(object), StandardCharsets.UTF_8));
        assertTrue(aws.received("s3").stream().anyMatch(r -> r.get("Key").equals(object) && r.get("Metadata").equals(Map.of("order", "7"))));
        assertTrue(aws.received("sqs").stream().anyMatch(r -> r.get("QueueUrl").toString().endsWith("/" + type) && r.get("MessageBody").equals("hello")));
        assertTrue(aws.received("sns").stream().anyMatch(r -> r.get("TopicArn").toString().endsWith(":" + type) && r.get("Message").equals("hello")));
        assertTrue(aws.received("kinesis").stream().anyMatch(r -> r.get("StreamName").equals(type) && r.get("PartitionKey").equals("7") && r.get("Data").equals("hello")));
        assertEquals("OK", persistedLog("sqs://arn:aws:sqs:eu-north-1:000000000000:" + type).getStatusCode());
    }

    @Test
    void uploadsAreAnnouncedThroughSnsAndFifoSqsWithAssumedRole() throws Exception {
        String role = "arn:aws:iam::000000000000:role/" + type;
        // StsRoleArn makes the upload assume this role through STS with session name
        // DefaultSessionName. The SNS announcement carries a presigned URL whose credential begins
        // ASIA, the prefix of temporary AWS credentials, and fetching that URL returns the
        // uploaded content.
        target("S3SNS", "s3+sns://eu-north-1/bucket/" + type + "-sns.txt", "\"TopicArn\":\"arn:aws:sns:eu-north-1:000000000000:topic\",\"StsRoleArn\":\"" + role + "\"");
        target("S3SQS", "s3+sqs://eu-north-1/bucket/" + type + "-sqs.txt", "\"QueueArn\":\"arn:aws:sqs:eu-north-1:000000000000:" + type + ".fifo\"");
        assertEquals(Map.of("S3SNS", MessageState.SENT, "S3SQS", MessageState.SENT), sendAndAwait("uploaded"));

        Map<String, Object> assumed = aws.received("sts").stream().filter(r -> r.get("RoleArn").equals(role)).findFirst().orElseThrow();
        assertEquals("DefaultSessionName", assumed.get("RoleSessionName"));
        String url = aws.received("sns").stream().map(r -> r.get("Message").toString()).filter(m -> m.contains(type + "-sns.txt")).findFirst().orElseThrow();
        assertTrue(url.contains("X-Amz-Credential=ASIA"), url);
        assertEquals("uploaded", CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body());

        Map<String, Object> fifo = aws.received("sqs").stream().filter(r -> r.get("QueueUrl").toString().endsWith(type + ".fifo")).findFirst().orElseThrow();
        // For a .fifo queue the announcement gets the message group id default, since this message
        // has no group id of its own.
        assertEquals("default", fifo.get("MessageGroupId"));
        assertTrue(fifo.get("MessageBody").toString().contains(type + "-sqs.txt"));
    }

    /** Connections from this JVM to the stand-in that are open now. */
    private static long openConnections() throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("/proc/net/tcp")));
        lines.addAll(Files.readAllLines(Path.of("/proc/net/tcp6")));
        // /proc/net/tcp lines start with spaces, hence the trim. Field 2 is the remote address as
        // hex ip:port, with 38E6 being 14566 in hex, and state 01 means established. The header
        // rows have rem_address in that field, so the filter drops them.
        return lines.stream().map(l -> l.trim().split("\\s+")).filter(f -> f[2].endsWith(":38E6") && f[3].equals("01")).count();
    }

    @Test
    void sendsWithAssumedRoleShareTheirStsClient() throws Exception {
        target("Kinesis", "kinesis://eu-north-1", "\"KinesisStreamName\":\"" + type + "\",\"KinesisPartitionKey\":\"k\",\"StsRoleArn\":\"arn:aws:iam::000000000000:role/"
                + type + "\"");
        long before = openConnections();
        for (int i = 0; i < 3; i++) {
            assertEquals(204, post("/proxy?messageType=" + type, "text/plain", "data").statusCode());
        }
        await(() -> messages().size() == 3 && messages().stream().allMatch(m -> m.getState() == MessageState.SENT));
        // Three sends assuming the same role may add at most one established connection to port
        // 14566.
        assertTrue(openConnections() - before <= 1);
    }

    @Test
    void largeSqsPayloadGoesThroughS3Bucket() throws Exception {
        target("SQS", "sqs://arn:aws:sqs:eu-north-1:000000000000:" + type, "\"S3Bucket\":\"large\"");
        // 300000 characters exceed the SQS message size limit, so the body goes to the bucket
        // named large and SQS receives a JSON pointer carrying s3BucketName and s3Key.
        String body = "x".repeat(300_000);
        assertEquals(Map.of("SQS", MessageState.SENT), sendAndAwait(body));
        Map<String, Object> pointer = last("sqs");
        assertTrue(pointer.get("MessageBody").toString().contains("\"s3BucketName\":\"large\""));
        // Pulls the s3Key out of the pointer and prefixes the bucket, giving the large/<key> form
        // under which aws.objects() stores it.
        String objectKey = pointer.get("MessageBody").toString().replaceAll(".*\"s3Key\":\"([^\"]+)\".*", "large/$1");
        assertEquals(body, new String(aws.objects().get(objectKey), StandardCharsets.UTF_8));
    }

    @Test
    void invalidTargetsFail() throws Exception {
        // Each target fails in its own way: a malformed ARN, an SNS ARN under the sqs scheme,
        // Kinesis without a partition key, and s3+sns without a TopicArn.
        target("Malformed", "sqs://not-an-arn", "");
        target("Foreign", "sqs://arn:aws:sns:eu-north-1:000000000000:topic", "");
        target("NoPartitionKey", "kinesis://eu-north-1", "\"KinesisStreamName\":\"" + type + "\"");
        target("NoTopic", "s3+sns://eu-north-1/bucket/" + type + ".txt", "");
        int received = aws.received("kinesis").size() + aws.received("sqs").size();
        assertEquals(Map.of("Malformed", MessageState.FAILED, "Foreign", MessageState.FAILED, "NoPartitionKey", MessageState.FAILED,
                "NoTopic", MessageState.FAILED), sendAndAwait("data"));
        // Unchanged Kinesis and SQS request counts show the failing sends never reached those
        // services.
        assertEquals(received, aws.received("kinesis").size() + aws.received("sqs").size());
        assertEquals("FAILED", persistedLog("kinesis://eu-north-1").getStatusCode());
    }
}
