/*
 * Sets up per-request context around Spring MVC handler calls. Before a handler runs, it copies
 * the authenticated user and the handler's bean type into context attributes, authenticates the
 * Authorization header, and checks a permission named after the handler method. After completion,
 * it fills in log policy, message type, result state and user metadata. The attributes are shared
 * with other code through the static setters, so handler code can set values that afterCompletion
 * would otherwise infer.
 */
package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.auth.AuthorizationService;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.log.LogPolicy;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.attribute.ContextAttribute;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Interceptor that sets up context for HTTP requests
 */
@Component
public class HttpInterceptor implements HandlerInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(HttpInterceptor.class);

    /**
     * Every key is prefixed with HttpLoggerFilter's class name, so code that reads these
     * attributes by name must use that prefix.
     */
    public static final ContextAttribute<String> CONTEXT_SOURCE_SYSTEM = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".SourceSystem", String.class);
    public static final ContextAttribute<String> CONTEXT_BEAN_TYPE_NAME = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".BeanTypeName", String.class);
    public static final ContextAttribute<MetadataHolder> CONTEXT_LOG_META_DATA = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".LogMetadata", MetadataHolder.class);
    public static final ContextAttribute<LogPolicy.Policy> CONTEXT_LOG_POLICY = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".LogPolicy", LogPolicy.Policy.class);
    public static final ContextAttribute<String> CONTEXT_MESSAGE_TYPE = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".MessageType", String.class);
    public static final ContextAttribute<ResultState> CONTEXT_RESULT_STATE = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".ResultState", ResultState.class);
    public static final ContextAttribute<String> CONTEXT_AUTH_USER = new ContextAttribute<>(HttpLoggerFilter.class.getName() + ".AuthUser", String.class);


    /**
     * Plain string names let servlet code pass values as request attributes; preHandle reads the
     * user through ATTRIBUTE_AUTH_USER.
     */
    public static final String ATTRIBUTE_AUTH_USER = CONTEXT_AUTH_USER.name();
    public static final String ATTRIBUTE_SOURCE_SYSTEM = CONTEXT_SOURCE_SYSTEM.name();

    private static final ResultState UNAUTHORIZED_ACCESS = ResultState.failed("Unauthorized access");

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Returning false stops the interceptor chain, so no handler runs for a request that
        // arrives outside a context.
        if (!ContextUtils.withinContext()) {
            return false;
        }

        String user = ((String) request.getAttribute(ATTRIBUTE_AUTH_USER));
        if (user != null) {
            CONTEXT_AUTH_USER.set(user);
        }

        // Only controller methods are authenticated and permission-checked; other handler types
        // pass through unchecked.
        if (handler instanceof HandlerMethod) {

            HandlerMethod method = ((HandlerMethod) handler);

            CONTEXT_BEAN_TYPE_NAME.set(method.getBeanType().getName());

            authorizationService.authenticate(request.getHeader("Authorization"));
            // The permission is the declaring class's simple name and the method name, e.g. method
            // list in class OrderController gives "OrderController::list".
            String permission = String.format("%s::%s", method.getMethod().getDeclaringClass().getSimpleName(), method.getMethod().getName());
            if (!authorizationService.hasPermission(permission)) {
                // Recording UNAUTHORIZED_ACCESS lets later readers of the result state see the
                // denial, and returning false keeps the handler from running.
                response.sendError(403);
                CONTEXT_RESULT_STATE.set(UNAUTHORIZED_ACCESS);
                return false;
            }
        }

        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {

        if (!ContextUtils.withinContext()) {
            return;
        }

        // Moves the user recorded in preHandle into the log metadata.
        CONTEXT_AUTH_USER.get().ifPresent(u -> addMetadata("AuthUser", u));

        if (handler instanceof HandlerMethod) {
            HandlerMethod method = ((HandlerMethod) handler);
            // computeIfAbsent keeps a policy or message type already set during handling through
            // setLogPolicy or setMessageType; the annotation is read only when none was set.
            CONTEXT_LOG_POLICY.computeIfAbsent(() -> getLogPolicy(method));
            CONTEXT_MESSAGE_TYPE.computeIfAbsent(() -> getMessageType(method));
            CONTEXT_RESULT_STATE.set(inferEndState(response, ex));
        }
    }

    private static ResultState inferEndState(HttpServletResponse response, Exception ex) {

        Optional<ResultState> resultState = CONTEXT_RESULT_STATE.get();

        // An exception overrides a missing or successful state: an ok state plus an exception
        // gives a failed state with the exception text. A state that is already failed is kept as
        // it is.
        if ((ex != null) && resultState.map(ResultState::getState).map(TaskStatus.TaskState::isSuccess).orElse(true)) {
            //Exception raised, but no error result set
            return ResultState.failed("%s", ex);
        }

        if (resultState.isPresent()) {
            //Result already set
            return resultState.get();
        }

        // No result set - just give a trivial result based on response code
        HttpStatus status = HttpStatus.resolve(response.getStatus());
        // resolve returns null for codes Spring does not know. For example, 499 gives the reason
        // "?" and, being at least 400, a failed result; 200 gives ok with "OK".
        String reason = (status != null) ? status.getReasonPhrase() : "?";
        if (response.getStatus() >= 400) {
            return ResultState.failed("%s", reason);
        } else {
            return ResultState.ok("%s", reason);
        }
    }

    /**
     * Null when the handler method has no LogPolicy annotation, which leaves the policy unset.
     */
    private static LogPolicy.Policy getLogPolicy(HandlerMethod method) {
        return Optional.ofNullable(method.getMethodAnnotation(LogPolicy.class))
            .map(LogPolicy::value)
            .orElse(null);
    }

    /**
     * "?" marks a handler without a MessageType annotation.
     */
    private static String getMessageType(HandlerMethod method) {
        return Optional.ofNullable(method.getMethodAnnotation(MessageType.class))
            .map(MessageType::value)
            .orElse("?");
    }

    public static void setMessageType(String messageType) {
        CONTEXT_MESSAGE_TYPE.set(messageType);
    }

    public static void setLogPolicy(LogPolicy.Policy policy) {
        CONTEXT_LOG_POLICY.set(policy);
    }

    public static void setResultState(ResultState resultState) {
        CONTEXT_RESULT_STATE.set(resultState);
    }

    /**
     * Null keys or values are dropped. Values are stored as their toString text in insertion
     * order, and the holder is created on first use. A RuntimeException is only logged, so adding
     * metadata does not break request handling.
     */
    public static void addMetadata(String key, Object value) {
        if ((key == null) || (value == null)) {
            return;
        }
        try {
            CONTEXT_LOG_META_DATA.computeIfAbsent(MetadataHolder::new).metadata().put(key, value.toString());
        } catch (RuntimeException e) {
            LOG.warn("Failed adding metadata {}='{}'", key, value, e);
        }
    }

    record MetadataHolder(Map<String, String> metadata) {
        MetadataHolder() {
            this(new LinkedHashMap<>());
        }

        /**
         * Turns each entry into a MessageLogMetadata, keeping insertion order.
         */
        List<MessageLogMetadata> toMessageLogMetadata() {
            List<MessageLogMetadata> results = new ArrayList<>(metadata.size());
            metadata.forEach((k, v) -> results.add(new MessageLogMetadata(k, v)));
            return results;
        }
    }
}
