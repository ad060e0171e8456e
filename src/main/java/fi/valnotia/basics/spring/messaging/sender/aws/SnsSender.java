/*
 * Publishes a message body as text to an SNS topic, and offers publishToSns, which S3Sender's
 * s3+sns flow also calls. send resolves the topic ARN from the URI or from the TopicArn parameter.
 * publishMessageToSns then reads the whole data stream as UTF-8, publishes it if it is not empty,
 * and logs the attempt in a finally block. Each publish builds and closes its own SnsClient, and
 * topics whose name ends in .fifo get a group id and a deduplication id.
 */
package fi.valnotia.basics.spring.messaging.sender.aws;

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
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.SnsClientBuilder;

@Component
public class SnsSender implements Sender {
    private static final Logger LOG = LoggerFactory.getLogger(SnsSender.class);
    private static final String PROTOCOL_SNS = "sns";
    private static final String PROPERTY_SNS_TOPIC_ARN = "TopicArn";
    private static final String PROPERTY_GROUP_ID = "GroupId";

    private final MessageLogService logHandler;

    @Autowired
    public SnsSender(MessageLogService messageLogService) {
        logHandler = messageLogService;
    }

    @Override
    public SendResult send(Message message, URI uri) {
        // The topic is resolved before the logged section, so a topic that fails to parse produces
        // no log entry.
        Arn topic = parseTopicArn(uri, message);
        return publishMessageToSns(message, topic);
    }

    @Override
    public Set<String> getSupportedProtocols() {
        return Set.of(PROTOCOL_SNS);
    }

    /**
     * An empty body is not published but still counts as OK and is logged as sent.
     */
    private SendResult publishMessageToSns(Message message, Arn topic) {
        LocalDateTime start = LocalDateTime.now();
        String statusCode = "FAILED";
        // Stays null in the log if the stream cannot be read.
        String body = null;
        try(Reader reader = new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8)) {
            AwsCredentialsProvider credentialsProvider = AwsUtils.createCredentialsProvider(message, AwsUtils.getRegion(topic));
            ClientOverrideConfiguration config = AwsUtils.buildClientConfiguration(message);

            body = IOUtils.toString(reader);
            if(body != null && !body.isEmpty()) {
                publishToSns(message, body, topic, config, credentialsProvider);
            }
            statusCode = "OK";
            return SendResult.success();
        }
        catch(IOException e) {
            LOG.warn("SNS publish failed", e);
            return SendResult.error("SNS publish failed: %s", e.getMessage());
        }
        finally {
            logHandler.logMessage(start,
                                  message.getMessageType(),
                                  PROTOCOL_SNS,
                                  topic.toString(),
                                  logHandler.getApplicationName(),
                                  message.getTargetSystem(),
                                  MessageLog.Direction.OUTBOUND,
                                  body,
                                  AwsUtils.removeRequestParameterValueMap(message),
                                  null,
                                  null,
                                  statusCode,
                                  null,
                                  SendUtils.mapMetadata(message.getMetadata()));
        }
    }

    private Arn parseTopicArn(URI uri, Message message) {
        String arn = uri.getSchemeSpecificPart().replaceFirst("^//", "");
        // A URI with a host does not carry the ARN itself; take it from the target configuration
        if(uri.getHost() != null) {
            arn = AwsUtils.getStringParameter(message, PROPERTY_SNS_TOPIC_ARN);
        }

        return AwsUtils.parseArn(arn, "sns");
    }

    public static void publishToSns(Message message,
                                    String text,
                                    Arn topic,
                                    ClientOverrideConfiguration config,
                                    AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        // FIFO is judged only by the .fifo suffix of the ARN resource part.
        boolean fifo = topic.resourceAsString().endsWith(".fifo");

        try(SnsClient snsClient = buildSnsClient(topic, config, credentialsProvider)) {
            // FIFO topics need a group id, so "default" is used when GroupId is missing; standard
            // topics send none unless one is set.
            String groupId = AwsUtils.getStringParameter(message, PROPERTY_GROUP_ID, fifo ? "default" : null);
            // Message chain id "c1" and message id 42 give the deduplication id "c1-42", so one
            // message in one chain always maps to the same id.
            String deduplicationId = fifo ? "%s-%s".formatted(message.getMessageChainId(), message.getId()) : null;
            snsClient.publish(b -> b.topicArn(topic.toString())
                                    .messageGroupId(groupId)
                                    .messageDeduplicationId(deduplicationId)
                                    .message(text)
            );
        }
        catch (Exception e) {
            throw new CommunicationException(e, "Failed publishing message (%s) to SNS", text);
        }
    }

    /**
     * An endpoint override replaces the topic's region entirely; without one, the region is taken
     * from the topic ARN.
     */
    private static SnsClient buildSnsClient(Arn topic,
                                            ClientOverrideConfiguration config,
                                            AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        SnsClientBuilder builder = SnsClient.builder()
                                            .overrideConfiguration(config)
                                            .credentialsProvider(credentialsProvider);

        URI override = AwsUtils.getEndpointOverride().orElse(null);
        if(override != null) {
            builder.endpointOverride(override);
        } else {
            builder.region(AwsUtils.getRegion(topic));
        }

        return builder.build();
    }
}
