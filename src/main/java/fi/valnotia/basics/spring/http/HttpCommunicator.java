package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Utility class for communicating via HTTP.
 *  <ul>
 *      <li>Uses {@link LoggingHttpClient} which logs requests and responses to {@link MessageLog}</li>
 *      <li>Implements method chaining using builder pattern</li>
 *  </ul>
 */
@Component
public class HttpCommunicator {

    private static final Logger LOG = LoggerFactory.getLogger(HttpCommunicator.class);

    /**
     * Default success test: three digits starting with 2. It is applied with matches(), so the
     * whole status text must fit, e.g. "200" passes and "2000" does not.
     */
    private static final Pattern REGEX_HTTP_OK = Pattern.compile("2\\d\\d");

    private final LoggingHttpClient httpClient;

    @Autowired
    public HttpCommunicator(MessageLogService messageLogService,
                            @Value("${evolver.http-communicator.connection.timeout.seconds:30}") int connectionTimeoutSeconds) {

        // The connect timeout is shared by every request this bean sends. The read timeout is set
        // per request on HttpRequest.
        httpClient = new LoggingHttpClient(messageLogService,
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(connectionTimeoutSeconds))
                .build());
    }

    /**
     * Create a HTTP request builder for given parameters
     * @param messageType type of the message to be sent
     * @param otherSystem name of the target system
     * @param url HTTP endpoint to be called
     * @param dataFlowDirection direction of the data.
     *                          {@link MessageLog.Direction#OUTBOUND} for data being sent to target system
     *                          or {@link MessageLog.Direction#INBOUND} for data being received from the target system
     * @return The created HTTPRequest builder
     */
    public HttpRequest createRequest(String messageType, String otherSystem, URL url, MessageLog.Direction dataFlowDirection) {
        return new HttpRequest(messageType, otherSystem, url, dataFlowDirection);
    }

    /**
     * Create a GET request builder
     * @param messageType type of the message to be sent
     * @param otherSystem name of the target system
     * @param url HTTP endpoint to be called
     * @return The created HTTPRequest builder
     */
    public HttpRequest createGetRequest(String messageType, String otherSystem, URL url) {
        // GET requests are logged as INBOUND and marked as having no payload. Any later setPayload
        // call on the builder throws.
        return createRequest(messageType, otherSystem, url, MessageLog.Direction.INBOUND).setNoPayload().setMethod(HttpMethod.GET);
    }

    /**
     * Create a POST request builder
     * @param messageType type of the message to be sent
     * @param otherSystem name of the target system
     * @param url HTTP endpoint to be called
     * @param payload payload to send as request content
     * @param charset of the payload
     * @return The created HTTPRequest builder
     */
    public HttpRequest createPostRequest(String messageType, String otherSystem, URL url, String payload, Charset charset) {
        // setMethod comes after setPayload, so the method is POST whatever setPayload would have
        // chosen.
        return createRequest(messageType, otherSystem, url, MessageLog.Direction.OUTBOUND).setPayload(payload, charset).setMethod(HttpMethod.POST);
    }

    /**
     * Create a POST request builder
     * @param messageType type of the message to be sent
     * @param otherSystem name of the target system
     * @param url HTTP endpoint to be called
     * @param payload payload to send as request content
     * @return The created HTTPRequest builder
     */
    public HttpRequest createPostRequest(String messageType, String otherSystem, URL url, byte[] payload) {
        return createRequest(messageType, otherSystem, url, MessageLog.Direction.OUTBOUND).setPayload(payload).setMethod(HttpMethod.POST);
    }

    /**
     * Create a POST request builder
     * @param messageType type of the message to be sent
     * @param otherSystem name of the target system
     * @param url HTTP endpoint to be called
     * @param payload payload to send as request content
     * @return The created HTTPRequest builder
     */
    public HttpRequest createPostRequest(String messageType, String otherSystem, URL url, InputStream payload) {
        return createRequest(messageType, otherSystem, url, MessageLog.Direction.OUTBOUND).setPayload(payload).setMethod(HttpMethod.POST);
    }

    /**
     * Create a POST request builder without a payload
     * @param messageType type of the message to be sent
     * @param otherSystem name of the target system
     * @param url HTTP endpoint to be called
     * @return The created HTTPRequest builder
     */
    public HttpRequest createPostRequest(String messageType, String otherSystem, URL url) {
        // The payload is marked as set but the stream is null, so the request goes out with no
        // body.
        return createRequest(messageType, otherSystem, url, MessageLog.Direction.OUTBOUND).setEmptyPayload().setMethod(HttpMethod.POST);
    }
    /**
     * HTTP Request builder
     */
    public class HttpRequest {

        /**
         * Only the list matching the send variant is used: send runs metadataCallbacks and
         * sendForStream runs metadataCallbacksForStream.
         */
        private final List<MetadataCallback> metadataCallbacks = new ArrayList<>(1);
        private final List<MetadataCallbackForStream> metadataCallbacksForStream = new ArrayList<>(1);
        /**
         * Insertion order is kept, so headers are sent in the order added. A repeated key replaces
         * the earlier value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, Object> metadata = new LinkedHashMap<>();
        private final String messageType;
        private final URI uri;
        private final String otherSystem;
        private final MessageLog.Direction direction;
        private InputStream data;
        private Duration readTimeout = Duration.ofSeconds(30);
        private boolean payloadSet = false;
        private boolean done = false;
        /**
         * Default method. setPayload switches it to POST only while it is still "GET".
         */
        private String method = "GET";
        private Pattern okStatusRegex = REGEX_HTTP_OK;
        /**
         * An empty Optional adds no extra condition to the success check.
         */
        private Optional<Pattern> failStatusRegex = Optional.empty();
        private Optional<Pattern> okResponseRegex = Optional.empty();
        private Optional<Pattern> failResponseRegex = Optional.empty();

        private HttpRequest(String messageType, String otherSystem, URL url, MessageLog.Direction direction) {
            this.messageType = messageType;
            this.otherSystem = otherSystem;
            try {
                // A URL that is not a valid URI fails here, when the builder is created, rather
                // than at send.
                this.uri = url.toURI();
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid URL", e);
            }
            this.direction = direction;
        }

        /**
         * Add HTTP headers to send
         * @param headers to send
         * @return this for method chaining
         */
        public HttpRequest addHeaders(Map<String, String> headers) {
            headers.forEach(this::addHeader);
            return this;
        }

        /**
         * Add HTTP header to send
         * @param key header key
         * @param value header value
         * @return this for method chaining
         */
        public HttpRequest addHeader(String key, String value) {
            // A null key or value is silently skipped.
            if (key != null && value != null) {
                this.headers.put(key, value);
            }
            return this;
        }

        /**
         * Add basic authorization header
         * @param username user
         * @param password credential
         * @return this for method chaining
         */
        public HttpRequest setBasicAuthorization(String username, String password) {
            if (username != null && password != null) {
                // Credentials are joined as "user:password" in UTF-8 and then Base64 encoded, e.g.
                // "a" and "b" give "a:b" and "Basic YTpi". A null username or password adds no
                // header.
                byte[] encodedBytes = Base64.getEncoder().encode(String.format("%s:%s", username, password).getBytes(StandardCharsets.UTF_8));
                addHeader("Authorization", "Basic " + new String(encodedBytes));
            }
            return this;
        }

        /**
         * Add generic metadata to be logged by the {@link MessageLog}
         * @param metadata to add
         * @return this for method chaining
         */
        public HttpRequest addMetadatas(Map<String, ?> metadata) {
            metadata.forEach(this::addMetadata);
            return this;
        }

        /**
         * Add generic metadata to be logged by the {@link MessageLog}
         * @param key metadata name
         * @param value metadata
         * @return this for method chaining
         */
        public HttpRequest addMetadata(String key, Object value) {
            if (key != null && value != null) {
                this.metadata.put(key, value);
            }
            return this;
        }

        /**
         * Set the time to wait for response
         * Defaults to 30s
         * @param readTimeout Read timeout
         * @return this for method chaining
         */
        public HttpRequest setReadTimeout(Duration readTimeout) {
            Objects.requireNonNull(readTimeout);
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Set the time to wait for response
         * Defaults to 30s
         * @param readTimeoutMs Read timeout in milliseconds
         * @return this for method chaining
         */
        public HttpRequest setReadTimeout(int readTimeoutMs) {
            // Milliseconds, e.g. 1500 gives 1.5 s. A zero or negative value is accepted here but
            // is rejected by HttpRequest.Builder.timeout when send builds the request.
            return setReadTimeout(Duration.ofMillis(readTimeoutMs));
        }

        /**
         * Sets the payload to the HTTP request
         * Request method will be changed to POST, if not set
         * @param data to send
         * @return this for method chaining
         * @throws IllegalStateException if payload was aleady set
         */
        public HttpRequest setPayload(InputStream data) {
            // This flag is shared with setNoPayload, so any second payload call fails, including a
            // null one.
            if (payloadSet) {
                throw new IllegalStateException("Payload may not be set multiple times");
            }
            this.payloadSet = true;
            this.data = data;
            // An explicitly chosen method such as PUT is kept. A later setMethod call still
            // overrides the POST chosen here.
            if ("GET".equals(this.method)) {
                this.method = "POST";
            }
            return this;
        }

        /**
         * Sets the payload to the HTTP request
         * Request method will be changed to POST, if not set
         * @param data to send
         * @return this for method chaining
         */
        public HttpRequest setPayload(byte[] data) {
            // A null array becomes a null stream, which sends no body but still counts as the
            // payload being set.
            return setPayload(data == null ? null : new ByteArrayInputStream(data));
        }

        /**
         * Sets the payload to the HTTP request
         * Request method will be changed to POST, if not set
         * @param data to send
         * @param charset of the input
         * @return this for method chaining
         */
        public HttpRequest setPayload(String data, Charset charset) {
            return setPayload(data == null ? null : data.getBytes(charset));
        }

        /**
         * Sets an empty payload to the HTTP request
         * @return this for method chaining
         */
        public HttpRequest setEmptyPayload() {
            // The cast selects the InputStream overload for the null argument.
            return setPayload((InputStream) null);
        }

        /**
         * Sets no payload for the HTTP request
         * @return this for method chaining
         */
        public HttpRequest setNoPayload() {
            // Unlike setEmptyPayload, the method is left unchanged.
            if (payloadSet) {
                throw new IllegalStateException("Payload may not be set multiple times");
            }
            this.payloadSet = true;
            this.data = null;
            return this;
        }

        /**
         * Sets the expected OK-status codes
         * @param okStatusRegex regex for http-statuses to be assumed successful
         * @return this for method chaining
         */
        public HttpRequest setOkStatusRegex(Pattern okStatusRegex) {
            // A null Pattern keeps the current OK pattern, so the status check can never be
            // removed.
            this.okStatusRegex = Optional.ofNullable(okStatusRegex).orElse(this.okStatusRegex);
            return this;
        }

        /**
         * Sets the expected OK-status codes
         * @param okStatusRegex regex for http-statuses to be assumed successful
         * @return this for method chaining
         */
        public HttpRequest setOkStatusRegex(String okStatusRegex) {
            return Optional.ofNullable(okStatusRegex)
                .map(Pattern::compile)
                .map(this::setOkStatusRegex)
                .orElse(this);
        }

        /**
         * Sets the expected fail-status codes
         * @param failStatusRegex regex for http-statuses to be assumed failures
         * @return this for method chaining
         */
        public HttpRequest setFailStatusRegex(Pattern failStatusRegex) {
            // A null Pattern clears the fail-status check. The String overload instead ignores
            // null.
            this.failStatusRegex = Optional.ofNullable(failStatusRegex);

            return this;
        }

        /**
         * Sets the expected fail-status codes
         * @param failStatusRegex regex for http-statuses to be assumed failures
         * @return this for method chaining
         */
        public HttpRequest setFailStatusRegex(String failStatusRegex) {
            return Optional.ofNullable(failStatusRegex)
                .map(Pattern::compile)
                .map(this::setFailStatusRegex)
                .orElse(this);
        }

        /**
         * Sets the regex for response to indicate success
         * @param okResponseRegex regex for the response content
         * @return this for method chaining
         */
        public HttpRequest setOkResponseRegex(Pattern okResponseRegex) {
            this.okResponseRegex = Optional.ofNullable(okResponseRegex);

            return this;
        }

        /**
         * Sets the regex for response to indicate success
         * @param okResponseRegex regex for the response content
         * @return this for method chaining
         */
        public HttpRequest setOkResponseRegex(String okResponseRegex) {
            // "(?s)" lets "." span line breaks, so a pattern can cover a multi-line body.
            // matches() requires the whole body to fit, e.g. "(?s).*\"ok\".*". The Pattern
            // overload is used as given, without this flag.
            return Optional.ofNullable(okResponseRegex)
                .map(res -> "(?s)" + res)
                .map(Pattern::compile)
                .map(this::setOkResponseRegex)
                .orElse(this);
        }

        /**
         * Sets the regex for response to indicate fail
         * @param failResponseRegex regex for the response content
         * @return this for method chaining
         */
        public HttpRequest setFailResponseRegex(Pattern failResponseRegex) {
            this.failResponseRegex = Optional.ofNullable(failResponseRegex);

            return this;
        }

        /**
         * Sets the regex for response to indicate fail
         * @param failResponseRegex regex for the response content
         * @return this for method chaining
         */
        public HttpRequest setFailResponseRegex(String failResponseRegex) {
            // As with the OK regex, "(?s)" is prepended and the whole body must match. A null
            // string leaves any earlier pattern in place.
            return Optional.ofNullable(failResponseRegex)
                .map(res -> "(?s)" + res)
                .map(Pattern::compile)
                .map(this::setFailResponseRegex)
                .orElse(this);
        }

        /**
         * Add callback to append metadata based on response
         * @param metadataCallback callback that accepts response and returns additional metadata to log
         * @return this for method chaining
         */
        public HttpRequest addMetadataCallback(MetadataCallback metadataCallback) {
            metadataCallbacks.add(metadataCallback);
            return this;
        }

        /**
         * Add callback to append metadata based on a streamed response
         * @param metadataCallback callback that accepts response and returns additional metadata to log
         * @return this for method chaining
         */
        public HttpRequest addMetadataCallbackForStream(MetadataCallbackForStream metadataCallback) {
            metadataCallbacksForStream.add(metadataCallback);
            return this;
        }

        /**
         * Sets the HTTP method to use
         * @param method to use
         * @return this for method chaining
         */
        public HttpRequest setMethod(HttpMethod method) {
            // Stored as the enum name, e.g. "PUT".
            this.method = Objects.requireNonNull(method, "Method may not be null").name();
            return this;
        }

        /**
         * Sets the HTTP method to use
         * @param method to use
         * @return this for method chaining
         */
        public HttpRequest setMethod(String method) {
            // The string is passed to the HTTP client unchanged.
            this.method = Objects.requireNonNull(method, "Method may not be null");
            return this;
        }

        /**
         * Send the request and receive response
         * @return Response from server
         */
        public HttpStreamResponse sendForStream() {
            // done is set before anything can fail, so even a failed attempt uses up this builder.
            if (this.done) {
                throw new IllegalStateException("Send may not be called multiple times");
            }
            this.done = true;

            LoggingHttpClient.LogParameters<InputStream> logParameters = new LoggingHttpClient.LogParameters<InputStream>(messageType)
                .setTargetSystem(otherSystem)
                .setDirection(direction);
            metadata.forEach(logParameters::addMetadata);
            // Stream callbacks judge success by status code only, because the body has not been
            // read at logging time.
            metadataCallbacksForStream.forEach(c -> logParameters.addMetadataCallback(new StreamingCallback(c, this::isSuccess)));

            java.net.http.HttpRequest.Builder requestBuilder = java.net.http.HttpRequest.newBuilder()
                .uri(uri)
                .timeout(readTimeout);
            // A null payload sends no body. Otherwise the supplier hands out the same stream
            // instance each time.
            requestBuilder.method(method,
                data != null ? java.net.http.HttpRequest.BodyPublishers.ofInputStream(() -> data) : java.net.http.HttpRequest.BodyPublishers.noBody());

            headers.forEach(requestBuilder::header);

            try {
                // IO errors, interruption and runtime failures are logged and returned as an error
                // response instead of being thrown; an interruption stays set on the thread.
                java.net.http.HttpResponse<InputStream> httpResponse = HttpCommunicator.this.httpClient.send(requestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream(), logParameters);
                // Response regexes are not applied to streamed responses; only the status patterns
                // decide success.
                return HttpStreamResponse.create(httpResponse, isSuccess(httpResponse.statusCode()));
            } catch (IOException | InterruptedException | RuntimeException e) {
                LOG.error("HTTP send failed", e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return HttpStreamResponse.create(e);
            }
        }


        /**
         * Send the request and receive response
         * @return Response from server
         */
        public HttpResponse send() {
            if (this.done) {
                throw new IllegalStateException("Send may not be called multiple times");
            }
            this.done = true;

            LoggingHttpClient.LogParameters<String> logParameters = new LoggingHttpClient.LogParameters<String>(messageType)
                .setTargetSystem(otherSystem)
                .setDirection(direction);
            metadata.forEach(logParameters::addMetadata);
            // String callbacks receive the body-aware check, so their success flag matches the one
            // returned by send.
            metadataCallbacks.forEach(c -> logParameters.addMetadataCallback(new StringCallback(c, this::isSuccess)));

            java.net.http.HttpRequest.Builder requestBuilder = java.net.http.HttpRequest.newBuilder()
                .uri(uri)
                .timeout(readTimeout);
            requestBuilder.method(method, data != null ? java.net.http.HttpRequest.BodyPublishers.ofInputStream(() -> data) : java.net.http.HttpRequest.BodyPublishers.noBody());

            headers.forEach(requestBuilder::header);

            try {
                java.net.http.HttpResponse<String> httpResponse = HttpCommunicator.this.httpClient.send(requestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString(), logParameters);
                // Success needs the status checks and both body checks to pass.
                return HttpResponse.create(httpResponse, isSuccess(httpResponse.statusCode(), httpResponse.body()));
            } catch (IOException | InterruptedException | RuntimeException e) {
                LOG.error("HTTP send failed", e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return HttpResponse.create(e);
            }
        }

        private boolean isSuccess(int statusCode, String responseMessage) {
            return isSuccess(Integer.toString(statusCode), responseMessage);
        }

        /**
         * If set, the OK body regex must match the whole body and the fail body regex must not. A
         * missing regex imposes nothing.
         */
        private boolean isSuccess(String statusCode, String responseMessage) {
            return isSuccess(statusCode)
                   && okResponseRegex.map(r -> r.matcher(responseMessage)).map(Matcher::matches).orElse(true)
                   && !failResponseRegex.map(r -> r.matcher(responseMessage)).map(Matcher::matches).orElse(false);
        }

        private boolean isSuccess(int statusCode) {
            return isSuccess(Integer.toString(statusCode));
        }

        /**
         * The fail pattern can veto codes the OK pattern allows, e.g. OK "2\d\d" with fail "204"
         * makes 204 a failure.
         */
        private boolean isSuccess(String statusCode) {
            return okStatusRegex.matcher(statusCode).matches()
                   && !failStatusRegex.map(r -> r.matcher(statusCode)).map(Matcher::matches).orElse(false);
        }
    }

    /**
     * Callback method to add metadata to {@link MessageLog} based on response received
     */
    public interface MetadataCallback {
        Map<String, ?> call(HttpResponse httpServiceResponse);
    }

    /**
     * Callback method to add metadata to {@link MessageLog} based on a streamed response received
     */
    public interface MetadataCallbackForStream {
        Map<String, ?> call(HttpStreamResponse httpServiceResponse);
    }

    /**
     * Lets a logging callback recompute success from a raw response using the builder's own rules.
     */
    private interface StringResponseValidator {
        boolean validate(Integer responseCode, String responseMessage);
    }

    /**
     * Adapts a MetadataCallbackForStream to the logging client, wrapping raw responses and errors
     * as HttpStreamResponse.
     */
    private static class StreamingCallback implements LoggingHttpClient.LogMetadataCallback<InputStream> {
        private final MetadataCallbackForStream callback;
        private final Function<Integer, Boolean> responseValidator;

        public StreamingCallback(MetadataCallbackForStream callback, Function<Integer, Boolean> responseValidator) {
            this.responseValidator = responseValidator;
            this.callback = callback;
        }

        @Override
        public Map<String, ?> onResponse(java.net.http.HttpResponse<InputStream> httpResponse) {
            return callback.call(HttpStreamResponse.create(httpResponse, responseValidator.apply(httpResponse.statusCode())));
        }

        @Override
        public Map<String, ?> onError(Throwable throwable) {
            return callback.call(HttpStreamResponse.create(throwable));
        }
    }

    /**
     * Adapts a MetadataCallback to the logging client, wrapping raw responses and errors as
     * HttpResponse.
     */
    private static class StringCallback implements LoggingHttpClient.LogMetadataCallback<String> {

        private final MetadataCallback callback;
        private final StringResponseValidator responseValidator;

        public StringCallback(MetadataCallback callback, StringResponseValidator responseValidator) {
            this.responseValidator = responseValidator;
            this.callback = callback;
        }

        @Override
        public Map<String, ?> onResponse(java.net.http.HttpResponse<String> httpResponse) {
            return callback.call(HttpResponse.create(httpResponse, responseValidator.validate(httpResponse.statusCode(), httpResponse.body())));
        }

        @Override
        public Map<String, ?> onError(Throwable throwable) {
            return callback.call(HttpResponse.create(throwable));
        }
    }
}
