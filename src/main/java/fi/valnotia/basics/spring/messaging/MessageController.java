/*
 * Exposes messages over HTTP under /message. It offers paged search and single lookup through the
 * lightweight message repository, and resets one or many messages to PENDING. It also downloads a
 * message's stored data, raw or pretty-printed. Searches take their filters from MessageQuery
 * query parameters. Bulk resend is capped by a configurable count, so a broad filter cannot reset
 * an unbounded number of messages. The data download reads the stored content more than once:
 * first to infer its format, then again to copy or pretty-print it.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.common.ConfigurationRepository;
import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.http.exception.HttpBadRequestException;
import fi.valnotia.basics.spring.http.exception.HttpInternalServerErrorException;
import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.log.LogPolicy;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.MessageLite;
import fi.valnotia.basics.spring.messaging.model.MessageQuery;
import fi.valnotia.utils.format.FormatUtils;
import fi.valnotia.utils.format.PrettyPrintUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springdoc.core.annotations.ParameterObject;
import org.springdoc.core.converters.models.PageableAsQueryParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/message")
public class MessageController {
    private final ConfigurationRepository configurationRepository;
    private final MessageLiteRepository messageLiteRepository;
    private final MessageRepository messageRepository;

    @Autowired
    public MessageController(MessageLiteRepository messageLiteRepository, MessageRepository messageRepository,
            ConfigurationRepository configurationRepository) {
        this.messageLiteRepository = messageLiteRepository;
        this.messageRepository = messageRepository;
        this.configurationRepository = configurationRepository;
    }

    @Operation(summary = "Fetch a page of messages")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "A page of messages"),
            @ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content) })
    @PageableAsQueryParam
    @GetMapping
    @LogPolicy(LogPolicy.Policy.NONE)
    public Page<MessageLite> list(@ParameterObject MessageQuery parameters,
            @ParameterObject @PageableDefault(size = 100, direction = Sort.Direction.DESC, sort = "creationTime") Pageable page) {
        // Without explicit paging parameters, a page holds 100 messages with the newest
        // creationTime first.
        return messageLiteRepository.search(parameters, page);
    }

    @Operation(summary = "Fetch a single entity by id")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "The requested message"),
            @ApiResponse(responseCode = "404", description = "The message was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content) })
    @GetMapping("/{id}")
    @LogPolicy(LogPolicy.Policy.NONE)
    public MessageLite show(@PathVariable long id) {
        // A missing id becomes HttpNotFoundException rather than an empty body.
        return messageLiteRepository.findById(id).orElseThrow(HttpNotFoundException::new);
    }

    @Operation(summary = "Mark a message ready for sending")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Message marked ready for sending"),
            @ApiResponse(responseCode = "404", description = "The message was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error") })
    @PostMapping("/{id}/resend")
    @MessageType("Message/resend")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resendMessage(@PathVariable long id) {
        MessageLite message = messageLiteRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        // The state is set to PENDING whatever state the message is in, and saveAndFlush writes
        // the change to the database at once.
        message.setState(Message.MessageState.PENDING);
        messageLiteRepository.saveAndFlush(message);
    }

    @Operation(summary = "Mark messages ready for sending")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Messages marked ready for sending", content = @Content),
            @ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content) })
    @PostMapping("/resend")
    @MessageType("Message/resend")
    public int resendMessages(@ParameterObject MessageQuery parameters) {
        // This search is unpaged, so every matching message is loaded before the limit is checked.
        List<MessageLite> messages = messageLiteRepository.search(parameters);
        if (!messages.isEmpty()) {
            // The limit comes from the MessageResendMaxCount configuration entry and falls back to
            // 1000; it is read only when something matched.
            Integer maxCount = configurationRepository.getInteger("MessageResendMaxCount").orElse(1000);
            // The check is all-or-nothing: 1500 matches against a limit of 1000 give a 400 and
            // change no message, while exactly 1000 matches pass.
            if (messages.size() > maxCount) {
                throw new HttpBadRequestException("Too many messages (%d) match given filter. Max amount of messages to resend is %d", messages.size(),
                        maxCount);
            }
            messages.forEach(m -> m.setState(Message.MessageState.PENDING));
            // All changed messages are saved and flushed in one call.
            messageLiteRepository.saveAllAndFlush(messages);
        }
        // Returns the number of matched messages, which is 0 when the filter matches nothing.
        return messages.size();
    }

    @Operation(summary = "Fetch message contents")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Message data"),
            @ApiResponse(responseCode = "404", description = "Not found"),
            @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content) })
    @LogPolicy(LogPolicy.Policy.NONE)
    @GetMapping(path = "/{id}/data")
    public void data(HttpServletResponse response, @PathVariable long id, @RequestParam(defaultValue = "false") boolean pretty) {
        Message message = messageRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        // This reader serves only format inference; the raw copy below calls getDataStream again
        // and relies on that stream starting from the beginning.
        try (Reader reader = new BufferedReader(new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8))) {
            PrettyPrintUtils.Format format = PrettyPrintUtils.inferFormat(reader);
            // For id 42 with pretty=true, the file is named message-42-pretty followed by a dot
            // and the lower-cased format name. The header is set before any body is written, since
            // headers cannot change once output starts.
            response.addHeader("Content-disposition", FormatUtils.format("attachment; filename=message-%s%s.%s", id, pretty ? "-pretty" : "",
                    format.name().toLowerCase()));

            // Raw bytes are copied when pretty is off or the format is UNKNOWN, so pretty=true
            // with an unrecognised format still sends the data unchanged, under a -pretty file
            // name.
            if (!pretty || format == PrettyPrintUtils.Format.UNKNOWN) {
                IOUtils.copy(message.getDataStream(), response.getOutputStream());
            } else {
                // Each branch uses only one of getOutputStream and getWriter, as a servlet
                // response allows one or the other. The pretty path reads the compressed bytes and
                // decompresses them itself.
                writePretty(response.getWriter(), message.getCompressedData(), format);
            }
        } catch (IOException e) {
            // Any read or write failure here turns into a 500 response.
            throw new HttpInternalServerErrorException(e);
        }
    }

    /**
     * The stored compressed bytes are read as GZIP and decoded as UTF-8, so data not in GZIP form
     * fails with an IOException.
     */
    private static void writePretty(Writer writer, byte[] data, PrettyPrintUtils.Format format) throws IOException {
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data)), StandardCharsets.UTF_8)) {
            PrettyPrintUtils.prettyPrint(reader, writer, format);
        }
        // The reader is closed but the writer is only flushed, since the response writer belongs
        // to the servlet container.
        writer.flush();
    }
}
