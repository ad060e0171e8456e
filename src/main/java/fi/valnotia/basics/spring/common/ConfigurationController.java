/*
 * Serves REST endpoints under /configuration for listing, reading, saving and deactivating
 * Configuration rows, all backed by ConfigurationRepository. The listing returns only the latest
 * active version of each key, while reading by id returns whatever row has that id. Both writes go
 * through saveAndFlush and then record a success message with HttpInterceptor.setResultState. An
 * unknown id surfaces as HttpNotFoundException.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.common.entity.Configuration;
import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.log.LogPolicy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.validation.Valid;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/configuration")
public class ConfigurationController {

    private final ConfigurationRepository repository;

    @Autowired
    public ConfigurationController(ConfigurationRepository repository) {
        this.repository = repository;
    }

    @LogPolicy(LogPolicy.Policy.NONE)
    @Operation(summary = "Fetch a page of entities")
    @PageableAsQueryParam
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "A page of entities"),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    @MessageType("Configuration/list")
    @GetMapping
    public Page<Configuration> list(
            @PageableDefault(size = 100, direction = Sort.Direction.DESC, sort = "id")
                    Pageable page) {
        // Without paging parameters this defaults to 100 rows sorted by id descending. The query
        // keeps one row per key, the one with the highest id, and drops the key when that row is
        // inactive.
        return repository.findAllActive(page);
    }

    @LogPolicy(LogPolicy.Policy.NONE)
    @Operation(summary = "Fetch a single entity by id")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The requested entity"),
            @ApiResponse(responseCode = "404", description = "The requested entity was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    @GetMapping("/{id}")
    @MessageType("Configuration/show")
    public Configuration show(@PathVariable long id) {
        // Looks up by primary key without any active filter, so an inactive or superseded version
        // is still returned. An absent id becomes HttpNotFoundException, documented here as 404.
        return repository.findById(id).orElseThrow(HttpNotFoundException::new);
    }

    @Operation(summary = "Create a new entity or update an existing entity")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The entity was created or updated successfully"),
            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    @PostMapping
    @MessageType("Configuration/save")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void save(@RequestBody @Valid Configuration entity) {
        // Discards any id sent in the body before saving, so the client cannot choose a row by id.
        // The repository reads treat the highest id per key as that key's current value.
        entity.setId(0L);
        // Flushing at once makes database constraint errors surface inside this request rather
        // than at a later commit.
        repository.saveAndFlush(entity);
        HttpInterceptor.setResultState(ResultState.ok("Configuration persisted"));
    }

    @Operation(summary = "Delete an entity by id")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The entity was deleted successfully"),
            @ApiResponse(responseCode = "404", description = "The requested entity was not found"),
            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    @PostMapping("/{id}/delete")
    @MessageType("Configuration/delete")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable long id) {
        // This endpoint never removes the row: the found entity goes through makeInactive and is
        // saved back. An unknown id throws HttpNotFoundException before anything is written.
        Configuration configuration = repository.findById(id)
                .orElseThrow(HttpNotFoundException::new)
                .makeInactive();
        repository.saveAndFlush(configuration);
        HttpInterceptor.setResultState(ResultState.ok("Configuration %s marked inactive", configuration.getKey()));
    }
}
