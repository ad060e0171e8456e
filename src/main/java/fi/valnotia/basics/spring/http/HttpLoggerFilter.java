/*
 * Logs every HTTP exchange that passes through the servlet chain as one message log entry.
 * doFilterInternal wraps the request and response so their bodies can be captured, runs the rest
 * of the chain, then reads what the handlers left in the HttpInterceptor context values (log
 * policy, message type, result state, metadata, source system). The log policy decides which
 * bodies are kept, and NONE skips the entry. The entry is written in the finally block, so a
 * request whose chain throws is still logged, with its failure message, before the exception is
 * rethrown.
 */
package fi.valnotia.basics.spring.http;

import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_BEAN_TYPE_NAME;
import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_LOG_META_DATA;
import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_LOG_POLICY;
import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_MESSAGE_TYPE;
import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_RESULT_STATE;
import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_SOURCE_SYSTEM;
import static fi.valnotia.utils.NullSafetyUtils.denull;

import fi.valnotia.basics.spring.http.HttpInterceptor.MetadataHolder;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.log.LogPolicy;
import fi.valnotia.basics.spring.log.LogPolicy.Policy;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLog.Direction;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.basics.spring.util.MessageChainUtils.MessageChain;
import fi.valnotia.utils.timing.GroupingStopWatch;
import fi.valnotia.utils.timing.TimingUtils;
import fi.valnotia.utils.timing.TimingUtils.AutoCloser;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class HttpLoggerFilter extends OncePerRequestFilter {

    /**
     * Header names scanned in this order for forwarded client addresses.
     */
    private static final List<String> CLIENT_IP_HEADERS = Arrays.asList("X-Forwarded-For", "c-ip");
    /**
     * Built on a case-insensitive TreeSet so "authorization" or "AUTHORIZATION" is redacted as
     * well as "Authorization".
     */
    private static final Set<String> REDACTED_HEADERS;
    static {
        REDACTED_HEADERS = Arrays.asList("Authorization").stream()
            .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
    }

    private final MessageLogService messageLogService;
    private final AntPathMatcher pathMatcher;
    /**
     * Ant path pattern to default policy, used only when the handler set no policy in the context.
     */
    private final Map<String,LogPolicy.Policy> logPolicyDefaults;

    @Autowired
    public HttpLoggerFilter(MessageLogService messageLogService, HttpLoggerFilterProperties properties) {
        this.pathMatcher = new AntPathMatcher();
        this.messageLogService = messageLogService;
        this.logPolicyDefaults = properties.getLogPolicyDefaults();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {

        // The timer and message chain are closed when this block ends, after the finally block
        // below has read the timer.
        try (AutoCloser t = TimingUtils.createTimer();
             MessageChain mc = MessageChainUtils.startMessageChain()) {

            // POST requests are logged as INBOUND and every other method as OUTBOUND.
            MessageLog.Direction direction = "POST".equalsIgnoreCase(request.getMethod()) ? Direction.INBOUND : Direction.OUTBOUND;
            LocalDateTime start = LocalDateTime.now();
            // Starts as FULL so that a chain that throws before the policy is read is still
            // logged, though with no bodies.
            LogPolicy.Policy policy = LogPolicy.Policy.FULL;

            String address = buildAddress(request);
            // Request headers are read before the chain runs, from the unwrapped request.
            Map<String,String> requestHeaders = requestHeadersToString(request);

            LoggingServletRequestWrapper requestWrapper = new LoggingServletRequestWrapper(request);
            LoggingServletResponseWrapper responseWrapper = new LoggingServletResponseWrapper(response);
            byte[] responseContent = null;
            int responseLength = -1;
            byte[] requestContent = null;
            int requestLength = -1;
            String messageType = "-";
            List<String> ips = parseClientIpHeaders(request);
            // The list always ends with the remote address, so it is never empty and "?" is not
            // reached.
            String sourceSystem = ips.stream().findFirst().orElse("?");
            Map<String,String> responseHeaders = Collections.emptyMap();
            ResultState state = ResultState.FAILED_UNKNOWN;

            try {
                filterChain.doFilter(requestWrapper, responseWrapper);
                // Context values are read only after doFilter, because the handlers set them while
                // the chain runs.
                policy = CONTEXT_LOG_POLICY.get().orElseGet(() -> getDefaultLogPolicy(request.getRequestURI()));
                if (policy == LogPolicy.Policy.NONE) {
                    // Returning still runs the finally block, which destroys the timer but writes
                    // no entry for NONE.
                    return;
                }
                // Bodies are taken only for the policies that include them; the lengths are
                // recorded for every policy.
                requestContent = policy == LogPolicy.Policy.FULL || policy == LogPolicy.Policy.REQUEST_ONLY ? 
                        requestWrapper.getGzippedRequest() : null;
                requestLength = requestWrapper.getRequestLength();
                responseContent = policy == LogPolicy.Policy.FULL || policy == LogPolicy.Policy.RESPONSE_ONLY ? 
                        responseWrapper.getGzippedResponse() : null;
                responseLength = responseWrapper.getResponseLength();
                messageType = CONTEXT_MESSAGE_TYPE.get().orElse("?");
                state = CONTEXT_RESULT_STATE.get().orElse(ResultState.FAILED_UNKNOWN);
                responseHeaders = responseHeadersToString(response);
            } catch (IOException | RuntimeException e) {
                // A failure state the handler already set is kept; only the default FAILED_UNKNOWN
                // is replaced by the exception's class and message.
                if (state == ResultState.FAILED_UNKNOWN) {
                    state = ResultState.failed("%s: %s", e.getClass().getSimpleName(), e.getMessage());
                }
                throw e;
            } catch (ServletException e) {
                if (state == ResultState.FAILED_UNKNOWN) {
                    // The state text comes from e's cause as picked by denull, with e itself
                    // passed as the alternative.
                    Throwable cause = denull(e.getCause(), e);
                    state = ResultState.failed("%s: %s", cause.getClass().getSimpleName(), cause.getMessage());
                }
                throw e;
            } finally {
                // The timer is destroyed whether or not logging happens, and its breakdown is
                // logged under the handler bean's logger only when that name is in the context.
                GroupingStopWatch stopWatch = TimingUtils.destroyTimer();
                CONTEXT_BEAN_TYPE_NAME.get()
                        .map(LoggerFactory::getLogger)
                        .ifPresent(l -> l.info("Time breakdown:\n:{}", stopWatch));

                if (policy != LogPolicy.Policy.NONE) {
                    int status = responseWrapper.getStatus();

                    List<MessageLogMetadata> metadata = CONTEXT_LOG_META_DATA.get()
                            .orElseGet(MetadataHolder::new)
                            .toMessageLogMetadata();

                    // Both entries are added when the first forwarded address differs from the
                    // remote address, e.g. forwarded "a, b" from proxy c gives SourceIp c and
                    // ClientIp a.
                    if (!sourceSystem.equals(request.getRemoteAddr())) {
                        metadata.add(new MessageLogMetadata("SourceIp", request.getRemoteAddr()));
                    }
                    if (!ips.get(0).equals(request.getRemoteAddr())) {
                        metadata.add(new MessageLogMetadata("ClientIp", ips.get(0)));
                    }

                    // A source system set in the context takes precedence over the first forwarded
                    // address.
                    messageLogService.logZippedMessage(start, messageType, "http", address, 
                            CONTEXT_SOURCE_SYSTEM.get().orElse(sourceSystem), messageLogService.getApplicationName(), direction, 
                            requestLength, requestContent, requestHeaders, 
                            responseLength, responseContent, responseHeaders,  
                            Integer.toString(status), state.getMessage(), 
                            metadata);
                }
            }
        }
    }

    private Policy getDefaultLogPolicy(String requestPath) {
        return logPolicyDefaults.entrySet()
                .stream()
                .filter(e -> pathMatcher.match(e.getKey(), requestPath))
                .findFirst()
                .map(Entry::getValue)
                .orElse(Policy.FULL);
    }

    /**
     * Collects addresses from each client IP header split on commas, then appends the remote
     * address; "X-Forwarded-For: a, b" with remote c gives [a, b, c].
     */
    private static List<String> parseClientIpHeaders(HttpServletRequest request) {
        List<String> results = new ArrayList<>();
        for (String header : CLIENT_IP_HEADERS) {
            String value = request.getHeader(header);
            if (value == null || value.isEmpty()) {
                continue;
            }
            Collections.addAll(results, value.split("\\s*,\\s*"));
        }
        results.add(request.getRemoteAddr());
        return results;
    }

    private static String buildAddress(HttpServletRequest request) {
        // getRequestURL returns a new buffer, so appending the query does not change the request.
        StringBuffer address = request.getRequestURL();
        if (request.getQueryString() != null) {
            address.append('?').append(request.getQueryString());
        }
        return address.toString();
    }

    /**
     * Joins repeated header values with "; " and keeps the container's header order.
     */
    private static Map<String, String> requestHeadersToString(HttpServletRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<String> keys = request.getHeaderNames();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (REDACTED_HEADERS.contains(key)) {
                headers.put(key, "[REDACTED]");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            Enumeration<String> values = request.getHeaders(key);
            while (values.hasMoreElements()) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(values.nextElement());
            }
            headers.put(key, builder.toString());
        }
        return headers;
    }

    /**
     * Read after the chain so headers set by the handler are included.
     */
    private static Map<String, String> responseHeadersToString(HttpServletResponse response) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String key : response.getHeaderNames()) {
            StringBuilder builder = new StringBuilder();
            for (String value : response.getHeaders(key)) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(value);
            }
            headers.put(key, builder.toString());
        }
        return headers;
    }

}
