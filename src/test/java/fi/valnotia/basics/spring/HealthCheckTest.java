/*
 * Checks that GET /health, sent with no credentials, answers status 200 with the plain body OK.
 */
package fi.valnotia.basics.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HealthCheckTest extends ServiceTest {

    @Test
    void healthAnswersOkWithoutCredentials() throws Exception {
        HttpResponse<String> response = get("/health");
        assertEquals(200, response.statusCode());
        assertEquals("OK", response.body());
    }
}
