/*
 * With DISABLE_INTERCEPTOR_AUTH=true, a token whose only permission is the servlet path /tcp is
 * enough to call /tcp. In JwtAuthorizationTest, which leaves the interceptor check on, the same
 * kind of token is refused with 403.
 */
package fi.valnotia.basics.spring.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fi.valnotia.basics.spring.ServiceTest;

import java.net.http.HttpRequest;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * Runs with AUTHORIZATION_SECRET set (its own Surefire execution).
 */
@TestPropertySource(properties = "DISABLE_INTERCEPTOR_AUTH=true")
class JwtWithoutInterceptorTest extends ServiceTest {

    @Autowired
    private JwtAuthorization jwtAuthorization;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void servletPathPermissionIsEnoughWithoutInterceptorCheck() throws Exception {
        String jwtId = UUID.randomUUID().toString();
        // The row grants only the path and no Class::method permission.
        jdbcTemplate.update("insert into jwt_token (jwt_id, owner, permissions) values (?, 'Owner', '/tcp')", jwtId);
        // Port 1 is just a target for the call; the test looks only at the 200 status.
        assertEquals(200, send(HttpRequest.newBuilder(uri("/tcp?host=127.0.0.1&port=1"))
                .header("Authorization", "Bearer " + jwtAuthorization.generateJwtToken(jwtId))).statusCode());
    }
}
