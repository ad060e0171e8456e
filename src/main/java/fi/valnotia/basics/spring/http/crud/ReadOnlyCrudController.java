/*
 * Base for REST controllers that expose list, show and text endpoints for one entity type stored
 * in a JpaRepository keyed by Long. The constructor finds the entity name from the repository's
 * class by reflection. Each handler uses that name to set the message type through HttpInterceptor
 * before it queries the repository. list and show carry LogPolicy NONE, while showText does not.
 */
package fi.valnotia.basics.spring.http.crud;

import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.log.LogPolicy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springdoc.core.converters.models.PageableAsQueryParam;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

public abstract class ReadOnlyCrudController<T> {
    protected final JpaRepository<T, Long> jpaRepository;
    protected final String entityName;

    protected ReadOnlyCrudController(final JpaRepository<T, Long> jpaRepository) {
        this.jpaRepository = jpaRepository;
        // The name is fixed once here and reused by every handler in this class and in its
        // subclasses.
        this.entityName = inferEntityTypeName(jpaRepository.getClass());
    }

    @LogPolicy(LogPolicy.Policy.NONE)
    @Operation(summary = "Fetch a page of entities")
    @PageableAsQueryParam
    @ApiResponses ({
            @ApiResponse(responseCode = "200", description = "A page of entities"),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    @GetMapping
    public Page<T> list(@PageableDefault(size = 100, direction = Sort.Direction.DESC, sort = "id") final Pageable page) {
        HttpInterceptor.setMessageType(String.format("%s/list", entityName));
        return jpaRepository.findAll(page);
    }

    @LogPolicy(LogPolicy.Policy.NONE)
    @Operation(summary = "Fetch a single entity by id")
    @ApiResponses ({
            @ApiResponse(responseCode = "200", description = "The requested entity"),
            @ApiResponse(responseCode = "404", description = "The requested entity was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    @GetMapping(value = "/{id}")
    public T show(@PathVariable final long id) {
        HttpInterceptor.setMessageType(String.format("%s/show", entityName));
        // An absent id becomes HttpNotFoundException instead of a null body.
        return jpaRepository.findById(id).orElseThrow(HttpNotFoundException::new);
    }

    @Operation(summary = "Fetch a text representation of a single entity by id")
    @ApiResponses ({
            @ApiResponse(responseCode = "200", description = "The requested entity"),
            @ApiResponse(responseCode = "404", description = "The requested entity was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    @GetMapping(value = "/{id}/text")
    public String showText(@PathVariable final long id) {
        HttpInterceptor.setMessageType(String.format("%s/text", entityName));
        // The endpoint returns the entity's toString output, so its format is whatever the entity
        // class defines.
        return jpaRepository.findById(id).orElseThrow(HttpNotFoundException::new).toString();
    }

    // Walks the first implemented interfaces up to the parameterized repository type and returns its entity's simple name
    private static String inferEntityTypeName(final Class<?> clazz) {
        // Only index 0 of the generic interfaces is followed at each step; an interface with no
        // interfaces ends the walk with "?".
        Type type = clazz;
        do {
            Type[] interfaces = ((Class) type).getGenericInterfaces();
            // Example: a repository class whose first interface is CustomerRepository, a plain
            // Class, steps on to that interface's first generic interface, JpaRepository<Customer,
            // Long>. That is a ParameterizedType, so the loop stops there.
            type = interfaces.length > 0 ? interfaces[0] : null;
        } while (!(type instanceof ParameterizedType) && type instanceof Class);

        if (!(type instanceof ParameterizedType)) {
            return "?";
        }

        // The first type argument is the entity. "a.b.Customer" becomes "Customer", and a name
        // without a dot is returned whole because lastIndexOf gives -1.
        String typeName = ((ParameterizedType) type).getActualTypeArguments()[0].getTypeName();
        return typeName.substring(typeName.lastIndexOf('.') + 1);
    }
}
