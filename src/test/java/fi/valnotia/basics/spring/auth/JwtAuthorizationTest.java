/*
 * Checks JWT authorization end to end: permissions stored in the jwt_token table decide which
 * servlet paths and Class::method handlers a bearer token may reach. Each test inserts its own
 * rows with a fresh id and gets a token from JwtAuthorization. The default row is reset before
 * every test, so authorizeToken(null) always sees one known row.
 */
package fi.valnotia.basics.spring.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.auth.entity.JwtToken;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs with AUTHORIZATION_SECRET set (its own Surefire execution).
 */
class JwtAuthorizationTest extends ServiceTest {

    @Autowired
    private JwtAuthorization jwtAuthorization;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void defaultRow() {
        // Removes any DEFAULT row left by an earlier test, so the insert that follows does not
        // meet an existing row.
        jdbcTemplate.update("delete from jwt_token where jwt_id = 'DEFAULT'");
        token(JwtToken.DEFAULT_JWT_ID, "HealthCheckController::check");
    }

    /**
     * Inserts a row with owner Owner and the given comma-separated permissions, then returns a
     * token for that id.
     */
    private String token(String jwtId, String permissions) {
        jdbcTemplate.update("insert into jwt_token (jwt_id, owner, permissions) values (?, 'Owner', ?)", jwtId, permissions);
        return jwtAuthorization.generateJwtToken(jwtId);
    }

    private HttpResponse<String> get(String path, String token) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Authorization", "Bearer " + token));
    }

    @Test
    void tokenWithPermissionsUsesJwtEndpoints() throws Exception {
        // Both the servlet path and the Class::method form are granted, and spaces after commas
        // are allowed.
        String token = token(UUID.randomUUID().toString(), "/jwt/generate, JwtController::generateToken, /jwt, ReadOnlyCrudController::list");
        String generated = get("/jwt/generate", token).body();
        // The body is a 36-character id of hex digits and dashes, then a colon and a space, then
        // three dot-separated segments.
        assertTrue(generated.matches("[0-9a-f-]{36}: [\\w-]+\\.[\\w-]+\\.[\\w-]+"), generated);
        assertTrue(get("/jwt", token).body().contains("\"owner\":\"Owner\""));
        // A token with its own row does not inherit the default row's
        // HealthCheckController::check, so /health is refused.
        assertEquals(403, get("/health", token).statusCode());
    }

    @Test
    void requestsWithoutValidPermittedTokenAreRefused() throws Exception {
        // A request without any token is refused before the permissions are considered.
        assertEquals(403, send(HttpRequest.newBuilder(uri("/jwt/generate"))).statusCode());
        String token = token(UUID.randomUUID().toString(), "/jwt/generate,/tcp");
        // Replacing the last two characters spoils the token, so it is refused even though its row
        // grants /jwt/generate.
        assertEquals(403, get("/jwt/generate", token.substring(0, token.length() - 2) + "xx").statusCode());
        // the servlet path alone does not satisfy the interceptor's Class::method permission
        assertEquals(403, get("/tcp?host=127.0.0.1&port=1", token).statusCode());
        // A correctly generated token whose id has no row is refused.
        assertEquals(403, get("/jwt/generate", jwtAuthorization.generateJwtToken(UUID.randomUUID().toString())).statusCode());
    }

    @Test
    void decisionsRestOnDefaultRowInvalidTokensAndCache() throws Exception {
        // A missing Authorization header resolves to the default row, which grants the health
        // check but is not fully authenticated.
        JwtToken defaultToken = jwtAuthorization.authorizeToken(null);
        assertEquals("DEFAULT", defaultToken.getJwtId());
        assertTrue(defaultToken.hasPermission("HealthCheckController::check") && !defaultToken.isFullyAuthenticated());

        // A header that does not parse as a token gives INVALID.
        assertEquals(JwtToken.INVALID, jwtAuthorization.authorizeToken("Bearer not.a.token"));
        // A well-formed token whose id has no row gives UNKNOWN, which is distinct from INVALID.
        assertEquals(JwtToken.UNKNOWN, jwtAuthorization.authorizeToken("Bearer " + jwtAuthorization.generateJwtToken("no-such-id")));

        String jwtId = UUID.randomUUID().toString();
        String token = token(jwtId, "/jwt/generate,JwtController::generateToken");
        assertEquals(200, get("/jwt/generate", token).statusCode());
        // The row is deleted after one successful call, so the next call can only succeed from the
        // cache.
        jdbcTemplate.update("delete from jwt_token where jwt_id = ?", jwtId);
        // the token is cached for 60 seconds
        assertEquals(200, get("/jwt/generate", token).statusCode());
    }
}
