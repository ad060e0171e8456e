/*
 * Adds delete and save endpoints for one JPA entity type on top of the read-only controller, and
 * both answer 204 with no body. Each sets the request's message type to the entity name plus the
 * action. An ok result state is recorded through HttpInterceptor only after the repository flush
 * returns. A delete for a missing id turns into HttpNotFoundException.
 */
package fi.valnotia.basics.spring.http.crud;

import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.job.ResultState;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.validation.Valid;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class CrudController<T> extends ReadOnlyCrudController<T> {
    protected CrudController(final JpaRepository<T, Long> jpaRepository) {
        super(jpaRepository);
    }

    @Operation(summary = "Delete an entity by id")
    @ApiResponses ({
            @ApiResponse(responseCode = "204", description = "The entity was deleted successfully"),
            @ApiResponse(responseCode = "404", description = "The requested entity was not found"),
            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    @PostMapping(value = "/{id}/delete")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable final long id) {
        // For a repository of Customer this sets the message type "Customer/delete".
        HttpInterceptor.setMessageType(String.format("%s/delete", entityName));
        try {
            // A missing id raises EmptyResultDataAccessException here, and the catch below maps
            // it, or the same exception from delete, to a not-found response.
            jpaRepository.delete(jpaRepository.findById(id).orElseThrow(() -> new EmptyResultDataAccessException(1)));
            // Flushing inside the try forces the database delete now, so a failure surfaces before
            // the ok state is recorded.
            jpaRepository.flush();
            // For id 7 the message reads "Customer 7 deleted".
            HttpInterceptor.setResultState(ResultState.ok("%s %s deleted", entityName, id));
        } catch (EmptyResultDataAccessException e) {
            throw new HttpNotFoundException();
        }
    }

    @Operation(summary = "Create a new entity or update an existing entity")
    @ApiResponses ({
            @ApiResponse(responseCode = "204", description = "The entity was created or updated successfully"),
            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    @PostMapping
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void save(@Valid @RequestBody final T entity) {
        HttpInterceptor.setMessageType(String.format("%s/save", entityName));
        // The entity is written and flushed at once, so the result state below is set only if
        // persisting succeeded.
        jpaRepository.saveAndFlush(entity);
        HttpInterceptor.setResultState(ResultState.ok("%s persisted", entityName));
    }
}
