/*
 * Exposes REST endpoints under /message-target to list, read, create, update and remove message
 * target configurations. Create and update each persist the config and then save a history row
 * built from the same request model. That row is tied to the config's id. The list endpoint loads
 * all configs and all history rows and joins them in memory by config id. An unknown id on read,
 * update or remove ends in HttpNotFoundException, which the API documents as 404.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfigHistory;
import fi.valnotia.basics.spring.messaging.model.MessageTargetConfigRequestModel;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/message-target")
@RestController
public class MessageTargetController {

    private final MessageTargetConfigRepository messageTargetConfigRepository;

    private final MessageTargetConfigHistoryRepository messageTargetConfigHistoryRepository;

    @Autowired
    public MessageTargetController(final MessageTargetConfigRepository messageTargetConfigRepository, final MessageTargetConfigHistoryRepository messageTargetConfigHistoryRepository) {
        this.messageTargetConfigRepository = messageTargetConfigRepository;
        this.messageTargetConfigHistoryRepository = messageTargetConfigHistoryRepository;
    }

    @Operation(summary = "Fetch message target configurations with their histories")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "All message target configs with their histories"), @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)})
    @GetMapping
    public List<TargetWithHistory> list() {
        // The sort on message type, then target system, sets the order of the returned list.
        List<MessageTargetConfig> configs = messageTargetConfigRepository.findAll(Sort.by(Sort.Direction.ASC, "messageType", "targetSystem"));
        // All history rows are loaded in one query, highest id first, and grouped by config id;
        // groupingBy keeps encounter order within a group, so each config's list stays highest id
        // first. Groups for ids with no matching config are built but never read.
        Map<Long, List<MessageTargetConfigHistory>> history =
                messageTargetConfigHistoryRepository.findAll(Sort.by(Sort.Direction.DESC, "id")).stream().collect(Collectors.groupingBy(MessageTargetConfigHistory::getMessageTargetConfigId));

        List<TargetWithHistory> results = new ArrayList<>(configs.size());
        for (MessageTargetConfig config : configs) {
            // A config without history gets an empty list instead of null, so every element
            // carries a history list.
            results.add(new TargetWithHistory(config, history.getOrDefault(config.getId(), Collections.emptyList())));
        }
        return results;
    }

    @Operation(summary = "Fetch a single entity by id")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The requested entity"),
            @ApiResponse(responseCode = "404", description = "The requested entity was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)})
    @GetMapping(path = "/{id}")
    public MessageTargetConfig show(@PathVariable long id) {
        // The entity itself is the response body; an absent id throws HttpNotFoundException
        // instead of returning null.
        return messageTargetConfigRepository.findById(id).orElseThrow(HttpNotFoundException::new);
    }

    @Operation(summary = "Create a new message target configuration")
    @RequestBody(description = "Message target config to be created")
    @ApiResponses(value = {@ApiResponse(responseCode = "201", description = "OK", content = @Content), @ApiResponse(responseCode = "400", description = "Invalid request body", content = @Content),
                           @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)})
    @ResponseStatus(HttpStatus.CREATED)
    @PostMapping(consumes = "application/json")
    public void create(@Valid @org.springframework.web.bind.annotation.RequestBody MessageTargetConfigRequestModel model) {
        MessageTargetConfig config = new MessageTargetConfig(model);
        // The saved instance returned by saveAndFlush is kept, because the history row below needs
        // its id and Spring Data's save may return a different instance than the one passed in.
        config = messageTargetConfigRepository.saveAndFlush(config);

        MessageTargetConfigHistory history = new MessageTargetConfigHistory(model, config.getId());
        messageTargetConfigHistoryRepository.saveAndFlush(history);
    }

    @Operation(summary = "Update a message target configuration")
    @RequestBody(content = @Content(schema = @Schema(implementation = MessageTargetConfigRequestModel.class)), description = "Message target config to be updated")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "OK", content = @Content), @ApiResponse(responseCode = "404", description = "Message target configuration not found", content = @Content),
                           @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PostMapping(path = "/{id}", consumes = "application/json")
    public void update(@PathVariable long id, @Valid @org.springframework.web.bind.annotation.RequestBody MessageTargetConfigRequestModel model) {
        // The history row is built before the lookup, but nothing is written for an unknown id
        // because orElseThrow stops the method first.
        MessageTargetConfigHistory history = new MessageTargetConfigHistory(model, id);

        MessageTargetConfig config = messageTargetConfigRepository.findById(id).orElseThrow(HttpNotFoundException::new);
        config.update(model);
        // No save call follows config.update; the code relies on this flush to write the changed
        // config before the history row is stored.
        messageTargetConfigRepository.flush();
        messageTargetConfigHistoryRepository.saveAndFlush(history);
    }

    @Operation(summary = "Remove a message target configuration")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK", content = @Content), @ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PostMapping(path = "/{id}/remove")
    public void remove(@PathVariable long id) {
        try {
            // A missing id is raised as EmptyResultDataAccessException so the catch below turns it
            // into HttpNotFoundException; history rows for the config are neither removed nor
            // added here.
            messageTargetConfigRepository.delete(messageTargetConfigRepository.findById(id).orElseThrow(() -> new EmptyResultDataAccessException(1)));
            messageTargetConfigRepository.flush();
        }
        catch (EmptyResultDataAccessException e) {
            // Transform to 404
            throw new HttpNotFoundException();
        }
    }

    /**
     * Response wrapper that pairs one config with its history rows; its public getters are what a
     * JSON serializer such as Jackson reads as the target and history properties.
     */
    private static class TargetWithHistory {
        private final MessageTargetConfig target;
        private final List<MessageTargetConfigHistory> history;

        private TargetWithHistory(final MessageTargetConfig target, final List<MessageTargetConfigHistory> history) {
            this.target = target;
            this.history = history;
        }

        public MessageTargetConfig getTarget() {
            return target;
        }

        public List<MessageTargetConfigHistory> getHistory() {
            return history;
        }
    }
}
