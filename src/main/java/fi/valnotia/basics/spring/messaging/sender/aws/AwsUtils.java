/*
 * Static helpers that turn a message's target properties into AWS SDK settings: credentials,
 * client timeouts, regions and validated ARNs. Every property read through getStringParameter is
 * also recorded in a per-message map held in ContextUtils under a key built from the message id. A
 * sender later reads and clears that map with removeRequestParameterValueMap. Credentials start as
 * static keys or the SDK default chain, and an STS assume-role provider replaces them when a role
 * ARN is given; that provider reuses one STS client per region.
 */
package fi.valnotia.basics.spring.messaging.sender.aws;

import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.utils.CommunicationException;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.stream.FinishingInputStream;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.input.BoundedInputStream;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;

class AwsUtils {

    private AwsUtils() {}

    private static final String PROPERTY_API_CALL_TIMEOUT_MS = "ApiCallTimeoutMs";
    private static final String PROPERTY_API_CALL_ATTEMPT_TIMEOUT_MS = "ApiCallAttemptTimeoutMs";
    private static final String PROPERTY_STS_ASSUME_ROLE_ARN = "StsRoleArn";
    private static final String PROPERTY_STS_ROLE_DURATION_SECONDS = "StsRoleDurationSeconds";
    private static final String PROPERTY_STS_SESSION_NAME = "StsSessionName";
    private static final String PROPERTY_ACCESS_KEY = "AccessKey";
    private static final String PROPERTY_SECRET_ACCESS_KEY = "SecretAccessKey";

    /**
     * Status strings that senders pass to the message log; the Kinesis sender starts with FAILED
     * and switches to OK only after the send call returns.
     */
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_OK = "OK";

    /**
     * One STS client per region, shared by the assume-role providers of all sends, so that no
     * client is left open per message.
     */
    private static final Map<Region, StsClient> STS_CLIENTS = new ConcurrentHashMap<>();

    /**
     * Builds the provider in two steps: static or default credentials first, then, when StsRoleArn
     * is set, an assume-role provider that replaces them. Reading the role and session properties
     * here records them in the request parameter map. The session name falls back to
     * DefaultSessionName when absent.
     */
    public static AwsCredentialsProvider createCredentialsProvider(Message message, Region region) {
        AwsCredentialsProvider result = createBaseCredentialsProvider(message);
        String stsRoleArn = getStringParameter(message, PROPERTY_STS_ASSUME_ROLE_ARN, null);
        String stsSessionName = getStringParameter(message, PROPERTY_STS_SESSION_NAME, "DefaultSessionName");
        if (stsRoleArn != null) {
            // The client for a region is built on the first send to that region, with the endpoint
            // override read at that moment; later sends to the same region reuse it.
            StsClient stsClient = STS_CLIENTS.computeIfAbsent(region, r -> StsClient.builder()
                .endpointOverride(getEndpointOverride().orElse(null))
                .region(r)
                .build());
            // The assume-role request carries a random external id, the session name, and a
            // duration from StsRoleDurationSeconds that defaults to 3600 seconds.
            result = StsAssumeRoleCredentialsProvider.builder()
                .stsClient(stsClient)
                .refreshRequest(b -> b.roleArn(stsRoleArn)
                    .externalId(UUID.randomUUID().toString())
                    .roleSessionName(stsSessionName)
                    .durationSeconds(getIntegerParameter(message, PROPERTY_STS_ROLE_DURATION_SECONDS, 3600)).build())
                .build();
        }
        return result;
    }

    /**
     * Returns the URI from the AWS_ENDPOINT environment variable when it is set; an unset variable
     * yields empty.
     */
    public static Optional<URI> getEndpointOverride() {
        return Optional.ofNullable(System.getenv("AWS_ENDPOINT")).map(URI::create);
    }

    /**
     * Static credentials are used only when both AccessKey and SecretAccessKey resolve; with
     * either missing, the SDK default chain is used. The secret is read directly through SendUtils
     * rather than getStringParameter, so it is not stored in the request parameter map.
     */
    private static AwsCredentialsProvider createBaseCredentialsProvider(Message message) {
        String accessKey = getStringParameter(message, PROPERTY_ACCESS_KEY, null);
        String secretAccessKey = SendUtils.getTagReplacedTargetProperty(message, PROPERTY_SECRET_ACCESS_KEY).orElse(null);
        if (accessKey != null && secretAccessKey != null) {
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey));
        }
        return DefaultCredentialsProvider.builder().build();
    }

    /**
     * Each timeout is set only when its property is present. For example, an ApiCallTimeoutMs of
     * 5000 becomes a 5-second total call limit, while an absent property leaves the SDK default in
     * place.
     */
    public static ClientOverrideConfiguration buildClientConfiguration(Message message) {
        ClientOverrideConfiguration.Builder configurationBuilder = ClientOverrideConfiguration.builder();
        Optional.ofNullable(getIntegerParameter(message, PROPERTY_API_CALL_TIMEOUT_MS, null))
            .map(Duration::ofMillis)
            .ifPresent(configurationBuilder::apiCallTimeout);
        Optional.ofNullable(getIntegerParameter(message, PROPERTY_API_CALL_ATTEMPT_TIMEOUT_MS, null))
            .map(Duration::ofMillis)
            .ifPresent(configurationBuilder::apiCallAttemptTimeout);
        return configurationBuilder.build();
    }

    public static String parseHost(URI uri) throws CommunicationException {
        String result = uri.getHost();
        if (result == null || result.isEmpty()) {
            throw new CommunicationException("URI (%s) missing required host information", uri);
        }
        return result;
    }

    /**
     * The region comes only from the ARN's region field; an ARN without one throws instead of
     * falling back to any default.
     */
    public static Region getRegion(Arn arn) throws CommunicationException {
        return arn.region().map(Region::of)
            .orElseThrow(() -> new CommunicationException("ARN missing reqion (%s)".formatted(arn)));
    }

    /**
     * Rejects ARNs outside the aws partition or for another service. For example, expectedService
     * sns accepts arn:aws:sns:eu-north-1:123456789012:topic but not the same ARN in the aws-cn
     * partition. Malformed strings fail inside Arn.fromString.
     */
    public static Arn parseArn(String arn, String expectedService) {
        Arn result = Arn.fromString(arn);
        if (!"aws".equals(result.partition()) || !expectedService.equals(result.service())) {
            throw new IllegalArgumentException("Invalid ARN, expected one with %s service".formatted(expectedService));
        }
        return result;
    }

    // Reads the whole data stream through to count its length
    public static long getInputLength(Message message) throws IOException {
        // With no maximum set, the BoundedInputStream passes every byte through and only tallies
        // them, so getCount is read after the wrapper is closed.
        BoundedInputStream counter =
            BoundedInputStream.builder().setInputStream(SendUtils.createDataStream(message)).get();
        FinishingInputStream finisher = new FinishingInputStream(counter);
        finisher.close();
        return counter.getCount();
    }

    /**
     * The map lives in ContextUtils under AwsSender-<message id> and is created on first use.
     * Every call for the same message id shares it, and as a LinkedHashMap it keeps parameters in
     * the order they were first read.
     */
    public static Map<String, String> getRequestParameterValueMap(Message message) {
        return ContextUtils.computeIfAbsent(
            "AwsSender-%s".formatted(message.getId()),
            LinkedHashMap.class,
            LinkedHashMap::new);
    }

    /**
     * Fetches before removing, so a message that read no parameters still returns an empty map;
     * afterwards a new read for the same id starts a fresh map.
     */
    public static Map<String, String> removeRequestParameterValueMap(Message message) {
        Map<String, String> result = getRequestParameterValueMap(message);
        ContextUtils.remove("AwsSender-%s".formatted(message.getId()));
        return result;
    }

    /**
     * The resolved value, or the default when the property is missing, is recorded under the
     * property name; a null result is not recorded.
     */
    public static String getStringParameter(Message message, String name, String defaultValue) {
        String result = SendUtils.getTagReplacedTargetProperty(message, name).orElse(defaultValue);
        if (result != null) {
            getRequestParameterValueMap(message).put(name, result);
        }
        return result;
    }

    /**
     * Required variant: a missing property throws IllegalArgumentException naming it.
     */
    public static String getStringParameter(Message message, String name) {
        String result = getStringParameter(message, name, null);
        if (result == null) {
            throw new IllegalArgumentException("Missing required parameter %s".formatted(name));
        }
        return result;
    }

    public static Arn getArnParameter(Message message, String name, String expectedType) {
        String value = getStringParameter(message, name, null);
        return value != null ? parseArn(value, expectedType) : null;
    }

    /**
     * The default is passed through as text so it is recorded like a real value. For example, a
     * default of 3600 with no property stores "3600" and returns 3600. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static Integer getIntegerParameter(Message message, String name, Integer defaultValue) {
        String value = getStringParameter(message, name, defaultValue == null ? null : defaultValue.toString());
        return value != null ? Integer.parseInt(value) : null;
    }

    /**
     * Only the exact string true gives true; an absent value, TRUE or yes all give false.
     */
    public static boolean getBooleanParameter(Message message, String name) {
        String value = getStringParameter(message, name, null);
        return "true".equals(value);
    }
}
