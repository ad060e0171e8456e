/*
 * Runs the service against an AlbStandIn object. That object supplies the token issuer, the
 * public-key base URL and signed x-amzn-oidc headers for a user. The tests check which header sets
 * reach /health, and that the signed-in user is recorded on the logged call.
 */
package fi.valnotia.basics.spring.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;

import alb.AlbStandIn;

import java.net.http.HttpRequest;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

class AlbSignInTest extends ServiceTest {

    private static AlbStandIn standIn;

    @DynamicPropertySource
    static void loadBalancer(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system pick a free port.
        standIn = new AlbStandIn(0);
        // The values are given as suppliers, so they are read when the properties are resolved,
        // after the object exists.
        registry.add("authorization.alb.expected-access-token-issuer", standIn::issuer);
        registry.add("authorization.alb.public-key-base-url", standIn::publicKeyBaseUrl);
        registry.add("authorization.alb.expected-signer-arn", () -> AlbStandIn.SIGNER_ARN);
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Sends GET /health with the given headers and returns only the status code.
     */
    private int status(Map<String, String> headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri("/health"));
        headers.forEach(request::header);
        return send(request).statusCode();
    }

    @Test
    void signedInRequestsAreLetThroughAndOthersRefused() throws Exception {
        Map<String, String> headers = standIn.headers("alice");
        assertEquals(200, status(headers));
        // With no headers at all the request is refused with 403, not 401.
        assertEquals(403, status(Map.of()));

        String data = headers.get("x-amzn-oidc-data");
        // The last four characters of the data header are swapped for BBBB when they were AAAA and
        // for AAAA otherwise. The altered value therefore always differs from the signed one, and
        // it is refused with 401.
        assertEquals(401, status(Map.of("x-amzn-oidc-accesstoken", headers.get("x-amzn-oidc-accesstoken"), "x-amzn-oidc-identity", "alice",
                "x-amzn-oidc-data", data.substring(0, data.length() - 4) + (data.endsWith("AAAA") ? "BBBB" : "AAAA"))));
        // Valid data and token paired with a different identity than the one signed are also
        // refused with 401.
        assertEquals(401, status(Map.of("x-amzn-oidc-accesstoken", headers.get("x-amzn-oidc-accesstoken"), "x-amzn-oidc-identity", "bob",
                "x-amzn-oidc-data", data)));
    }

    @Test
    void signedInCallIsLoggedWithItsUser() throws Exception {
        String path = "/tcp?host=127.0.0.1&port=1&call=" + UUID.randomUUID();
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
        standIn.headers("alice").forEach(request::header);
        assertEquals(200, send(request).statusCode());
        // The logged entry's metadata must carry AuthUser with the signed-in user's name.
        assertTrue(persistedLog(uri(path).toString()).getMetadata().stream().anyMatch(m -> m.getKey().equals("AuthUser") && m.getValue().equals("alice")));
    }
}
