/*
 * Verifies signed JWTs through one shared sequence: verify runs the subclass hook
 * checkTokenFields, reads the kid header, gets an auth0 verifier from verifierCache.getOrLoad with
 * the subclass's loadVerifier as loader, and lets that verifier check the token. A failed
 * signature or claim check becomes BadCredentialsException, and failing to get a verifier becomes
 * InternalAuthenticationServiceException. Subclasses share the HttpClient for fetching keys.
 * verifyAsync runs the same path on a single background thread, which destroy shuts down.
 */
package fi.valnotia.basics.spring.auth.alb.verify;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import fi.valnotia.utils.collection.ExpiringMap;
import fi.valnotia.utils.string.StringUtils;

import java.net.http.HttpClient;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;

/**
 * Abstract base class for token verifiers. Run {@link #destroy()} to terminate
 * threads.
 */
public abstract class AbstractTokenVerifier implements JWTVerifier {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTokenVerifier.class);

    /**
     * Keyed by kid, holding the verifiers built by loadVerifier, with the maximum age given to the
     * constructor.
     */
    protected final ExpiringMap<String, com.auth0.jwt.JWTVerifier> verifierCache;
    protected final HttpClient client;

    /**
     * One worker thread, so verifyAsync calls run one at a time in submission order until destroy
     * is called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected AbstractTokenVerifier(Duration cacheMaxAge) throws NoSuchAlgorithmException {
        verifierCache = new ExpiringMap<>(cacheMaxAge);
        client = HttpClient.newHttpClient();
    }

    protected AbstractTokenVerifier() throws NoSuchAlgorithmException {
        // Defaults the cache maximum age to seven days.
        this(Duration.ofDays(7));
    }

    public void destroy() {
        if (!executor.isShutdown()) {
            // After shutdown the executor rejects new verifyAsync submissions, while tasks already
            // queued still finish.
            executor.shutdown();
        }
    }

    public CompletableFuture<DecodedJWT> verifyAsync(String token) {
        return CompletableFuture.supplyAsync(() -> verify(token), executor);
    }

    public CompletableFuture<DecodedJWT> verifyAsync(DecodedJWT token) {
        return CompletableFuture.supplyAsync(() -> verify(token), executor);
    }

    public DecodedJWT verify(String token) throws InternalAuthenticationServiceException, BadCredentialsException {
        // JWT.decode runs outside verify's try block, so a malformed token raises the library's
        // decode exception instead of BadCredentialsException.
        return verify(JWT.decode(token));
    }

    /**
     * Verify signed JWT
     *
     * @param decodedToken the decoded token to verify
     * @return Parsed DecodedJWT
     * @throws InternalAuthenticationServiceException if no verifier can be obtained for the key id
     * @throws BadCredentialsException if the token is invalid
     */
    @Override
    public DecodedJWT verify(DecodedJWT decodedToken) throws InternalAuthenticationServiceException, BadCredentialsException {
        // Runs before the kid lookup, so a token that fails the subclass checks never causes a key
        // fetch.
        checkTokenFields(decodedToken);

        String keyId = decodedToken.getHeaderClaim("kid").asString();
        // Covers an absent kid header, which reads as null, as well as an empty one.
        if (StringUtils.isNullOrEmpty(keyId)) {
            badCredentials("Missing key id");
        }

        com.auth0.jwt.JWTVerifier jwtVerifier = getVerifier(keyId);
        if (jwtVerifier == null) {
            throw new InternalAuthenticationServiceException("Could not get JWTVerifier");
        }

        try {
            return jwtVerifier.verify(decodedToken);
        }
        catch (JWTVerificationException e) {
            badCredentials("Token is not valid: %s".formatted(e.getMessage()));
        }
        // badCredentials always throws, so this line is never reached at run time; Java still
        // needs a return because a void call after the catch is not treated as ending the method.
        return null;
    }

    protected void checkTokenFields(DecodedJWT token) throws BadCredentialsException {}

    protected abstract com.auth0.jwt.JWTVerifier loadVerifier(String keyId);

    /**
     * Logs at warn level and always throws, so callers can use it as a terminating statement.
     */
    protected static void badCredentials(String message) throws BadCredentialsException {
        LOG.warn(message);
        throw new BadCredentialsException(message);
    }

    private com.auth0.jwt.JWTVerifier getVerifier(String keyId) {
        return verifierCache.getOrLoad(keyId, () -> loadVerifier(keyId));
    }
}
