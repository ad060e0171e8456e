/*
 * Accepts a raw message body on POST /proxy and passes it to MessagingService to be queued under
 * the given message type. Every request parameter except messageType is copied into the message
 * metadata. The message type is recorded on HttpInterceptor before validation, so even a rejected
 * request has a value recorded.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.basics.spring.http.exception.HttpBadRequestException;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;
import fi.valnotia.utils.NullSafetyUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MessagingController {

    private final MessagingService messagingService;

    @Autowired
    public MessagingController(final MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    @Operation(summary = "Send a message")
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "The message was queued for sending successfully"),
                            @ApiResponse(responseCode = "400", description = "Bad request"),
                            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    @PostMapping("/proxy")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void sendMessage(@RequestParam String messageType, @RequestBody String message, @RequestParam Map<String, String> parameters) {

        // This runs before the null check and falls back to "?", so a request lacking messageType
        // still records something.
        HttpInterceptor.setMessageType(NullSafetyUtils.denull(messageType, "?"));

        if (messageType == null) {
            throw new HttpBadRequestException("Missing parameter messageType");
        }

        // The parameter map also holds messageType itself, so it is removed from a LinkedHashMap
        // copy; the request's own map is left untouched and the copy keeps its iteration order.
        Map<String, String> metadata = new LinkedHashMap<>(parameters);
        metadata.remove("messageType");

        // Target selection, storage and the send trigger all happen in MessagingService.send; a
        // type with no configured targets is skipped there without an error.
        messagingService.send(messageType, MessageDetails.create(message, metadata));
    }
}
