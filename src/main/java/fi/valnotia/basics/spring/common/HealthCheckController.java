/*
 * Answers GET /health with the plain body OK whenever the application can serve requests. It calls
 * no other component, so it reports only that the application is running, not the state of its
 * database or other dependencies.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.log.LogPolicy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthCheckController {

    @LogPolicy(LogPolicy.Policy.NONE)
    @MessageType("HealthCheck")
    @Operation(summary = "Check the health of the application")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "The application is up and running"))
    @GetMapping("/health")
    public String check() {
        return "OK";
    }
}
