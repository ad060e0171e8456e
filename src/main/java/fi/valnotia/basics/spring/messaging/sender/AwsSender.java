/*
 * Sends an outbound message to AWS, choosing the service from the target URI scheme: an S3 upload,
 * an SNS publish, an SQS send, a Kinesis record, or an S3 upload whose pre-signed URL is then
 * published to SNS or sent to SQS. send dispatches on the lowercased scheme to one per-protocol
 * method. That method builds credentials and client settings from the message's target config,
 * makes the AWS call through static helpers, and writes one outbound entry to the message log in a
 * finally block whether the call succeeded or not. Every send builds fresh AWS clients and a fresh
 * ClientConfiguration, so nothing is shared between sends except the log service. The URI host
 * names the AWS region, and for S3 the path holds the bucket and the object key.
 */
package fi.valnotia.basics.spring.messaging.sender;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.utils.CommunicationException;
import fi.valnotia.utils.TagUtils;
import fi.valnotia.utils.stream.FinishingInputStream;
import fi.valnotia.utils.timing.TimingUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-send state in fields; each send works only with locals plus the injected log
 * service.
 */
@Component
public class AwsSender implements Sender {
	private static final Logger LOG = LoggerFactory.getLogger(AwsSender.class);

	/**
	 * URI schemes handled here; send compares them against the lowercased scheme, so these values
	 * must stay lowercase.
	 */
	private static final String PROTOCOL_KINESIS = "kinesis";
	private static final String PROTOCOL_S3 = "s3";
	private static final String PROTOCOL_S3_SNS = "s3+sns";
	private static final String PROTOCOL_S3_SQS = "s3+sqs";
	private static final String PROTOCOL_SNS = "sns";
	private static final String PROTOCOL_SQS = "sqs";

	/**
	 * Pre-signed URL lifetime when TimeToLiveMs is absent: 60*60*1000 = 3,600,000 ms, one hour.
	 */
	private static final int DEFAULT_TTL_MS = 60*60*1000;

	/**
	 * Target config keys; StsRoleArn, TopicArn, Queue, GroupId and the two Kinesis keys are read
	 * through SendUtils.getTagReplacedTargetProperty, while the rest are read from the config as
	 * given.
	 */
	private static final String PROPERTY_DELAY_SECONDS = "DelayS";

	private static final String PROPERTY_ENCRYPTION = "Encryption";

	/**
	 * Read only for queues whose name ends in .fifo.
	 */
	private static final String PROPERTY_GROUP_ID = "GroupId";

	private static final String PROPERTY_KMS_KEY_ARN = "KmsKeyArn";

	/**
	 * Holds a queue name, which sendToSqs resolves to a queue URL on every send.
	 */
	private static final String PROPERTY_QUEUE = "Queue";

	private static final String PROPERTY_SNS_TOPIC_ARN = "TopicArn";

	private static final String PROPERTY_KINESIS_STREAM_NAME = "KinesisStreamName";

	private static final String PROPERTY_KINESIS_PARTITION_KEY = "KinesisPartitionKey";

	/**
	 * Its presence switches credentials from the base provider to an assumed-role session.
	 */
	private static final String PROPERTY_STS_ASSUME_ROLE_ARN = "StsRoleArn";

	private static final String PROPERTY_STS_ROLE_DURATION_SECONDS = "StsRoleDurationSeconds";

	private static final String PROPERTY_STS_SESSION_NAME = "StsSessionName";

	private static final String PROPERTY_TIME_TO_LIVE_MS = "TimeToLiveMs";

	/**
	 * AccessKey and SecretAccessKey must both be set for static credentials; otherwise the SDK
	 * default provider chain is used.
	 */
	private static final String PROPERTY_ACCESS_KEY = "AccessKey";

	private static final String PROPERTY_SECRET_ACCESS_KEY = "SecretAccessKey";

	/**
	 * Signer override put on S3 clients when credentials are static, which includes assumed-role
	 * session credentials.
	 */
	private static final String AWS_V4_SIGNER_TYPE = "AWSS3V4SignerType";

	/**
	 * Status written to the message log; each send starts as FAILED and becomes OK only after the
	 * AWS call returns.
	 */
	private static final String STATUS_FAILED = "FAILED";
	private static final String STATUS_OK = "OK";

	/**
	 * Returned by getSupportedProtocols; Set.of gives an unmodifiable set.
	 */
	private static final Set<String> PROTOCOLS = Set.of(PROTOCOL_S3, PROTOCOL_SNS, PROTOCOL_S3_SNS, PROTOCOL_SQS, PROTOCOL_S3_SQS, PROTOCOL_KINESIS);

	/**
	 * Receives one outbound log entry per send, written from each protocol method's finally block.
	 */
	private final MessageLogService messageLogService;

	@Autowired
	public AwsSender(MessageLogService messageLogService) {
		this.messageLogService = messageLogService;
	}

	/**
	 * The scheme match ignores case, so "S3+SQS" goes to uploadToS3AndSendUrlToSqs. An unknown
	 * scheme throws IllegalArgumentException instead of returning an error result.
	 */
	@Override
	public SendResult send(Message message, URI uri) {
		SendResult result;
		switch (uri.getScheme().toLowerCase()) {
			case PROTOCOL_S3:
				result = uploadToS3(message, uri);
				break;

			case PROTOCOL_SNS:
				result = publishMessageToSns(message, uri);
				break;

			case PROTOCOL_S3_SNS:
				result = uploadToS3AndPublishUrlToSns(message, uri);
				break;

			case PROTOCOL_SQS:
				result = sendMessageToSqs(message, uri);
				break;

			case PROTOCOL_S3_SQS:
				result = uploadToS3AndSendUrlToSqs(message, uri);
				break;

			case PROTOCOL_KINESIS:
				result = publishMessageToKinesis(message, uri);
				break;

			default:
				throw new IllegalArgumentException("Unsupported protocol: %s".formatted(uri.getScheme()));
		}

		return result;
	}

	/**
	 * Plain S3 upload with no pre-signed URL. requestLength stays -1 in the log if credentials or
	 * config fail before measuring, and the log stores the compressed data rather than a text
	 * body.
	 */
	private SendResult uploadToS3(Message message, URI uri) {
		LocalDateTime start = LocalDateTime.now();
		String statusCode = STATUS_FAILED;
		long requestLength = -1;
		try (TimingUtils.AutoCloser t = TimingUtils.begin("uploadToS3")) {
			AWSCredentialsProvider credentialsProvider = getCredentialsProvider(message, uri);
			ClientConfiguration config = buildClientConfiguration(message.getMessageTargetConfig());

			// Static credentials, whether from AccessKey/SecretAccessKey or from an STS session,
			// get the V4 S3 signer; the default provider chain leaves the signer to the SDK.
			if (credentialsProvider instanceof AWSStaticCredentialsProvider) {
				config.setSignerOverride(AWS_V4_SIGNER_TYPE);
			}

			// S3 needs the content length up front in ObjectMetadata, so it is measured by reading
			// a separate stream; upload then creates a fresh stream over the same bytes.
			requestLength = getInputLength(message);

			upload(message, requestLength, uri, config, credentialsProvider, false);
			statusCode = STATUS_OK;
			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("S3 upload failed", e);
			return SendResult.error("S3 upload failed: %s", e.getMessage());
		} finally {
			// Runs on success, on an error result and on any exception escaping the try, so a
			// failed attempt is still logged with status FAILED; the long length is narrowed to
			// int for the log.
			messageLogService.logZippedMessage(
					start,
					message.getMessageType(),
					PROTOCOL_S3,
					uri.toString(),
					messageLogService.getApplicationName(),
					message.getTargetSystem(),
					MessageLog.Direction.OUTBOUND,
					(int)requestLength,
					message.getCompressedData(),
					Collections.emptyMap(),
					0,
					null,
					null,
					statusCode,
					null,
					SendUtils.mapMetadata(message.getMetadata())
			);
		}
	}

	/**
	 * Reads the whole message as UTF-8 text and publishes it as the SNS message. An empty body
	 * skips the publish but still counts as success and is logged as OK.
	 */
	private SendResult publishMessageToSns(Message message, URI uri) {
		LocalDateTime start = LocalDateTime.now();
		String statusCode = STATUS_FAILED;
		String body = null;
		try (Reader reader = new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8)) {
			AWSCredentialsProvider credentialsProvider = getCredentialsProvider(message, uri);
			ClientConfiguration config = buildClientConfiguration(message.getMessageTargetConfig());

			// Assigned before publishing so the log in finally holds the text even when the
			// publish fails.
			body = IOUtils.toString(reader);
			if (body != null && !body.isEmpty()) {
				publishToSns(message, body, uri, config, credentialsProvider);
			}
			statusCode = STATUS_OK;
			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("SNS publish failed", e);
			return SendResult.error("SNS publish failed: %s", e.getMessage());
		} finally {
			messageLogService.logMessage(
					start,
					message.getMessageType(),
					PROTOCOL_SNS,
					uri.toString(),
					messageLogService.getApplicationName(),
					message.getTargetSystem(),
					MessageLog.Direction.OUTBOUND,
					body,
					Collections.emptyMap(),
					null,
					null,
					statusCode,
					null,
					SendUtils.mapMetadata(message.getMetadata())
			);
		}
	}

	/**
	 * Follows the same flow as the SNS sender, but an empty body is still sent as a record.
	 */
	private SendResult publishMessageToKinesis(Message message, URI uri) {
		LocalDateTime start = LocalDateTime.now();
		String statusCode = STATUS_FAILED;
		String body = null;
		try (Reader reader = new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8)) {
			// The body is read before credentials are built, so a credentials failure still logs
			// the text.
			body = IOUtils.toString(reader);

			AWSCredentialsProvider credentialsProvider = getCredentialsProvider(message, uri);
			ClientConfiguration config = buildClientConfiguration(message.getMessageTargetConfig());
			publishToKinesis(message, body, uri, config, credentialsProvider);
			statusCode = STATUS_OK;

			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("Kinesis publish failed", e);
			return SendResult.error("Kinesis publish failed: %s", e.getMessage());
		} finally {
			messageLogService.logMessage(
					start,
					message.getMessageType(),
					PROTOCOL_KINESIS,
					uri.toString(),
					messageLogService.getApplicationName(),
					message.getTargetSystem(),
					MessageLog.Direction.OUTBOUND,
					body,
					Collections.emptyMap(),
					null,
					null,
					statusCode,
					null,
					SendUtils.mapMetadata(message.getMetadata())
			);
		}
	}

	/**
	 * Sends the full UTF-8 text as the message body; sendToSqs takes the queue, FIFO group and
	 * delay from target properties.
	 */
	private SendResult sendMessageToSqs(Message message, URI uri) {
		LocalDateTime start = LocalDateTime.now();
		String statusCode = STATUS_FAILED;
		String body = null;
		try (Reader reader = new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8)) {
			body = IOUtils.toString(reader);

			AWSCredentialsProvider credentialsProvider = getCredentialsProvider(message, uri);
			ClientConfiguration config = buildClientConfiguration(message.getMessageTargetConfig());
			sendToSqs(message, body, uri, config, credentialsProvider);
			statusCode = STATUS_OK;

			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("SQS send failed", e);
			return SendResult.error("SQS send failed: %s", e.getMessage());
		} finally {
			messageLogService.logMessage(
					start,
					message.getMessageType(),
					PROTOCOL_SQS,
					uri.toString(),
					messageLogService.getApplicationName(),
					message.getTargetSystem(),
					MessageLog.Direction.OUTBOUND,
					body,
					Collections.emptyMap(),
					null,
					null,
					statusCode,
					null,
					SendUtils.mapMetadata(message.getMetadata())
			);
		}
	}

	/**
	 * Uploads the payload to S3, then publishes only the pre-signed GET URL of the new object to
	 * the configured topic, so the SNS message carries the URL rather than the data. One
	 * credentials provider and one config serve both steps.
	 */
	private SendResult uploadToS3AndPublishUrlToSns(Message message, URI uri) {
		LocalDateTime start = LocalDateTime.now();
		String statusCode = STATUS_FAILED;
		long requestLength = -1;
		try {
			AWSCredentialsProvider credentialsProvider = getCredentialsProvider(message, uri);
			ClientConfiguration config = buildClientConfiguration(message.getMessageTargetConfig());

			if (credentialsProvider instanceof AWSStaticCredentialsProvider) {
				config.setSignerOverride(AWS_V4_SIGNER_TYPE);
			}

			requestLength = getInputLength(message);

			URL preSignedUrl = upload(message, requestLength, uri, config, credentialsProvider, true);
			// With generatePreSignedUrl true, upload returns the SDK result. A null is rejected
			// with IllegalStateException, which is not an IOException, so it propagates after the
			// finally log.
			if (preSignedUrl == null) {
				throw new IllegalStateException("Did not get presigned S3 uri from upload");
			}

			// Clear the S3 signer override before publishing to SNS
			config.setSignerOverride(null);

			publishToSns(message, preSignedUrl.toString(), uri, config, credentialsProvider);

			statusCode = STATUS_OK;
			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("S3 upload + SNS publish failed", e);
			return SendResult.error("S3 upload + SNS publish failed: %s", e.getMessage());
		} finally {
			messageLogService.logZippedMessage(
					start,
					message.getMessageType(),
					PROTOCOL_S3_SNS,
					uri.toString(),
					messageLogService.getApplicationName(),
					message.getTargetSystem(),
					MessageLog.Direction.OUTBOUND,
					(int)requestLength,
					message.getCompressedData(),
					Collections.emptyMap(),
					0,
					null,
					null,
					statusCode,
					null,
					SendUtils.mapMetadata(message.getMetadata())
			);
		}
	}

	/**
	 * Makes the same two steps as the SNS variant, but the URL goes to SQS, and no signer override
	 * is set before the upload, so the S3 client uses the SDK's own signer choice.
	 */
	private SendResult uploadToS3AndSendUrlToSqs(Message message, URI uri) {
		LocalDateTime start = LocalDateTime.now();
		String statusCode = STATUS_FAILED;
		long requestLength = -1;
		try {
			AWSCredentialsProvider credentialsProvider = getCredentialsProvider(message, uri);
			ClientConfiguration config = buildClientConfiguration(message.getMessageTargetConfig());
			requestLength = getInputLength(message);

			URL preSignedUrl = upload(message, requestLength, uri, config, credentialsProvider, true);
			if (preSignedUrl == null) {
				throw new IllegalStateException("Did not get presigned S3 uri from upload");
			}

			// Reset so the SQS client built from this shared config uses the SDK default signer.
			config.setSignerOverride(null);
			sendToSqs(message, preSignedUrl.toString(), uri, config, credentialsProvider);

			statusCode = STATUS_OK;
			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("S3 upload + SQS send failed", e);
			return SendResult.error("S3 upload + SQS send failed: %s", e.getMessage());
		} finally {
			messageLogService.logZippedMessage(
					start,
					message.getMessageType(),
					PROTOCOL_S3_SQS,
					uri.toString(),
					messageLogService.getApplicationName(),
					message.getTargetSystem(),
					MessageLog.Direction.OUTBOUND,
					(int)requestLength,
					message.getCompressedData(),
					Collections.emptyMap(),
					0,
					null,
					null,
					statusCode,
					null,
					SendUtils.mapMetadata(message.getMetadata())
			);
		}
	}

	/**
	 * Without StsRoleArn, returns the base provider unchanged. With it, the base provider calls
	 * STS AssumeRole in the region named by the URI host, and the returned session credentials are
	 * wrapped in a static provider. A new STS client and a new AssumeRole call are made on every
	 * send.
	 */
	private static AWSCredentialsProvider getCredentialsProvider(Message message, URI uri) throws CommunicationException {
		AWSCredentialsProvider baseCredentialsProvider = createBaseCredentialsProvider(message);

		Optional<String> stsRoleArn = SendUtils.getTagReplacedTargetProperty(message, PROPERTY_STS_ASSUME_ROLE_ARN);
		if (stsRoleArn.isPresent()) {
			AWSSecurityTokenService stsClient = null;
			try (TimingUtils.AutoCloser t = TimingUtils.begin("buildStsClient")) {
				stsClient = AWSSecurityTokenServiceClientBuilder.standard()
						.withCredentials(baseCredentialsProvider)
						.withRegion(parseHost(uri))
						.build();
			}

			Credentials credentials = null;
			try (TimingUtils.AutoCloser t = TimingUtils.begin("assumeRole")) {
				// Every request carries a fresh random external id. StsRoleDurationSeconds goes
				// through Integer.parseInt, so a non-numeric value throws NumberFormatException;
				// the duration defaults to 3,600 seconds and the session name to
				// DefaultSessionName.
				AssumeRoleRequest assumeRequest = new AssumeRoleRequest()
						.withRoleArn(stsRoleArn.get())
						.withExternalId(UUID.randomUUID().toString())
						.withDurationSeconds(message.getMessageTargetConfig().getProperty(PROPERTY_STS_ROLE_DURATION_SECONDS).map(Integer::parseInt).orElse(3_600))
						.withRoleSessionName(message.getMessageTargetConfig().getProperty(PROPERTY_STS_SESSION_NAME).orElse("DefaultSessionName"));
				credentials = stsClient.assumeRole(assumeRequest).getCredentials();
			}

			// A static provider returns these credentials unchanged for as long as it is used,
			// which here is the current send only.
			BasicSessionCredentials temporaryCredentials = new BasicSessionCredentials(
					credentials.getAccessKeyId(),
					credentials.getSecretAccessKey(),
					credentials.getSessionToken());

			return new AWSStaticCredentialsProvider(temporaryCredentials);

		} else {
			// Not using STS, just use the base credentials
			return baseCredentialsProvider;
		}
	}

	/**
	 * Builds static long-term keys only when both properties are set; a lone key falls back to the
	 * default chain.
	 */
	private static AWSCredentialsProvider createBaseCredentialsProvider(Message message) {
		Optional<String> accessKey = message.getMessageTargetConfig().getProperty(PROPERTY_ACCESS_KEY);
		Optional<String> secretAccessKey = message.getMessageTargetConfig().getProperty(PROPERTY_SECRET_ACCESS_KEY);

		if (accessKey.isPresent() && secretAccessKey.isPresent()) {
			return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey.get(), secretAccessKey.get()));
		} else {
			return DefaultAWSCredentialsProviderChain.getInstance();
		}
	}

	/**
	 * Puts the message data into S3 and optionally returns a pre-signed URL. The path is split
	 * into at most three parts: "/reports/daily/out.json" gives ["", "reports", "daily/out.json"],
	 * so the bucket is "reports" and the key "daily/out.json" keeps its slashes. "/reports" gives
	 * two parts and throws IllegalArgumentException.
	 */
	private static URL upload(Message message, long contentLength, URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider, boolean generatePreSignedUrl) throws CommunicationException {
		try (TimingUtils.AutoCloser t = TimingUtils.begin("upload")) {
			AmazonS3 s3Client = null;
			try (TimingUtils.AutoCloser t2 = TimingUtils.begin("buildS3Client")) {
				s3Client = buildS3Client(uri, config, credentialsProvider);
			}
			String[] pathParts = uri.getPath().split("/", 3);
			if (pathParts.length < 3) {
				throw new IllegalArgumentException(String.format("Failed parsing S3 bucket name and filename from URI path: %s", uri.getPath()));
			}

			String bucketName = pathParts[1];
			String fileName = pathParts[2];
			// Timestamp tags in the key are replaced, so repeated uploads to one URI can land
			// under different object names.
			fileName = TagUtils.replaceTags(fileName, TagUtils.TIMESTAMP);

			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(contentLength);

			// "false" in any case means no server-side encryption and "true" means AES256; any
			// other value, such as "aws:kms", is passed through as the algorithm name.
			message.getMessageTargetConfig().getProperty(PROPERTY_ENCRYPTION)
					.filter(o -> !"false".equalsIgnoreCase(o))
					.map(o -> "true".equalsIgnoreCase(o) ? ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION : o)
					.ifPresent(metadata::setSSEAlgorithm);

			// This stream is created again after getInputLength consumed its own copy, and its
			// byte count must equal contentLength.
			PutObjectRequest request = new PutObjectRequest(bucketName, fileName, SendUtils.createDataStream(message), metadata);

			// Applied whether or not Encryption is set.
			message.getMessageTargetConfig().getProperty(PROPERTY_KMS_KEY_ARN).ifPresent(key -> {
				request.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(key));
			});

			try (TimingUtils.AutoCloser t2 = TimingUtils.begin("putObject")) {
				s3Client.putObject(request);
			}

			// The presign reuses the client and credentials that just uploaded the object.
			if (generatePreSignedUrl) {
				try (TimingUtils.AutoCloser t2 = TimingUtils.begin("generatePreSignedUrl")) {
					return generatePreSignedUrl(s3Client, fileName, bucketName, message);
				}
			}

			return null;
		} catch (CommunicationException e) {
			throw e;
		} catch (IOException e) {
			// Stream read failures and SDK client errors both leave this method as
			// CommunicationException.
			throw new CommunicationException(e, "Failed reading message to input stream");
		} catch (SdkClientException e) {
			throw new CommunicationException(e, "Failed uploading to AWS S3");
		}
	}

	/**
	 * The expiry is now plus TimeToLiveMs, so with the default 3,600,000 ms a URL made at 12:00
	 * stops working at 13:00. The SDK client computes the signature itself.
	 */
	private static URL generatePreSignedUrl(AmazonS3 s3Client, String key, String bucketName, Message message) throws CommunicationException {
		try {
			// Pre-signed URL to the uploaded object, valid for the configured time to live
			int ttl = message.getMessageTargetConfig().getIntProperty(PROPERTY_TIME_TO_LIVE_MS).orElse(DEFAULT_TTL_MS);
			GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(bucketName, key)
					.withExpiration(new Date(System.currentTimeMillis() + ttl));

			return s3Client.generatePresignedUrl(generatePresignedUrlRequest);
		} catch (SdkClientException e) {
			throw new CommunicationException(e, "Failed generating S3 pre signed URL for %s", key);
		}
	}

	/**
	 * Builds a new SNS client on each call and requires the topic ARN after tag replacement.
	 * Catching Exception wraps every failure, including the missing-topic CommunicationException,
	 * in a CommunicationException whose message embeds the published text.
	 */
	private static void publishToSns(Message message, String text, URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		try {
			AmazonSNS snsClient = buildSnsClient(uri, config, credentialsProvider);
			String snsTopicArn = SendUtils.getTagReplacedTargetProperty(message, PROPERTY_SNS_TOPIC_ARN).orElseThrow(() -> new CommunicationException("Missing required property: %s", PROPERTY_SNS_TOPIC_ARN));
			PublishRequest request = new PublishRequest()
					.withTopicArn(snsTopicArn)
					.withMessage(text);
			snsClient.publish(request);
		} catch (Exception e) {
			throw new CommunicationException(e, "Failed publishing message (%s) to SNS", text);
		}
	}

	/**
	 * Stream name and partition key are both required after tag replacement. Kinesis routes
	 * records with the same partition key to the same shard.
	 */
	private static void publishToKinesis(Message message, String text, URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		try {
			AmazonKinesis kinesisClient = buildKinesisClient(uri, config, credentialsProvider);
			String kinesisStreamName = SendUtils.getTagReplacedTargetProperty(message, PROPERTY_KINESIS_STREAM_NAME).orElseThrow(() -> new CommunicationException("Missing required property %s", PROPERTY_KINESIS_STREAM_NAME));
			String partition = SendUtils.getTagReplacedTargetProperty(message, PROPERTY_KINESIS_PARTITION_KEY).orElseThrow(() -> new CommunicationException("Missing required property %s", PROPERTY_KINESIS_PARTITION_KEY));
			// The record data is the text encoded into a UTF-8 ByteBuffer.
			PutRecordRequest request = new PutRecordRequest()
					.withStreamName(kinesisStreamName)
					.withPartitionKey(partition)
					.withData(StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text)));
			kinesisClient.putRecord(request);
		} catch (Exception e) {
			throw new CommunicationException(e, "Failed publishing message (%s) to Kinesis", text);
		}
	}

	/**
	 * The queue name is looked up with getQueueUrl on every send, which adds an SQS call. Queues
	 * whose name ends in .fifo get a message group id and a deduplication id, and other queues get
	 * a delivery delay instead.
	 */
	private static void sendToSqs(Message message, String text, URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		try {
			AmazonSQS sqsClient = buildSqsClient(uri, config, credentialsProvider);
			String queue = SendUtils
					.getTagReplacedTargetProperty(message, PROPERTY_QUEUE)
					.orElseThrow(() -> new CommunicationException("Missing required property: %s", PROPERTY_QUEUE));
			SendMessageRequest request = new SendMessageRequest()
					.withQueueUrl(sqsClient.getQueueUrl(queue).getQueueUrl())
					.withMessageBody(text);
			if (queue.endsWith(".fifo")) {
				// The group id defaults to "default". With chain id c1 and message id 42, the
				// deduplication id set below is "c1-42".
				String groupId = SendUtils.getTagReplacedTargetProperty(message, PROPERTY_GROUP_ID).orElse("default");
				// Messages that share a group id are delivered in order within that group.
				request = request.withMessageGroupId(groupId);

				// The message id keeps deduplication ids unique between messages of the same chain
				request.setMessageDeduplicationId(String.format("%s-%s", message.getMessageChainId(), message.getId()));
			} else {
				// Default delay is 5 seconds
				int delaySeconds = message.getMessageTargetConfig().getIntProperty(PROPERTY_DELAY_SECONDS).orElse(5);
				request = request.withDelaySeconds(delaySeconds);
			}

			sqsClient.sendMessage(request);
		} catch (Exception e) {
			throw new CommunicationException(e, "Failed sending message (%s) to SQS", text);
		}
	}

	private static AmazonKinesis buildKinesisClient(URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		return AmazonKinesisClientBuilder.standard()
				.withRegion(parseHost(uri))
				.withClientConfiguration(config)
				.withCredentials(credentialsProvider)
				.build();
	}

	private static AmazonSNS buildSnsClient(URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		return AmazonSNSClientBuilder.standard()
				.withRegion(parseHost(uri))
				.withClientConfiguration(config)
				.withCredentials(credentialsProvider)
				.build();
	}

	private static AmazonSQS buildSqsClient(URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		return AmazonSQSClientBuilder.standard()
				.withRegion(parseHost(uri))
				.withClientConfiguration(config)
				.withCredentials(credentialsProvider)
				.build();
	}

	/**
	 * config may carry the signer override set by the S3 senders.
	 */
	private static AmazonS3 buildS3Client(URI uri, ClientConfiguration config, AWSCredentialsProvider credentialsProvider) throws CommunicationException {
		return AmazonS3ClientBuilder.standard()
				.withRegion(parseHost(uri))
				.withClientConfiguration(config)
				.withCredentials(credentialsProvider)
				.build();
	}

	/**
	 * Starts from SDK defaults and overrides only the timeouts that are set: ConnectTimeoutMs
	 * becomes the connection timeout and ReadTimeoutMs the socket timeout, both in milliseconds. A
	 * new object per send keeps signer overrides from carrying over to other sends.
	 */
	private static ClientConfiguration buildClientConfiguration(MessageTargetConfig messageTargetConfig) {
		ClientConfiguration config = new ClientConfiguration();

		messageTargetConfig.getIntProperty("ConnectTimeoutMs")
				.ifPresent(config::setConnectionTimeout);

		messageTargetConfig.getIntProperty("ReadTimeoutMs")
				.ifPresent(config::setSocketTimeout);

		return config;
	}

	/**
	 * The host serves as a region name, not a network address. URI.getHost returns null when the
	 * authority can't be parsed as a host, and that case is rejected here.
	 */
	private static String parseHost(URI uri) throws CommunicationException {
		String host = uri.getHost();
		if (host == null || host.isEmpty()) {
			throw new CommunicationException("URI (%s) missing required host information", uri);
		}
		return host;
	}

	/**
	 * Counts bytes by reading a separately created data stream to its end, so the data is produced
	 * once here and again for the upload.
	 */
	private static long getInputLength(Message message) throws IOException {
		CountingInputStream counter = new CountingInputStream(SendUtils.createDataStream(message));
		FinishingInputStream finisher = new FinishingInputStream(counter);

		// Closing the finisher consumes the stream so the counter holds the full length
		finisher.close();
		return counter.getByteCount();
	}

	/**
	 * Gives the fixed scheme set, the same instance on every call.
	 */
	@Override
	public Set<String> getSupportedProtocols() {
		return PROTOCOLS;
	}
}
