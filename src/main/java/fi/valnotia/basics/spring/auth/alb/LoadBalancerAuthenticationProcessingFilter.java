/*
 * Authenticates requests that carry the three load balancer OIDC headers. doFilter lets a request
 * without all three pass through unauthenticated. Otherwise the superclass calls
 * attemptAuthentication, which verifies both JWTs unless a still-valid cache entry exists. It then
 * decodes both payloads into AlbHeaderToken objects, requires the identity header to match the
 * data token's "sub", and builds a LoadBalancerAuthenticationToken. successfulAuthentication
 * stores that token in a fresh security context and continues the chain. Either verifier may be
 * absent when its configuration is blank, and destroy releases the ones that exist.
 */
package fi.valnotia.basics.spring.auth.alb;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import fi.valnotia.basics.spring.auth.alb.verify.AlbAccessTokenVerifier;
import fi.valnotia.basics.spring.auth.alb.verify.AlbClaimsTokenVerifier;
import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.utils.collection.BoundedLinkedHashMap;
import fi.valnotia.utils.string.StringUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Subclasses can override createAuthorities, validateTokens or createToken to change roles,
 * verification or the token built.
 */
public class LoadBalancerAuthenticationProcessingFilter extends AbstractAuthenticationProcessingFilter {
    protected static final Logger LOG = LoggerFactory.getLogger(LoadBalancerAuthenticationProcessingFilter.class);

    public static final String HEADER_ACCESS_TOKEN = "x-amzn-oidc-accesstoken";
    public static final String HEADER_USER_INFO = "x-amzn-oidc-identity";
    public static final String HEADER_DATA_TOKEN = "x-amzn-oidc-data";

    public final AlbAccessTokenVerifier accessTokenVerifier;
    public final AlbClaimsTokenVerifier claimsTokenVerifier;

    protected final Base64.Decoder decoder = Base64.getUrlDecoder();
    protected final JsonMapper mapper = JsonMapper.builder().findAndAddModules().build();

    /**
     * Keyed by the three header values concatenated; the value is the earlier expiry of the two
     * tokens. A repeat request before that instant skips signature verification but is still
     * parsed by createToken.
     */
    private final Map<String, Instant> tokenCache = new BoundedLinkedHashMap<>(512);

    /**
     * @param expectedAccessTokenIssuer The token issuer URL that access token must have. Pass null
     *                                  to skip this (e.g. if not using an access token).
     * @param albPublicKeyBaseUrl The base URL of the ALB public keys for claims token. Pass null
     *                            to skip this (e.g. if not using claims token).
     * @param expectedSignerArn The expected ALB ARN for claims token. Pass null
     *                          to skip this (e.g. if not using claims token).
     *
     */
    public LoadBalancerAuthenticationProcessingFilter(String expectedAccessTokenIssuer,
                                                      String albPublicKeyBaseUrl,
                                                      String expectedSignerArn) throws NoSuchAlgorithmException {
        super("/**");
        // A null or whitespace-only issuer leaves this verifier null, and validateTokens then
        // treats the access token as passed.
        this.accessTokenVerifier = hasContent(expectedAccessTokenIssuer) ?
                new AlbAccessTokenVerifier(expectedAccessTokenIssuer) : null;
        // Both the key URL and the signer ARN are needed; if either is blank, the data token is
        // never verified.
        if (hasContent(albPublicKeyBaseUrl) && hasContent(expectedSignerArn)) {
            this.claimsTokenVerifier = new AlbClaimsTokenVerifier(albPublicKeyBaseUrl, expectedSignerArn);
        } else {
            this.claimsTokenVerifier = null;
        }
    }

    /**
     * @param albPublicKeyBaseUrl The base URL of the ALB public keys for claims token. Pass null
     *                            to skip this (e.g. if not using claims token).
     * @param expectedSignerArn The expected ALB ARN for claims token. Pass null
     *                          to skip this (e.g. if not using claims token).
     *
     */
    public LoadBalancerAuthenticationProcessingFilter(String albPublicKeyBaseUrl,
                                                      String expectedSignerArn) throws NoSuchAlgorithmException {
        // Passes a null issuer, so this form never verifies the access token.
        this(null, albPublicKeyBaseUrl, expectedSignerArn);
    }

    @Override
    public void destroy() {
        // Each verifier is null when it was not configured.
        if (accessTokenVerifier != null) {
            accessTokenVerifier.destroy();
        }
        if (claimsTokenVerifier != null) {
            claimsTokenVerifier.destroy();
        }
        super.destroy();
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String accessTokenHeader = httpRequest.getHeader(HEADER_ACCESS_TOKEN);
        String identityHeader = httpRequest.getHeader(HEADER_USER_INFO);
        String dataHeader = httpRequest.getHeader(HEADER_DATA_TOKEN);

        // A request missing any header proceeds without authentication; whether it is allowed is
        // left to later authorization.
        if (StringUtils.isNullOrEmpty(accessTokenHeader) || StringUtils.isNullOrEmpty(identityHeader)
                || StringUtils.isNullOrEmpty(dataHeader)) {
            LOG.trace("Skipping LoadBalancerAuthenticationProcessingFilter");
            chain.doFilter(request, response);
            return;
        }

        // The superclass checks the matcher, calls attemptAuthentication, and then routes to
        // successfulAuthentication or its failure handling.
        super.doFilter(httpRequest, response, chain);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
                                            Authentication authResult)
            throws IOException, ServletException {
        // Builds a new context instead of changing the shared one. Because the principal is the
        // identity string, getName returns the identity header value for the request attribute.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authResult);
        SecurityContextHolder.setContext(context);
        request.setAttribute(HttpInterceptor.ATTRIBUTE_AUTH_USER, authResult.getName());

        // Continues the chain, so the original request is served after authentication.
        chain.doFilter(request, response);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request,
                                                HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        String accessTokenHeader = request.getHeader(HEADER_ACCESS_TOKEN);
        String identity = request.getHeader(HEADER_USER_INFO);
        String dataHeader = request.getHeader(HEADER_DATA_TOKEN);

        // Checked again because attemptAuthentication is public and can be called without going
        // through doFilter's check.
        if (StringUtils.isNullOrEmpty(accessTokenHeader) || StringUtils.isNullOrEmpty(identity) || StringUtils.isNullOrEmpty(dataHeader)) {
            LOG.warn("Missing some x-amzn headers");
            throw new BadCredentialsException("Missing some x-amzn headers");
        }

        String cacheKey = accessTokenHeader + identity + dataHeader;
        Instant prevTokenExpiry = tokenCache.get(cacheKey);
        // Runs full verification when there is no entry or the entry has expired. For example, a
        // cached expiry of 12:00:05 skips verification at 12:00:04; at exactly 12:00:05, isAfter
        // is false, so the tokens are verified again.
        if (prevTokenExpiry == null || !prevTokenExpiry.isAfter(Instant.now())) {
            // JWT.decode only parses; the signature and issuer are checked in validateTokens.
            DecodedJWT accessToken = JWT.decode(accessTokenHeader);
            DecodedJWT claimsToken = JWT.decode(dataHeader);

            // Throws on failure, so an invalid token pair never enters the cache.
            validateTokens(accessToken, claimsToken);

            // Cache until the earlier of the two tokens expire.
            if (accessToken.getExpiresAtAsInstant().isBefore(claimsToken.getExpiresAtAsInstant())) {
                tokenCache.put(cacheKey, accessToken.getExpiresAtAsInstant());
            } else {
                tokenCache.put(cacheKey, claimsToken.getExpiresAtAsInstant());
            }
        }

        // Any exception from createToken is rethrown wrapped as
        // InternalAuthenticationServiceException, including the BadCredentialsException for an
        // identity mismatch.
        try {
            return createToken(accessTokenHeader, identity, dataHeader);
        } catch (Exception e) {
            throw new InternalAuthenticationServiceException("Error in handling x-amzn headers", e);
        }

    }

    /**
     * Decodes both payloads without checking signatures again, relying on attemptAuthentication's
     * verification or cache hit. Only the data token's "sub" is compared with the identity header;
     * the access token's "sub" is not compared.
     */
    protected LoadBalancerAuthenticationToken<?,?> createToken(String accessToken, String identity, String dataToken)
            throws JacksonException {
        AlbHeaderToken idpToken = mapper.readValue(getJwtBody(accessToken), AlbHeaderToken.class);
        AlbHeaderToken claimsToken = mapper.readValue(getJwtBody(dataToken), AlbHeaderToken.class);

        if (!identity.equals(claimsToken.getUserId())) {
            LOG.warn("Identity does not match between headers");
            throw new BadCredentialsException("Identity does not match between headers");
        }
        Collection<? extends GrantedAuthority> authorities = createAuthorities(idpToken, identity, claimsToken);
        return LoadBalancerAuthenticationToken.createToken(idpToken, identity, claimsToken, authorities);
    }

    /**
     * Extension hook that by default grants no authorities.
     */
    protected Collection<? extends GrantedAuthority> createAuthorities(AlbHeaderToken idpToken,
                                                                       String identity, AlbHeaderToken claimsToken) {
        return List.of();
    }

    /**
     * Starts both verifications so they can run at the same time, and substitutes an
     * already-completed future for a verifier that is absent.
     */
    protected void validateTokens(DecodedJWT accessToken, DecodedJWT claimsToken) {
        CompletableFuture<DecodedJWT> accessTokenValidation;
        if (accessTokenVerifier != null) {
            accessTokenValidation = accessTokenVerifier.verifyAsync(accessToken);
        } else {
            LOG.trace("Not verifying Access token because of missing configuration");
            accessTokenValidation = CompletableFuture.completedFuture(null);
        }

        CompletableFuture<DecodedJWT> claimsTokenValidation;
        if (claimsTokenVerifier != null) {
            claimsTokenValidation = claimsTokenVerifier.verifyAsync(claimsToken);
        } else {
            LOG.warn("Not verifying ALB token because of missing configuration");
            claimsTokenValidation = CompletableFuture.completedFuture(null);
        }

        try {
            // Blocks until both futures finish, and fails if either one failed.
            CompletableFuture.allOf(accessTokenValidation, claimsTokenValidation).get();
        } catch (ExecutionException e) {
            // Authentication exceptions keep their type for the superclass failure handling; any
            // other cause is wrapped as an internal error.
            if (e.getCause() instanceof BadCredentialsException bc) {
                throw bc;
            }
            if (e.getCause() instanceof InternalAuthenticationServiceException ac) {
                throw ac;
            }
            throw new InternalAuthenticationServiceException("Token validation failed", e);
        } catch (InterruptedException e) {
            throw new InternalAuthenticationServiceException("Token validation interrupted", e);
        }
    }

    /**
     * Treats whitespace-only values as empty.
     */
    private boolean hasContent(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * A JWT is header.payload.signature in base64url, so index 1 is the payload. For "aaa.bbb.ccc"
     * this decodes "bbb". The URL decoder accepts input with or without "=" padding.
     */
    protected String getJwtBody(String token) {
        String data = token.split("\\.")[1];
        return new String(decoder.decode(data), StandardCharsets.UTF_8);
    }
}
