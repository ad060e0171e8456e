/*
 * Runs a triggerable class named by a trigger URI, passing it the message as string parameters
 * converted to the argument types the trigger service reports for that class. The parameters come
 * from the message's tag-replaced target config properties, its metadata and its unzipped body,
 * and the returned result state decides between a success and an error result. Each attempt is
 * written to the message log in the finally block. The class-level NOT_SUPPORTED propagation runs
 * these calls outside any surrounding transaction.
 */
package fi.valnotia.basics.spring.messaging.sender;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.basics.spring.triggerable.TriggerService;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.GzipUtils;
import fi.valnotia.utils.arg.Arg;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(propagation = Propagation.NOT_SUPPORTED)
public class TriggerSender implements Sender {

    private static final String PROPERTY_BODY_PARAMETER_NAME = "BodyParameterName";

    private final MessageLogService messageLogService;
    private final TriggerService triggerService;

    @Autowired
    public TriggerSender(MessageLogService messageLogService, TriggerService triggerService) {
        this.messageLogService = messageLogService;
        this.triggerService = triggerService;
    }

    @Override
    public SendResult send(Message message, URI uri) {
        LocalDateTime start = LocalDateTime.now();
        String className = uri.toString().replaceAll("^trigger:(//)?", "").replaceAll("\\?.*", "").replaceAll("#.*", "");
        ResultState state = null;

        String body = null;

        try {
            body = GzipUtils.unzip(message.getCompressedData(), StandardCharsets.UTF_8);

            String bodyParameterName = message.getMessageTargetConfig().getProperty(PROPERTY_BODY_PARAMETER_NAME).orElse("Input");

            // A LinkedHashMap keeps insertion order, and later puts win: metadata overrides config
            // properties with the same key, and the body overrides both under its parameter name,
            // which defaults to "Input".
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.putAll(SendUtils.replaceTags(message.getMessageTargetConfig().getPrefixedProperties(""), message));
            parameters.putAll(message.getMetadata());
            parameters.put(bodyParameterName, body);

            Map<String, Object> args = Arg.parseStringValues(triggerService.getArgs(className), parameters);

            state = triggerService.trigger(className, args);
            // A missing state counts as failure just like an unsuccessful one.
            if (state.getState() == null || !state.getState().isSuccess()) {
                return SendResult.error("Running %s failed: %s", className, state.getMessage());
            }
            return SendResult.success();
        } catch (TriggerableException e) {
            return SendResult.error("Running %s failed: %s", className, e.getMessage());
        } finally {
            // The log status is FAILED whenever no successful state was obtained, including on
            // exceptions, and the original compressed data is logged rather than the unzipped
            // body.
            messageLogService.logZippedMessage(start, message.getMessageType(),
                    "trigger", uri.toString(),
                    messageLogService.getApplicationName(), message.getTargetSystem(),
                    MessageLog.Direction.OUTBOUND, body != null ? body.length() : 0, message.getCompressedData(), Collections.emptyMap(),
                    0, null, Collections.emptyMap(),
                     state == null || state.getState() == null || ! state.getState().isSuccess() ? "FAILED" : "OK",
                        state == null ? null : state.getMessage(), SendUtils.mapMetadata(message.getMetadata()));
        }
    }

    @Override
    public Set<String> getSupportedProtocols() {
        return Set.of("trigger");
    }
}
