/*
 * A Spring component that sends a message's text as one record to a Kinesis stream for kinesis
 * URIs, whose host names the region. publishMessageToKinesis reads the body and builds credentials
 * and timeouts through AwsUtils. publishToKinesis then opens a client from buildKinesisClient,
 * puts the record and closes the client. Whatever the outcome, the attempt is logged with the
 * parameters AwsUtils recorded for the message, and that record is then removed from the context.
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

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.KinesisClientBuilder;

@Component
public class KinesisSender implements Sender {

    private static final Logger LOG = LoggerFactory.getLogger(KinesisSender.class);

    private static final String PROTOCOL_KINESIS = "kinesis";

    private static final String PROPERTY_KINESIS_STREAM_NAME = "KinesisStreamName";
    private static final String PROPERTY_KINESIS_PARTITION_KEY = "KinesisPartitionKey";

    private final MessageLogService messageLogService;

    @Autowired
    public KinesisSender(MessageLogService logHandler) {
        this.messageLogService = logHandler;
    }

    @Override
    public SendResult send(Message message, URI uri) {
        return publishMessageToKinesis(message, uri);
    }

    @Override
    public Set<String> getSupportedProtocols() {
        return Set.of(PROTOCOL_KINESIS);
    }

    /**
     * Returns success only when putRecord returned; an IOException from any step is logged and
     * turned into an error result.
     */
    private SendResult publishMessageToKinesis(Message message, URI uri) {
        LocalDateTime start = LocalDateTime.now();
        String statusCode = AwsUtils.STATUS_FAILED;
        // Stays null if reading the data stream fails, so the log entry then has no body.
        String body = null;
        SendResult result;
        // The whole stream is decoded as UTF-8 into one String before any AWS call; the same text
        // is both sent and logged.
        try (Reader reader = new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8)) {
            body = IOUtils.toString(reader);
            AwsCredentialsProvider credentialsProvider = AwsUtils.createCredentialsProvider(message, Region.of(AwsUtils.parseHost(uri)));
            ClientOverrideConfiguration config = AwsUtils.buildClientConfiguration(message);
            publishToKinesis(message, body, uri, config, credentialsProvider);
            statusCode = AwsUtils.STATUS_OK;
            result = SendResult.success();
        } catch (IOException e) {
            LOG.warn("Kinesis publish failed", e);
            result = SendResult.error("Kinesis publish failed: %s", e.getMessage());
        } finally {
            messageLogService.logMessage(start, message.getMessageType(), PROTOCOL_KINESIS, uri.toString(),
                messageLogService.getApplicationName(),
                message.getTargetSystem(), MessageLog.Direction.OUTBOUND, body,
                AwsUtils.removeRequestParameterValueMap(message), null, null, statusCode, null, SendUtils.mapMetadata(message.getMetadata()));
        }
        return result;
    }

    /**
     * A new client is built for each send and closed by try-with-resources. A missing
     * KinesisStreamName or KinesisPartitionKey throws IllegalArgumentException, which the catch
     * wraps, like SDK errors, into CommunicationException.
     */
    private static void publishToKinesis(Message message, String text, URI uri, ClientOverrideConfiguration config, AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        try (KinesisClient kinesisClient = buildKinesisClient(uri, config, credentialsProvider)) {
            String kinesisStreamName = AwsUtils.getStringParameter(message, PROPERTY_KINESIS_STREAM_NAME);
            String partition = AwsUtils.getStringParameter(message, PROPERTY_KINESIS_PARTITION_KEY);
            kinesisClient.putRecord(b -> b.streamName(kinesisStreamName)
                .partitionKey(partition)
                .data(SdkBytes.fromUtf8String(text)));
        } catch (Exception e) {
            throw new CommunicationException(e, "Failed publishing message (%s) to Kinesis", text);
        }
    }

    /**
     * When AWS_ENDPOINT is set, the client targets that endpoint and no region is taken from the
     * URI; otherwise the region comes from the URI host, which must be present.
     */
    private static KinesisClient buildKinesisClient(URI uri, ClientOverrideConfiguration config, AwsCredentialsProvider credentialsProvider) throws CommunicationException {
        KinesisClientBuilder builder = KinesisClient.builder()
            .overrideConfiguration(config)
            .credentialsProvider(credentialsProvider);
        URI override = AwsUtils.getEndpointOverride().orElse(null);
        if (override != null) {
            builder.endpointOverride(override);
        } else {
            builder.region(Region.of(AwsUtils.parseHost(uri)));
        }
        return builder.build();
    }
}
