/*
 * Delivers a message's data stream as text to an Amazon SQS queue named by an ARN in the target
 * URI, and logs attempts in the message log. send hands off to sendMessageToSqs, which resolves
 * the ARN and credentials, reads the whole stream as UTF-8 and calls the static sendToSqs.
 * sendToSqs opens its own client, looks up the queue URL and chooses FIFO or standard sending from
 * the queue name. Optional message parameters set a delay, a message group and an S3 bucket for
 * large payloads.
 */
package fi.valnotia.basics.spring.messaging.sender.aws;

import com.amazon.sqs.javamessaging.AmazonSQSExtendedClient;
import com.amazon.sqs.javamessaging.ExtendedClientConfiguration;

import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.sender.Sender;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.utils.CommunicationException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

@Component
public class SqsSender implements Sender {

    private static final Logger LOG = LoggerFactory.getLogger(SqsSender.class);

    /**
     * URI scheme this sender handles; it is also written to the log as the protocol and passed to
     * the ARN parser.
     */
    private static final String PROTOCOL_SQS = "sqs";

    /**
     * Names of message parameters read through AwsUtils; their values go to the per-message delay,
     * the FIFO group and the payload bucket.
     */
    private static final String PROPERTY_DELAY_SECONDS = "DelayS";

    private static final String PROPERTY_GROUP_ID = "GroupId";

    private static final String PROPERTY_S3_BUCKET = "S3Bucket";

    private final MessageLogService messageLogService;

    @Autowired
    public SqsSender(MessageLogService messageLogService) {
        this.messageLogService = messageLogService;
    }

    @Override
    public SendResult send(Message message, URI uri) {
        return sendMessageToSqs(message, uri);
    }

    @Override
    public Set<String> getSupportedProtocols() {
        return Set.of(PROTOCOL_SQS);
    }


    private SendResult sendMessageToSqs(Message message, URI uri) {

        LocalDateTime start = LocalDateTime.now();

        // Stays FAILED unless the send completes, so the finally block logs FAILED for a read
        // error or for any exception from sendToSqs.
        String statusCode = "FAILED";
        Arn queue = AwsUtils.parseArn(uri.getSchemeSpecificPart().replaceFirst("^//", ""), PROTOCOL_SQS);
        // Optional.get throws if the ARN carries no region, and that happens before anything is
        // read or logged.
        AwsCredentialsProvider credentialsProvider = AwsUtils.createCredentialsProvider(message, Region.of(queue.region().get()));

        // Declared outside the try so the log entry can include the body; it is still null if
        // reading failed.
        String body = null;
        SendResult result;
        try (
                Reader reader = new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8);
                SqsClient sqsClient = createSqsClient(queue, message, credentialsProvider);
        ) {
            // Reads the entire stream into memory.
            body = IOUtils.toString(reader);

            sendToSqs(message, body, queue, credentialsProvider);
            statusCode = "OK";
            result = SendResult.success();

        } catch (IOException e) {
            LOG.warn("SQS send failed", e);
            // A read failure becomes an error result instead of an exception; the finally block
            // still runs and logs the attempt.
            return SendResult.error("SQS send failed: %s", e.getMessage());
        } finally {
            // Runs on success and failure alike; the metadata goes through SendUtils.mapMetadata,
            // which drops entries with null keys or values.
            messageLogService.logMessage(start, message.getMessageType(), PROTOCOL_SQS, uri.toString(),
                    messageLogService.getApplicationName(), message.getTargetSystem(), MessageLog.Direction.OUTBOUND,
                    body, AwsUtils.removeRequestParameterValueMap(message), null, null, statusCode, null,
                    SendUtils.mapMetadata(message.getMetadata()));
        }
        return result;
    }

    public static void sendToSqs(Message message, String text, Arn queue, AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        // FIFO queues are recognised only by the .fifo suffix of the ARN resource, e.g.
        // orders.fifo.
        boolean fifo = queue.resourceAsString().endsWith(".fifo");

        // Standard queues default to a five-second delay when DelayS is absent; for FIFO the value
        // is unused, since that branch sends no delay.
        Integer delaySeconds = AwsUtils.getIntegerParameter(message, PROPERTY_DELAY_SECONDS, fifo ? null : 5);
        try (
                SqsClient sqsClient = createSqsClient(queue, message, credentialsProvider)
        ) {
            // FIFO messages need a group id, so default is used when GroupId is absent; standard
            // queues send none.
            String groupId = AwsUtils.getStringParameter(message, PROPERTY_GROUP_ID, fifo ? "default" : null);
            // The queue URL is looked up by the queue name taken from the ARN resource rather than
            // built from the ARN.
            String queueUrl = sqsClient.getQueueUrl(builder ->
                    builder.queueName(queue.resource().resource()).build()).queueUrl();

            if (fifo) {
                // The deduplication id joins the chain id and the message id, e.g. chain c1 and id
                // 42 give c1-42, so SQS can drop a resend of the same message in the same chain as
                // a duplicate.
                sqsClient.sendMessage(
                        builder -> builder.queueUrl(queueUrl)
                                .messageGroupId(groupId)
                                .messageDeduplicationId("%s-%s".formatted(message.getMessageChainId(), message.getId()))
                                .messageBody(text).build());
            } else {
                sqsClient.sendMessage(
                        builder -> builder.queueUrl(queueUrl)
                                .delaySeconds(delaySeconds)
                                .messageBody(text).build());
            }
        } catch (Exception e) {
            // Any failure, including the queue URL lookup, is wrapped in a CommunicationException.
            throw new CommunicationException(e, "Failed sending message to SQS");
        }
    }

    /**
     * Builds the plain client and wraps it in the extended client only when the S3Bucket parameter
     * is set.
     */
    private static SqsClient createSqsClient(Arn queue, Message message, AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        Region region = Region.of(queue.region().get());
        String s3Bucket = AwsUtils.getStringParameter(message, PROPERTY_S3_BUCKET, null);

        SqsClient sqsClient = buildSqsClient(queue, credentialsProvider);

        if (s3Bucket != null) {
            // The S3 client reuses the queue's region and credentials and uses path-style
            // addressing, with the same endpoint override as SQS when one is configured.
            S3Client s3Client = S3Client.builder()
                    .endpointOverride(AwsUtils.getEndpointOverride().orElse(null))
                    .region(region)
                    .credentialsProvider(credentialsProvider)
                    .forcePathStyle(true)
                    .build();
            ExtendedClientConfiguration clientConfiguration = new ExtendedClientConfiguration();
            clientConfiguration.setPayloadSupportEnabled(s3Client, s3Bucket);
            // The extended client lets payloads too large for SQS be stored in the bucket and sent
            // as a reference.
            sqsClient = new AmazonSQSExtendedClient(sqsClient, clientConfiguration);
        }

        return sqsClient;
    }

    private static SqsClient buildSqsClient(Arn queue, AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        SqsClientBuilder builder = SqsClient.builder()
                .credentialsProvider(credentialsProvider);

        // With an endpoint override no region is set on the builder; otherwise the ARN region is
        // used, falling back to AWS_GLOBAL if absent.
        URI override = AwsUtils.getEndpointOverride().orElse(null);
        if (override != null) {
            builder.endpointOverride(override);
        } else {
            builder.region(queue.region().map(Region::of).orElse(Region.AWS_GLOBAL));
        }
        return builder.build();
    }

}
