/*
 * Uploads a message body to S3, chosen by URI scheme: a plain upload, or an upload followed by
 * sending a presigned GET URL of the stored object to an SNS topic or an SQS queue. send
 * dispatches on the lowercased scheme to one of three private flows. Each flow builds credentials
 * and client configuration from the message, measures the input length and calls upload, then logs
 * the outbound attempt in a finally block with status OK or FAILED. upload opens a short-lived
 * S3Client, takes bucket and key from the URI path, applies encryption, ACL, KMS and metadata
 * options read from message parameters, and can presign a GET URL. The SNS and SQS flows pass that
 * URL to SnsSender.publishToSns and SqsSender.sendToSqs.
 */
package fi.valnotia.basics.spring.messaging.sender.aws;

import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.sender.Sender;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.utils.CommunicationException;
import fi.valnotia.utils.TagUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

@Component
public class S3Sender implements Sender {
    private static final Logger LOG = LoggerFactory.getLogger(S3Sender.class);
    /**
     * The scheme is lowercased before it is matched against these, so "S3+SNS" selects the same
     * flow as "s3+sns".
     */
    private static final String PROTOCOL_S3 = "s3";
    private static final String PROTOCOL_S3_SNS = "s3+sns";
    private static final String PROTOCOL_S3_SQS = "s3+sqs";
    /**
     * 3600000 ms is one hour; a presigned URL is valid this long when the message has no
     * TimeToLiveMs parameter.
     */
    private static final int DEFAULT_TTL_MS = 3600000;

    /**
     * Names of the per-message parameters read through the AwsUtils getters; ForcePathStyle is
     * read by both the client and the presigner builders.
     */
    private static final String PROPERTY_ENCRYPTION = "Encryption";
    private static final String PROPERTY_KMS_KEY_ARN = "KmsKeyArn";
    private static final String PROPERTY_QUEUE_ARN = "QueueArn";
    private static final String PROPERTY_S3_ACL = "S3Acl";
    private static final String PROPERTY_SNS_TOPIC_ARN = "TopicArn";
    private static final String PROPERTY_TIME_TO_LIVE_MS = "TimeToLiveMs";
    private static final String PROPERTY_FORCE_PATH_STYLE = "ForcePathStyle";

    /**
     * Returned as is by getSupportedProtocols, so the set of schemes advertised matches the cases
     * handled in send.
     */
    private static final Set<String> PROTOCOLS = Set.of(PROTOCOL_S3, PROTOCOL_S3_SNS, PROTOCOL_S3_SQS);

    private final MessageLogService messageLogService;

    @Autowired
    public S3Sender(MessageLogService messageLogService) {
        this.messageLogService = messageLogService;
    }

    @Override
    public SendResult send(Message message, URI uri) {
        SendResult result;
        switch(uri.getScheme().toLowerCase()) {
            case PROTOCOL_S3: {
                result = uploadToS3(message, uri);
                break;
            }

            case PROTOCOL_S3_SNS: {
                result = uploadToS3AndPublishUrlToSns(message, uri);
                break;
            }

            case PROTOCOL_S3_SQS: {
                result = uploadToS3AndSendUrlToSqs(message, uri);
                break;
            }

            // An unknown scheme throws instead of returning an error result, and nothing is logged
            // because no flow has started.
            default: {
                throw new IllegalArgumentException("Unsupported protocol: " + uri.getScheme());
            }
        }

        return result;
    }

    @Override
    public Set<String> getSupportedProtocols() {
        return PROTOCOLS;
    }

    /**
     * A plain upload with no presigned URL; the URL returned by upload is ignored because false is
     * passed.
     */
    private SendResult uploadToS3(Message message, URI uri) {
        LocalDateTime start = LocalDateTime.now();
        // These defaults are what the finally block logs if a step fails early, for example a
        // failing credentials lookup logs FAILED with length -1.
        String statusCode = "FAILED";
        long requestLength = -1;
        try {
            // The region for the credentials comes from the URI host via AwsUtils.parseHost;
            // buildS3Client uses the same host for the client region.
            AwsCredentialsProvider credentialsProvider = AwsUtils.createCredentialsProvider(message, Region.of(AwsUtils.parseHost(uri)));
            ClientOverrideConfiguration config = AwsUtils.buildClientConfiguration(message);
            requestLength = AwsUtils.getInputLength(message);
            upload(message, requestLength, uri, config, credentialsProvider, false);
            statusCode = "OK";
            return SendResult.success();
        }
        catch(IOException e) {
            LOG.warn("S3 upload failed", e);
            return SendResult.error("S3 upload failed: %s", e.getMessage());
        }
        finally {
            // Runs on success and on failure; the long length is narrowed to int for the log, and
            // the headers combine request parameters with S3 metadata.
            messageLogService.logZippedMessage(start,
                                               message.getMessageType(),
                                               PROTOCOL_S3,
                                               uri.toString(),
                                               messageLogService.getApplicationName(),
                                               message.getTargetSystem(),
                                               MessageLog.Direction.OUTBOUND,
                                               (int) requestLength,
                                               message.getCompressedData(),
                                               generateRequestHeaders(message),
                                               0,
                                               null,
                                               null,
                                               statusCode,
                                               null,
                                               SendUtils.mapMetadata(message.getMetadata()));
        }
    }

    /**
     * Builds a client for this one call and closes it through try-with-resources after the upload
     * and any presigning, so the presigned URL is made while the client is still open.
     */
    private static URL upload(Message message,
                              long contentLength,
                              URI uri,
                              ClientOverrideConfiguration config,
                              AwsCredentialsProvider credentialsProvider,
                              boolean generatePreSignedUrl) throws CommunicationException {
        Boolean forcePathStyleProperty = AwsUtils.getBooleanParameter(message, PROPERTY_FORCE_PATH_STYLE);
        try(S3Client s3Client = buildS3Client(uri, config, credentialsProvider, forcePathStyleProperty)) {
            // With limit 3 the key keeps its inner slashes: "/my-bucket/dir/file.xml" gives ["",
            // "my-bucket", "dir/file.xml"], while "/my-bucket" gives only two parts and is
            // rejected.
            String[] pathParts = uri.getPath().split("/", 3);
            if(pathParts.length < 3) {
                throw new IllegalArgumentException(String.format("Failed parsing S3 bucket name and filename from URI path: %s", uri.getPath()));
            }
            String bucketName = pathParts[1];
            String fileName = pathParts[2];

            // Timestamp tags in the key are replaced before the request is built, so the stored
            // key and the presigned key are the same string.
            fileName = TagUtils.replaceTags(fileName, TagUtils.TIMESTAMP);

            PutObjectRequest.Builder builder = PutObjectRequest.builder()
                                                               .bucket(bucketName)
                                                               .key(fileName)
                                                               .contentLength(contentLength);

            // Encryption only switches on SSE-S3 (AES256); a KmsKeyArn below is added
            // independently, so both may be set on one request.
            if(AwsUtils.getBooleanParameter(message, PROPERTY_ENCRYPTION)) {
                builder.serverSideEncryption(ServerSideEncryption.AES256);
            }

            // The ACL text must equal an ObjectCannedACL constant name such as PUBLIC_READ,
            // otherwise valueOf throws IllegalArgumentException; with no parameter no ACL is set.
            Optional.ofNullable(AwsUtils.getStringParameter(message, PROPERTY_S3_ACL, null)).map(ObjectCannedACL::valueOf)
                                                                                            .ifPresent(builder::acl);

            String kmsKeyArn = AwsUtils.getStringParameter(message, PROPERTY_KMS_KEY_ARN, null);
            if(kmsKeyArn != null) {
                builder.ssekmsKeyId(kmsKeyArn);
            }

            // Metadata is attached only when at least one S3Metadata- property exists.
            Map<String, String> metadata = getS3Metadata(message);
            if(!metadata.isEmpty()) {
                builder.metadata(metadata);
            }

            PutObjectRequest request = builder.build();
            // The stream is sent with the length measured before the call, so that length has to
            // match the number of bytes the data stream yields.
            s3Client.putObject(request, RequestBody.fromInputStream(message.getDataStream(), contentLength));

            if(generatePreSignedUrl) {
                // The presign region is built from the raw URI host.
                return generatePreSignedUrl(s3Client, fileName, bucketName, message, credentialsProvider, Region.of(uri.getHost()));
            }
            return null;
        }
        catch(CommunicationException e) {
            throw e;
        }
        catch(IOException e) {
            throw new CommunicationException(e, "Failed reading message to input stream");
        }
        catch(SdkClientException e) {
            throw new CommunicationException(e, "Failed uploading to AWS S3");
        }
    }

    /**
     * Uses its own S3Presigner with the upload's credentials and the same endpoint override, so
     * the URL points where the object was written; the presigner is closed after signing.
     */
    private static URL generatePreSignedUrl(S3Client s3Client,
                                            String key,
                                            String bucketName,
                                            Message message,
                                            AwsCredentialsProvider credentialsProvider,
                                            Region region) {
        Boolean forcePathStyleProperty = AwsUtils.getBooleanParameter(message, PROPERTY_FORCE_PATH_STYLE);

        S3Presigner.Builder builder = S3Presigner.builder()
                                                 .credentialsProvider(credentialsProvider)
                                                 .endpointOverride(AwsUtils.getEndpointOverride().orElse(null))
                                                 .serviceConfiguration(S3Configuration.builder()
                                                                                      .pathStyleAccessEnabled(forcePathStyleProperty)
                                                                                      .build())
                                                 .region(region);

        try(S3Presigner presigner = builder.build()) {
            // The TTL is in milliseconds: TimeToLiveMs 900000 gives a URL valid for 15 minutes.
            int ttl = AwsUtils.getIntegerParameter(message, PROPERTY_TIME_TO_LIVE_MS, DEFAULT_TTL_MS);
            GetObjectRequest objectRequest = GetObjectRequest.builder()
                                                             .bucket(bucketName)
                                                             .key(key)
                                                             .build();
            GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                                                                            .signatureDuration(Duration.ofMillis(ttl))
                                                                            .getObjectRequest(objectRequest)
                                                                            .build();
            PresignedGetObjectRequest presignedRequest = presigner.presignGetObject(presignRequest);
            return presignedRequest.url();
        }
    }

    /**
     * The upload completes before the publish, so a failed publish leaves the object in S3 and the
     * log shows FAILED.
     */
    private SendResult uploadToS3AndPublishUrlToSns(Message message, URI uri) {
        LocalDateTime start = LocalDateTime.now();
        String statusCode = "FAILED";
        long requestLength = -1;
        try {
            AwsCredentialsProvider credentialsProvider = AwsUtils.createCredentialsProvider(message, Region.of(AwsUtils.parseHost(uri)));
            ClientOverrideConfiguration config = AwsUtils.buildClientConfiguration(message);

            requestLength = AwsUtils.getInputLength(message);
            URL preSignedUrl = upload(message, requestLength, uri, config, credentialsProvider, true);
            if(preSignedUrl == null) {
                // Not an IOException, so it escapes the catch below and reaches the caller after
                // logging.
                throw new IllegalStateException("Did not get presigned S3 uri from upload");
            }

            // The topic comes only from the TopicArn parameter, not from the URI, and is checked
            // as an sns ARN.
            Arn snsTopicArn = AwsUtils.getArnParameter(message, PROPERTY_SNS_TOPIC_ARN, "sns");
            SnsSender.publishToSns(message, preSignedUrl.toString(), snsTopicArn, config, credentialsProvider);
            statusCode = "OK";
            return SendResult.success();
        }
        catch(IOException e) {
            LOG.warn("S3 upload + SNS publish failed", e);
            return SendResult.error("S3 upload + SNS publish failed: %s", e.getMessage());
        }
        finally {
            messageLogService.logZippedMessage(start,
                                               message.getMessageType(),
                                               PROTOCOL_S3_SNS,
                                               uri.toString(),
                                               messageLogService.getApplicationName(),
                                               message.getTargetSystem(),
                                               MessageLog.Direction.OUTBOUND,
                                               (int) requestLength,
                                               message.getCompressedData(),
                                               generateRequestHeaders(message),
                                               0,
                                               null,
                                               null,
                                               statusCode,
                                               null,
                                               SendUtils.mapMetadata(message.getMetadata()));
        }
    }

    private SendResult uploadToS3AndSendUrlToSqs(Message message, URI uri) {
        LocalDateTime start = LocalDateTime.now();
        String statusCode = "FAILED";
        long requestLength = -1;
        try {
            AwsCredentialsProvider credentialsProvider = AwsUtils.createCredentialsProvider(message, Region.of(AwsUtils.parseHost(uri)));
            ClientOverrideConfiguration config = AwsUtils.buildClientConfiguration(message);

            requestLength = AwsUtils.getInputLength(message);
            URL preSignedUrl = upload(message, requestLength, uri, config, credentialsProvider, true);
            if(preSignedUrl == null) {
                throw new IllegalStateException("Did not get presigned S3 uri from upload");
            }

            // QueueArn has no default here; the SQS call gets the credentials but not the client
            // override configuration.
            Arn queue = AwsUtils.parseArn(AwsUtils.getStringParameter(message, PROPERTY_QUEUE_ARN), "sqs");
            SqsSender.sendToSqs(message, preSignedUrl.toString(), queue, credentialsProvider);
            statusCode = "OK";
            return SendResult.success();
        }
        catch(IOException e) {
            LOG.warn("S3 upload + SQS send failed", e);
            return SendResult.error("S3 upload + SQS send failed: %s", e.getMessage());
        }
        finally {
            messageLogService.logZippedMessage(start,
                                               message.getMessageType(),
                                               PROTOCOL_S3_SQS,
                                               uri.toString(),
                                               messageLogService.getApplicationName(),
                                               message.getTargetSystem(),
                                               MessageLog.Direction.OUTBOUND,
                                               (int) requestLength,
                                               message.getCompressedData(),
                                               generateRequestHeaders(message),
                                               0,
                                               null,
                                               null,
                                               statusCode,
                                               null,
                                               SendUtils.mapMetadata(message.getMetadata()));
        }
    }

    /**
     * Request parameters go in first and S3 metadata second, so on a duplicate key the metadata
     * value wins; LinkedHashMap keeps that insertion order for the log.
     */
    private Map<String, String> generateRequestHeaders(Message message) {
        Map<String, String> result = new LinkedHashMap<>();
        result.putAll(AwsUtils.removeRequestParameterValueMap(message));
        result.putAll(getS3Metadata(message));
        return result;
    }

    /**
     * Reads the target configuration properties whose names start with S3Metadata- and replaces
     * tags in them using values from the message.
     */
    private static Map<String, String> getS3Metadata(Message message) {
        return SendUtils.replaceTags(message.getMessageTargetConfig()
                                            .getPrefixedProperties("S3Metadata-"),
                                     message);
    }

    /**
     * With an endpoint override, path style is forced on whatever ForcePathStyle says, and no
     * region is set; otherwise the region comes from the URI host.
     */
    private static S3Client buildS3Client(URI uri,
                                          ClientOverrideConfiguration config,
                                          AwsCredentialsProvider credentialsProvider,
                                          boolean usePathStyleAccess) throws CommunicationException {
        S3ClientBuilder builder = S3Client.builder()
                                          .credentialsProvider(credentialsProvider)
                                          .overrideConfiguration(config)
                                          .forcePathStyle(usePathStyleAccess);

        URI override = AwsUtils.getEndpointOverride().orElse(null);
        if(override != null) {
            builder.endpointOverride(override);
            builder.forcePathStyle(true);
        } else {
            builder.region(Region.of(AwsUtils.parseHost(uri)));
        }

        return builder.build();
    }
}
