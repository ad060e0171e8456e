/*
 * Keeps a message chain id per context as a Long attribute and mirrors it as a string into the
 * SLF4J MDC, so log lines carry it. startMessageChain ensures a context, sets or clears the id,
 * and returns a MessageChain whose close clears the id and then closes the context.
 * getMessageChainId allocates an id from the injected service on first use within a context and
 * stores it, so later calls in that context see the same value. The service lives in a static
 * field filled by Spring through the instance setter; until then getMessageChainId returns -1.
 */
package fi.valnotia.basics.spring.util;

import fi.valnotia.basics.spring.common.MessageChainService;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.TagUtils;
import fi.valnotia.utils.attribute.ContextAttribute;
import fi.valnotia.utils.attribute.Slf4jMdcAttribute;
import fi.valnotia.utils.attribute.TypedAttribute;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Utility to group and trace application messages.
 * <p>
 * Message chain id generation is done by an instance of MessageChainService, and
 * the id is attached to the current context using MESSAGE_CHAIN_ID.
 * <p>
 * Usage:
 * <pre>
 * try (MessageChain messageChain = MessageChainUtils.startMessageChain()) {
 *
 * }
 * </pre>
 *
 * NOTE: Usually, it would make sense to create MessageChain in the oldest use of context, i.e., probably at the start
 * of a thread.
 */
@Lazy(false)
@Component
public class MessageChainUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MessageChainUtils.class);

    public static final MessageChainIdTag TAG = new MessageChainIdTag();
    public static final String MESSAGE_CHAIN_ID = "MessageChainId";

    private static final TypedAttribute<Long> CONTEXT_MESSAGE_CHAIN_ID = new ContextAttribute<>(MESSAGE_CHAIN_ID, Long.class);
    private static final TypedAttribute<String> MDC_MESSAGE_CHAIN_ID = new Slf4jMdcAttribute(
            MESSAGE_CHAIN_ID);

    private static MessageChainService messageChainService;

    private MessageChainUtils() {
    }

    public static MessageChain startMessageChain() {
        return startMessageChain(null);
    }

    /**
     * The context is ensured before the id is set because the id lives in it; null clears any
     * leftover id so one is allocated lazily later, while a given id continues an existing chain.
     */
    public static MessageChain startMessageChain(Long messageChainId) {
        LOG.trace("{}: START Message chain", Thread.currentThread().threadId());
        MessageChain result = new MessageChain(ContextUtils.ensureContext());
        setMessageChainId(messageChainId);
        return result;
    }

    /**
     * A -1 result is never stored, so a later call can still get a real id once a context exists
     * and the service is set.
     */
    public static long getMessageChainId() {
        if (!ContextUtils.withinContext()) {
            LOG.error("Trying to get message chain id without a context");
            return -1;
        }

        Long result = CONTEXT_MESSAGE_CHAIN_ID.get().orElse(null);
        if (result == null) {
            if (messageChainService == null) {
                LOG.error("Message chain service has not been set, defaulting to -1");
                return -1;
            }

            result = messageChainService.getNextValue();
            setMessageChainId(result);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: Message chain ID == {}", Thread.currentThread().threadId(), result);
        }
        return result;
    }

    /**
     * Reports false right after startMessageChain() with no id, until getMessageChainId allocates
     * one.
     */
    public static boolean isMessageChainOpen() {
        return CONTEXT_MESSAGE_CHAIN_ID.get().isPresent();
    }

    /**
     * The context attribute and the MDC entry are always set or removed together, keeping log
     * output in step with the context.
     */
    private static void setMessageChainId(Long messageChainId) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: Message chain ID {} => {}", Thread.currentThread().threadId(),
                    CONTEXT_MESSAGE_CHAIN_ID.get().orElse(null), messageChainId);
        }
        if (messageChainId == null) {
            CONTEXT_MESSAGE_CHAIN_ID.remove();
            MDC_MESSAGE_CHAIN_ID.remove();
        } else {
            CONTEXT_MESSAGE_CHAIN_ID.set(messageChainId);
            MDC_MESSAGE_CHAIN_ID.set(messageChainId.toString());
        }
    }

    public static class MessageChain implements AutoCloseable {

        private final ContextUtils.ContextCloser contextCloser;

        /**
         * A null closer is tolerated by close.
         */
        public MessageChain(ContextUtils.ContextCloser contextCloser) {
            this.contextCloser = contextCloser;
        }

        @Override
        public void close() {
            // The id is cleared while the context is still open, before the closer runs.
            setMessageChainId(null);
            if (contextCloser != null) {
                contextCloser.close();
            }
            LOG.trace("{}: CLOSE Message chain", Thread.currentThread().threadId());
        }
    }

    private static class MessageChainIdTag extends TagUtils.Tag {

        public MessageChainIdTag() {
            super(Pattern.compile("@MessageChainId@", Pattern.CASE_INSENSITIVE));
        }

        @Override
        protected String replace(final String occurence) {
            return String.valueOf(getMessageChainId());
        }
    }

    /**
     * An instance setter writing a static field, so static callers get the service once Spring
     * wires this component.
     */
    @Autowired
    public void setMessageChainService(MessageChainService messageChainService) {
        MessageChainUtils.messageChainService = messageChainService;
    }

}
