/*
 * Wraps a delegate HttpClient so that each send or sendAsync call also writes one gzipped message
 * log entry with the request and response bodies, headers and outcome. Each call builds a
 * RequestLogger that swaps in a request whose body publisher copies bytes into a gzip buffer, and
 * a body handler whose subscriber does the same for the response; both pass the data on unchanged.
 * The end of either body stream and the arrival of the response or failure each call log(), which
 * writes the entry once, after all three are finished, or as soon as a failure is recorded. The
 * context and message chain id captured on the calling thread are restored on the callback
 * threads, and LogParameters lets callers set the message type, target system, direction and extra
 * metadata.
 */
package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.log.LogPolicy;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Wrapper for java.net.http.HttpClient that captures
 * inbound and outbound requests to internal service
 * message log. 
 * <p>
 * Logging is done by implementing HttpRequest.BodyPublisher
 * and Flow.Subscriber interfaces to capture whole request/response
 * without compromising streaming capability using a copy of data.
 * <p>
 * Note that logged data is gzipped and some overhead is caused by
 * data copying.
 * 
 * 
 * Example of usage:
 * <pre>
 * // Autowired HttpClient variable
 * @Autowired
 * private LoggingHttpClient httpClient;
 * 
 * // -- Synchronous call with standard parameters:
 * HttpResponse<String> response = httpClient.send(
 *   HttpRequest.newBuilder(new URI("http://google.com/")).build(),
 *   BodyHandlers.ofString()
 * );
 * 
 * // -- Asynchronous call with overridden parameters:
 * CompletableFuture<HttpResponse<Path>> f = httpClient.sendAsync(
 *   HttpRequest.newBuilder(new URI("http://google.com/")).build(),
 *   BodyHandlers.ofFile(file), 
 *   null, 
 *   new LoggingHttpClient.LogParameters<Path>("IMPORT")
 *     .setTargetSystem("GOOGLE_MAPS")
 *     .addMetadata("LOCATION", "file1")
 *     .setDirection(MessageLog.Direction.INBOUND)
 *     .addMetadataCallback(res -> res.statusCode() != 200 
 *       ? Map.of("ERROR", "1")
 *       : Map.of())
 * );
 * </pre>
 *
 */
public class LoggingHttpClient extends HttpClient {
  private static final Logger LOG = LoggerFactory.getLogger(LoggingHttpClient.class);

  private final MessageLogService messageLogService;
  /**
   * Delegate that performs the actual exchange; every configuration getter below forwards to it,
   * so the wrapper reports the delegate's settings.
   */
  private final HttpClient httpClient;

  /**
   * Both arguments are required; a null fails at once with a NullPointerException naming the
   * missing type.
   */
  public LoggingHttpClient(MessageLogService messageLogService, HttpClient httpClient) {
    Objects.requireNonNull(messageLogService, "%s is required".formatted(MessageLogService.class.getSimpleName()));
    Objects.requireNonNull(httpClient, "%s is required".formatted(HttpClient.class.getSimpleName()));

    this.messageLogService = messageLogService;
    this.httpClient = httpClient;
  }

  @Override
  public Optional<CookieHandler> cookieHandler() {
    return httpClient.cookieHandler();
  }

  @Override
  public Optional<Duration> connectTimeout() {
    return httpClient.connectTimeout();
  }

  @Override
  public HttpClient.Redirect followRedirects() {
    return httpClient.followRedirects();
  }

  @Override
  public Optional<ProxySelector> proxy() {
    return httpClient.proxy();
  }

  @Override
  public SSLContext sslContext() {
    return httpClient.sslContext();
  }

  @Override
  public SSLParameters sslParameters() {
    return httpClient.sslParameters();
  }

  @Override
  public Optional<Authenticator> authenticator() {
    return httpClient.authenticator();
  }

  @Override
  public HttpClient.Version version() {
    return httpClient.version();
  }

  @Override
  public Optional<Executor> executor() {
    return httpClient.executor();
  }

  /**
   * Wraps HttpClient.send() for logging.
   */
  @Override
  public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler) throws IOException, InterruptedException {
    return send(request, responseBodyHandler, defaultLogParameters(request));
  }

  /**
   * Wraps HttpClient.send() for logging. 
   * Handles event and writes a log entry.
   * Optional parameter to override default logging parameters.
   */
  public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler, LogParameters<T> logParameters) throws IOException, InterruptedException {
    // The logger must exist before sending because it supplies the wrapped request and the wrapped
    // body handler that the delegate actually uses.
    RequestLogger<T> requestLogger = new RequestLogger<>(messageLogService, request, responseBodyHandler, logParameters);
    try {
      HttpResponse<T> response = httpClient.send(requestLogger.getHttpRequest(), requestLogger.getBodyHandler());
      // For a synchronous send the body handler has usually finished by now, so this call is often
      // the last of the three triggers and writes the entry.
      requestLogger.setHttpResponse(response, null);
      return response;
    }
    catch (IOException | InterruptedException | RuntimeException e) {
      // A recorded exception makes log() write at once without waiting for the bodies; the
      // original exception is then rethrown unchanged, because setHttpResponse catches its own
      // failures.
      requestLogger.setHttpResponse(null, e);
      throw e;
    }
  }

  /**
   * Wraps HttpClient.sendAsync() for logging.
   */
  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler) {
    return sendAsync(request, responseBodyHandler, defaultLogParameters(request));
  }

  /**
   * Wraps HttpClient.sendAsync() for logging. 
   * Handles event and writes a log entry.
   * Optional parameter to override default logging parameters.
   */
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler, LogParameters<T> logParameters) {
    // Passes null as the push promise handler, so this overload adds no push promise handling.
    return sendAsync(request, responseBodyHandler, null, logParameters);
  }

  /**
   * Wraps HttpClient.sendAsync() for logging. 
   */
  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler, HttpResponse.PushPromiseHandler<T> pushPromiseHandler) {
    return sendAsync(request, responseBodyHandler, pushPromiseHandler, defaultLogParameters(request));
  }

  /**
   * Wraps HttpClient.sendAsync() for logging. 
   * Handles event and writes a log entry.
   * Optional parameter to override default logging parameters.
   */
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler, HttpResponse.PushPromiseHandler<T> pushPromiseHandler, LogParameters<T> logParameters) {
    RequestLogger<T> requestLogger = new RequestLogger<>(messageLogService, request, responseBodyHandler, logParameters);
    CompletableFuture<HttpResponse<T>> response = httpClient.sendAsync(requestLogger.getHttpRequest(), requestLogger.getBodyHandler(), pushPromiseHandler);
    // whenComplete hands setHttpResponse either (response, null) or (null, throwable) and returns
    // a future with the original outcome.
    return response.whenComplete(requestLogger::setHttpResponse);
  }

  /**
   * The message type is the raw URI path, so requests with different query strings share one type.
   */
  private static <T> LogParameters<T> defaultLogParameters(HttpRequest request) {
    return new LogParameters<>(request.uri().getPath());
  }

  /**
   * HttpClient logging by reference
   * 
   */
  private static class RequestLogger<T> {
    private final MessageLogService messageLogService;
    /**
     * Captured on the caller's thread so that callbacks on client threads can restore it through
     * ensureContext before logging.
     */
    private final ContextUtils.Context context;
    private final LogParameters<T> logParameters;
    /**
     * Kept so that log() can open a chain with the same id when the thread that writes the entry
     * has none open.
     */
    private final long messageChainId;
    /**
     * Empty when the request carries no body publisher; then the request counts as finished and
     * its size is logged as -1.
     */
    private final Optional<LoggingBodyPublisher> requestSaver;
    private final LoggingBodyHandler responseSaver;
    /**
     * Taken when the logger is created, just before the request is handed over, and used as the
     * entry's start time.
     */
    private final LocalDateTime startTime = LocalDateTime.now();

    private final HttpRequest httpRequest;

    private Optional<HttpResponse<T>> httpResponse = Optional.empty();
    private Optional<Throwable> httpException = Optional.empty();
    /**
     * log() can be reached from the request stream, the response stream and setHttpResponse, so
     * this flag keeps it to one entry.
     */
    private boolean logWritten;

    public RequestLogger(MessageLogService messageLogService, HttpRequest httpRequest, HttpResponse.BodyHandler<T> responseBodyHandler, LogParameters<T> logParameters) {
      this.context = ContextUtils.getContext();
      this.messageChainId = MessageChainUtils.getMessageChainId();
      this.messageLogService = messageLogService;
      this.logParameters = logParameters;

      // The policy only decides whether body bytes are kept. FULL and REQUEST_ONLY keep request
      // bytes, FULL and RESPONSE_ONLY keep response bytes; any other policy still counts sizes and
      // writes the entry, but with null body data.
      var policy = HttpInterceptor.CONTEXT_LOG_POLICY.get().orElse(LogPolicy.Policy.FULL);
      this.requestSaver = httpRequest.bodyPublisher()
          .map(b -> new LoggingBodyPublisher(b, policy == LogPolicy.Policy.FULL || policy == LogPolicy.Policy.REQUEST_ONLY));

      // Replace request with an intercepting version
      this.httpRequest = requestSaver
          .<HttpRequest>map(p -> new HttpRequestWrapper(httpRequest, p))
          .orElse(httpRequest);

      this.responseSaver = new LoggingBodyHandler(responseBodyHandler, policy == LogPolicy.Policy.FULL || policy == LogPolicy.Policy.RESPONSE_ONLY);
    }

    /**
     * Records the outcome under the captured context, merges callback metadata and then tries to
     * write the entry.
     */
    public void setHttpResponse(HttpResponse<T> httpResponse, Throwable throwable) {
      try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
        this.httpResponse = Optional.ofNullable(httpResponse);
        httpException = Optional.ofNullable(throwable);

        // A present response selects onResponse; otherwise onError gets the throwable. Each map
        // entry goes through addMetadata, so null keys or values are dropped, and a failing
        // callback is logged and skipped so later callbacks still run.
        if (httpResponse != null) {
          for (LogMetadataCallback<T> callback : logParameters.metadataCallbacks) {
            try {
              callback.onResponse(httpResponse).forEach(logParameters::addMetadata);
            }
            catch (RuntimeException e) {
              LOG.warn("Metadata callback failed", e);
            }
          }
        }
        else {
          for (LogMetadataCallback<T> callback : logParameters.metadataCallbacks) {
            try {
              callback.onError(throwable).forEach(logParameters::addMetadata);
            }
            catch (RuntimeException e) {
              LOG.warn("Metadata callback failed", e);
            }
          }
        }

        // A failing log write must not stand in for the call's own outcome.
        try {
          log();
        }
        catch (RuntimeException e) {
          LOG.warn("Writing the log entry failed", e);
        }
      }
    }

    public HttpRequest getHttpRequest() {
      return httpRequest;
    }

    public HttpResponse.BodyHandler<T> getBodyHandler() {
      return responseSaver;
    }

    // Note: Not valid for large files
    public synchronized void log() {
      if (logWritten) {
        // Already logged
        return;
      }
      if (httpException.isEmpty()) {
        // HTTP request was successful
        if (httpResponse.isEmpty()
            || !requestSaver.map(LoggingBodyPublisher::isDone).orElse(true)
            || !responseSaver.isDone()) {
          // Still working
          return;
        }
      }

      // If the delegate never subscribed to the request body, for instance because the call failed
      // before sending it, finishAndLog subscribes itself with no downstream; that subscriber
      // drains the publisher, and its onComplete or onError calls log() again.
      if (requestSaver.map(LoggingBodyPublisher::finishAndLog).orElse(false)) {
        // Log will be written another time
        // Ensure that body subscription gets finished and log triggers again
        return;
      }

      // Status is the HTTP code as text (404 gives "404"), else the exception's simple class name
      // (a ConnectException gives "ConnectException"), else "ERROR".
      String statusCode = httpResponse.map(HttpResponse::statusCode).map(Object::toString).orElse(httpException.map(Object::getClass).map(Class::getSimpleName).orElse("ERROR"));
      // 404 gives "Not Found" through Spring's HttpStatus; a code HttpStatus does not know, such
      // as 599, resolves to null and ends as "Unexpected failure", as does an exception with a
      // null message.
      String statusMessage = httpResponse.map(HttpResponse::statusCode).map(HttpStatus::resolve).map(HttpStatus::getReasonPhrase).orElse(httpException.map(Throwable::getMessage).orElse("Unexpected failure"));
      // When a chain is already open the resource is null, and try-with-resources then skips
      // close, so only a chain opened here is closed here.
      try (MessageChainUtils.MessageChain mc = MessageChainUtils.isMessageChainOpen() ? null : MessageChainUtils.startMessageChain(messageChainId)) {
        messageLogService.logZippedMessage(
            startTime,
            logParameters.messageType,
            httpRequest.uri().getScheme(),
            httpRequest.uri().toString(),
            messageLogService.getApplicationName(),
            logParameters.targetSystem.orElse(httpRequest.uri().getHost()),
            logParameters.direction.orElseGet(() -> "GET".equalsIgnoreCase(httpRequest.method()) ? MessageLog.Direction.INBOUND : MessageLog.Direction.OUTBOUND),
            requestSaver.map(LoggingBodyPublisher::getSize).orElse(-1),
            requestSaver.map(LoggingBodyPublisher::getData).orElse(null),
            httpRequest.headers().map(),
            responseSaver.getSize(),
            responseSaver.getData(),
            httpResponse.map(HttpResponse::headers).map(HttpHeaders::map).orElse(Map.of()),
            statusCode,
            statusMessage,
            logParameters.metadata
        );
      }
      // Set only after logZippedMessage returns; if it throws, the flag stays false and a later
      // trigger can try again.
      logWritten = true;
    }

    /**
     * Body publisher wrapper that holds a subscriber to gather data
     */
    private class LoggingBodyPublisher implements HttpRequest.BodyPublisher {
      private final HttpRequest.BodyPublisher bodyPublisher;
      private final boolean logRequest;
      /**
       * Null until the client subscribes; each subscribe replaces it, so size and data describe
       * the latest subscription.
       */
      private LoggingRequestSubscriber subscriber;

      public LoggingBodyPublisher(HttpRequest.BodyPublisher bodyPublisher, boolean logRequest) {
        this.bodyPublisher = bodyPublisher;
        this.logRequest = logRequest;
      }

      @Override
      public void subscribe(Flow.Subscriber<? super ByteBuffer> subscriber) {
        // The client's subscriber is wrapped so every buffer is counted and copied before it is
        // forwarded.
        this.subscriber = new LoggingRequestSubscriber(subscriber, logRequest);
        bodyPublisher.subscribe(this.subscriber);
      }

      @Override
      public long contentLength() {
        // The declared length passes through unchanged so the client frames the request exactly as
        // it would for the original publisher.
        return bodyPublisher.contentLength();
      }

      /**
       * Pull data stream to completion and log
       */
      public boolean finishAndLog() {
        // Returns true only when it had to start the subscription itself, with a null downstream,
        // which tells log() to wait for that stream.
        boolean result = subscriber == null;
        if (result) {
          subscribe(null);
        }
        return result;
      }

      public boolean isDone() {
        // A declared length of -1 (unknown) is not zero, so such a body counts as done only after
        // its subscriber finishes.
        if (contentLength() == 0) {
          // Nothing to do if there is no content
          return true;
        }
        
        // Something was initiated, wait for subscriber.onComplete()
        return subscriber != null && subscriber.done;
      }

      public int getSize() {
        // Falls back to the declared length when nothing subscribed, which is -1 for an unknown
        // length.
        return subscriber != null ? subscriber.size : (int) contentLength();
      }

      public byte[] getData() {
        // The returned bytes are gzip-compressed and complete only after the subscriber has closed
        // its channel.
        return logRequest && subscriber != null ? subscriber.bout.toByteArray() : null;
      }
    }

    /**
     * Body publisher wrapper subscriber. Forces HTTP request
     * to log once stream is completed. Also forwards
     * data to another subscriber if one is provided.
     */
    private class LoggingRequestSubscriber implements Flow.Subscriber<ByteBuffer> {
      /**
       * Volatile because cancel can clear it on a different thread from the one calling onNext.
       */
      private volatile Flow.Subscriber<? super ByteBuffer> downstreamSubscriber;
      private final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      /**
       * Writes pass through a GZIPOutputStream into bout; closing the channel closes that stream
       * and writes the gzip trailer.
       */
      private final WritableByteChannel channel;
      private final boolean logRequest;
      /**
       * Counts uncompressed bytes, whether or not they are kept.
       */
      private int size;
      private boolean done;

      public LoggingRequestSubscriber(Flow.Subscriber<? super ByteBuffer> downstreamSubscriber, boolean logRequest) {
        this.downstreamSubscriber = downstreamSubscriber;
        this.logRequest = logRequest;
        try {
          // The GZIPOutputStream constructor writes the gzip header and can throw IOException,
          // rethrown here as unchecked.
          channel = Channels.newChannel(new GZIPOutputStream(bout));
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public void onSubscribe(Flow.Subscription subscription) {
        // The downstream is null only when finishAndLog started the stream; then this subscriber
        // drains everything itself. Otherwise the downstream controls demand through the wrapping
        // subscription.
        if (downstreamSubscriber != null) {
          downstreamSubscriber.onSubscribe(new MockSubscription(subscription));
        }
        else {
          subscription.request(Long.MAX_VALUE);
        }
      }

      private void removeDownstream() {
        this.downstreamSubscriber = null;
      }

      @Override
      public void onNext(ByteBuffer buffer) {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
          try {
            // duplicate() gives the channel its own position, so copying does not consume the
            // bytes the downstream reads next.
            size += buffer.remaining();
            if (logRequest) {
              channel.write(buffer.duplicate());
            }
          }
          catch (IOException e) {
            // Should not happen in most cases (technically may happen on OOM)
            throw new UncheckedIOException("Could not write to channel", e);
          }

          // A failing downstream is logged without its exception and ignored, so capturing
          // continues to the end of the stream.
          try {
            if (downstreamSubscriber != null) {
              downstreamSubscriber.onNext(buffer);
            }
          }
          catch (RuntimeException e) {
            // Ignore downstream failures
            LOG.warn("Downstream Subscriber.onNext() failed");
          }
        }
      }

      @Override
      public void onError(Throwable throwable) {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
          try {
            // Closing first finishes the gzip data, so log() reads complete bytes.
            channel.close();
          }
          catch (IOException | RuntimeException e) {
            // Should not happen in most cases (technically may happen on OOM)
            LOG.error("Could not close channel on error", e);
          }

          // done is set before log() so the readiness check sees this stream as finished; the
          // downstream hears about the failure only after the log attempt.
          done = true;
          log();

          if (downstreamSubscriber != null) {
            downstreamSubscriber.onError(throwable);
          }
          removeDownstream();
        }
      }

      @Override
      public void onComplete() {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
          try {
            channel.close();
          }
          catch (IOException | RuntimeException e) {
            // Should not happen in most cases (technically may happen on OOM)
            LOG.error("Could not close channel", e);
          }

          // Same order as onError: finish the gzip data, mark done, try the log, then tell the
          // downstream.
          done = true;
          log();

          if (downstreamSubscriber != null) {
            downstreamSubscriber.onComplete();
          }
          removeDownstream();
        }
      }

      /**
       * A downstream cancel does not cancel upstream: it detaches the downstream and requests the
       * rest, so the logger still sees the whole body and reaches onComplete.
       */
      private class MockSubscription implements Flow.Subscription {
        private final Flow.Subscription subscription;

        public MockSubscription(Flow.Subscription subscription) {
          this.subscription = subscription;
        }

        @Override
        public void request(long n) {
          subscription.request(n);
        }

        @Override
        public void cancel() {
          removeDownstream();

          // Pull data stream to completion and log
          subscription.request(Long.MAX_VALUE);
        }
      }
    }

    /**
     * Body handler wrapper that hands over a subscriber
     * that gathers data stream. The subscriber then
     * forces the log after incoming stream is completed.
     */
    public class LoggingBodyHandler implements HttpResponse.BodyHandler<T> {
      private final HttpResponse.BodyHandler<T> downstreamBodyHandler;
      private final boolean logResponse;
      /**
       * Set by apply when the client has response headers; it stays null when the exchange fails
       * before then.
       */
      private LoggingBodySubscriber subscriber;

      public LoggingBodyHandler(HttpResponse.BodyHandler<T> downstream, boolean logResponse) {
        this.downstreamBodyHandler = downstream;
        this.logResponse = logResponse;
      }

      @Override
      public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
        // The caller's subscriber is created first so its body stage can be returned as this
        // wrapper's body.
        var downstreamSubscriber = downstreamBodyHandler.apply(responseInfo);
        subscriber = new LoggingBodySubscriber(downstreamSubscriber, logResponse);
        return subscriber;
      }

      public boolean isDone() {
        return subscriber != null && subscriber.done;
      }

      public int getSize() {
        // -1 means no response body subscriber was ever created.
        return subscriber != null ? subscriber.size : -1;
      }

      public byte[] getData() {
        return logResponse && subscriber != null ? subscriber.bout.toByteArray() : null;
      }
    }

    /**
     * Body subscriber wrapper. Forces HTTP request
     * to log once stream is completed. Also forwards
     * data to given downstream subscriber.
     */
    private class LoggingBodySubscriber implements HttpResponse.BodySubscriber<T> {
      /**
       * Volatile for the same reason as on the request side: cancel clears it while onNext may be
       * reading it.
       */
      private volatile HttpResponse.BodySubscriber<T> downstreamSubscriber;
      private final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      private final WritableByteChannel channel;
      private int size;
      private boolean done;

      private final CompletionStage<T> body;
      private final boolean logResponse;

      public LoggingBodySubscriber(HttpResponse.BodySubscriber<T> downstreamSubscriber, boolean logResponse) {
        this.downstreamSubscriber = downstreamSubscriber;
        // The body stage is captured now so getBody keeps working after removeDownstream has
        // cleared the field.
        body = downstreamSubscriber.getBody();
        this.logResponse = logResponse;

        try {
          channel = Channels.newChannel(new GZIPOutputStream(bout));
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public void onSubscribe(Flow.Subscription subscription) {
        // The downstream is always present at subscription time, so demand is always driven by the
        // caller's subscriber.
        downstreamSubscriber.onSubscribe(new MockSubscription(subscription));
      }

      private void removeDownstream() {
        this.downstreamSubscriber = null;
      }

      @Override
      public void onNext(List<ByteBuffer> items) {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
          // Each buffer in the batch is counted; buffers of 8192 and 100 bytes add 8292 to size.
          for (ByteBuffer buffer : items) {
            try {
              size += buffer.remaining();

              if (logResponse) {
                channel.write(buffer.duplicate());
              }
            }
            catch (IOException e) {
              // Should not happen in most cases (technically may happen on OOM)
              throw new UncheckedIOException("Could not write to channel", e);
            }
          }

          try {
            if (downstreamSubscriber != null) {
              downstreamSubscriber.onNext(items);
            }
          }
          catch (RuntimeException e) {
            // Ignore downstream failures
            LOG.warn("Downstream BodySubscriber.onNext() failed");
          }
        }
      }

      @Override
      public void onError(Throwable throwable) {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
          try {
            channel.close();
          }
          catch (IOException | RuntimeException e) {
            // Should not happen in most cases (technically may happen on OOM)
            LOG.error("Could not close channel on error", e);
          }

          done = true;
          // Logging happens before the downstream learns of the error, so the entry attempt comes
          // before the caller sees the failure.
          log();

          if (downstreamSubscriber != null) {
            downstreamSubscriber.onError(throwable);
          }
          removeDownstream();
        }
      }

      @Override
      public void onComplete() {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
          try {
            channel.close();
          }
          catch (IOException | RuntimeException e) {
            // Should not happen in most cases (technically may happen on OOM)
            LOG.error("Could not close channel", e);
          }

          done = true;
          log();

          if (downstreamSubscriber != null) {
            downstreamSubscriber.onComplete();
          }
          removeDownstream();
        }
      }

      @Override
      public CompletionStage<T> getBody() {
        // Returns the stage captured from the caller's subscriber, so the response body value is
        // whatever that subscriber produces.
        return body;
      }

      private class MockSubscription implements Flow.Subscription {
        private final Flow.Subscription subscription;

        public MockSubscription(Flow.Subscription subscription) {
          this.subscription = subscription;
        }

        @Override
        public void request(long n) {
          subscription.request(n);
        }

        @Override
        public void cancel() {
          // As on the request side, cancel only detaches the caller and keeps pulling data, so the
          // response body is still counted, copied and logged.
          removeDownstream();

          // Pull data stream to completion and log
          subscription.request(Long.MAX_VALUE);
        }
      }
    }
  }

  /**
   * Use in LoggingHttpClient.send/sendAsync for overriding default log parameters.
   */
  public static class LogParameters<T> {
    private final String messageType;
    /**
     * setHttpResponse appends callback output to this same list, so one LogParameters reused
     * across calls collects metadata from all of them.
     */
    private final List<MessageLogMetadata> metadata = new ArrayList<>();
    private final List<LogMetadataCallback<T>> metadataCallbacks = new ArrayList<>();
    private Optional<String> targetSystem = Optional.empty();
    private Optional<MessageLog.Direction> direction = Optional.empty();

    public LogParameters(String messageType) {
      this.messageType = messageType;
    }

    /**
     * A null key or value is ignored; other values are stored with toString, e.g.
     * addMetadata("ATTEMPT", 3) stores "3". A failure while building the entry is logged and
     * skipped.
     */
    public LogParameters<T> addMetadata(String key, Object value) {
      if (key != null && value != null) {
        try {
          metadata.add(new MessageLogMetadata(key, value.toString()));
        }
        catch (RuntimeException e) {
          LOG.warn("Could not add metadata for key {}", key, e);
        }
      }
      return this;
    }

    /**
     * A null callback is ignored; callbacks run in the order they were added.
     */
    public LogParameters<T> addMetadataCallback(LogMetadataCallback<T> callback) {
      if (callback != null) {
        this.metadataCallbacks.add(callback);
      }
      return this;
    }

    /**
     * Null clears the override, and log() then uses the request URI's host.
     */
    public LogParameters<T> setTargetSystem(String targetSystem) {
      this.targetSystem = Optional.ofNullable(targetSystem);
      return this;
    }

    /**
     * Null clears the override, and log() then picks INBOUND for GET and OUTBOUND for any other
     * method.
     */
    public LogParameters<T> setDirection(MessageLog.Direction direction) {
      this.direction = Optional.ofNullable(direction);
      return this;
    }
  }

  /**
   * Wrapper for incoming HTTP request.
   * Needed for simple request payload interception.
   */
  private static class HttpRequestWrapper extends HttpRequest {
    /**
     * Every accessor forwards to the wrapped request except bodyPublisher, which returns the
     * logging publisher.
     */
    private final HttpRequest httpRequest;
    private final Optional<HttpRequest.BodyPublisher> bodyPublisher;

    public HttpRequestWrapper(HttpRequest httpRequest, HttpRequest.BodyPublisher bodyPublisher) {
      this.httpRequest = httpRequest;
      this.bodyPublisher = Optional.ofNullable(bodyPublisher);
    }

    @Override
    public Optional<BodyPublisher> bodyPublisher() {
      return bodyPublisher;
    }

    @Override
    public String method() {
      return httpRequest.method();
    }

    @Override
    public Optional<Duration> timeout() {
      return httpRequest.timeout();
    }

    @Override
    public boolean expectContinue() {
      return httpRequest.expectContinue();
    }

    @Override
    public URI uri() {
      return httpRequest.uri();
    }

    @Override
    public Optional<Version> version() {
      return httpRequest.version();
    }

    @Override
    public HttpHeaders headers() {
      return httpRequest.headers();
    }
  }

  /**
   * Used for injecting data to the log entry using response or error
   */
  public static interface LogMetadataCallback<T> {
    
    /**
     * Metadata from successful response
     */
    public Map<String, ?> onResponse(HttpResponse<T> response);

    /**
     * Metadata from exceptional response
     */
    public default Map<String, ?> onError(Throwable throwable) {
      // The default adds nothing on failure, so implementations need only onResponse, which is
      // also the only method a lambda implements.
      return Map.of();
    }
  }
}
