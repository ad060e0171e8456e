/*
 * Verifies RS256-signed access tokens against the keys that one expected issuer publishes.
 * checkTokenFields first requires the iss claim to match the configured issuer, and the base class
 * then asks loadVerifier for a verifier per kid. loadVerifier downloads the issuer's JWKS
 * document, picks the RSA key with that kid, rebuilds it from its base64url modulus and exponent,
 * and wraps it in an auth0 RS256 verifier. Network, parsing and lookup failures surface as
 * InternalAuthenticationServiceException, while a wrong issuer surfaces as
 * BadCredentialsException.
 */
package fi.valnotia.basics.spring.auth.alb.verify;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import fi.valnotia.utils.string.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;

import org.springframework.security.authentication.InternalAuthenticationServiceException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * JWT verifier for RSA signed access tokens in AWS load balancer,
 * using the public keys published by the expected token issuer.
 */
public class AlbAccessTokenVerifier extends AbstractTokenVerifier {
    /**
     * Relative path resolved against the issuer URI: if the issuer path ends in a slash, the path
     * is appended under it; if not, it replaces the last path segment.
     */
    private static final String PUBLIC_KEY_ENDPOINT = ".well-known/jwks.json";

    private final JsonMapper jsonMapper = JsonMapper.builder().findAndAddModules().build();
    /**
     * Created once per instance; this getInstance call is why the constructor declares
     * NoSuchAlgorithmException.
     */
    private final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    private final URI expectedAccessTokenIssuer;

    public AlbAccessTokenVerifier(String expectedAccessTokenIssuer) throws NoSuchAlgorithmException {
        // A null or blank argument leaves the issuer null; otherwise URI.create parses it and
        // rejects invalid syntax with IllegalArgumentException.
        this.expectedAccessTokenIssuer = StringUtils.hasText(expectedAccessTokenIssuer) ? URI.create(expectedAccessTokenIssuer) : null;
    }

    @Override
    protected void checkTokenFields(DecodedJWT token) {
        String issuer = token.getClaim("iss").asString();
        // Accepts the claim exactly, or the claim plus a trailing slash, so a configured issuer
        // ending in '/' still matches a token whose iss lacks that slash.
        if (!expectedAccessTokenIssuer.toString().equals(issuer)
                && !expectedAccessTokenIssuer.toString().equals(issuer + "/")) {
            badCredentials("Invalid issuer for token");
        }
    }

    @Override
    protected JWTVerifier loadVerifier(String keyId) {
        try {
            // Each load first asks the cache to clean up, before the network call.
            verifierCache.cleanup();
            RSAPublicKeySpec keySpec = fetchPublicKey(keyId);
            return buildVerifier(keySpec);
        }
        catch (InvalidKeySpecException e) {
            LOG.error("JWTVerifier initialization failed", e);
        }
        // Reached only after an InvalidKeySpecException; verify treats a null verifier as an
        // internal authentication error.
        return null;
    }

    private RSAPublicKeySpec fetchPublicKey(String keyId) {
        try {
            HttpRequest request = HttpRequest.newBuilder(expectedAccessTokenIssuer.resolve(PUBLIC_KEY_ENDPOINT))
                    .GET()
                    .build();
            HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());

            KeysResponse result = jsonMapper.readValue(res.body(), KeysResponse.class);
            // A key must pass all three filters. If several keys match, the first in document
            // order is used; if none matches, orElseThrow raises NoSuchElementException, which is
            // handled below.
            KeysResponse.PublicKeyItem pk = result.keys().stream()
                    .filter(k -> "RS256".equals(k.alg))
                    .filter(k -> "RSA".equals(k.kty))
                    .filter(k -> keyId.equals(k.kid))
                    .findFirst()
                    .orElseThrow();
            // JWK n and e are base64url; signum 1 reads the bytes as an unsigned big-endian
            // number, so a first byte above 0x7F does not make the modulus negative.
            Base64.Decoder dec = Base64.getUrlDecoder();
            var modulus = new BigInteger(1, dec.decode(pk.n));
            var exponent = new BigInteger(1, dec.decode(pk.e));
            return new RSAPublicKeySpec(modulus, exponent);
        }
        catch (IllegalArgumentException | JacksonException e) {
            LOG.error("Key decoding failed", e);
            throw new InternalAuthenticationServiceException("Cannot decode key", e);
        }
        catch (IOException | InterruptedException e) {
            LOG.error("Public key GET request failed");
            throw new InternalAuthenticationServiceException("Public key GET request failed");
        }
        catch (NoSuchElementException e) {
            LOG.error("Requested key id not found");
            throw new InternalAuthenticationServiceException("Requested key id not found");
        }
    }

    private JWTVerifier buildVerifier(RSAPublicKeySpec keySpec) throws InvalidKeySpecException {
        RSAPublicKey pub = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        // Building the verifier and checking signatures never reads the private key; build() also
        // applies the library's default checks on time claims such as exp.
        return JWT.require(Algorithm.RSA256(pub, emptyPrivateKey())).build();
    }

    /**
     * Every accessor throws UnsupportedOperationException; the verifiers built here only check
     * signatures, which needs just the public key.
     */
    private static RSAPrivateKey emptyPrivateKey() {
        return new RSAPrivateKey() {
            @Override
            public String getAlgorithm() {
                throw new UnsupportedOperationException("Unimplemented method 'getAlgorithm'");
            }

            @Override
            public byte[] getEncoded() {
                throw new UnsupportedOperationException("Unimplemented method 'getEncoded'");
            }

            @Override
            public String getFormat() {
                throw new UnsupportedOperationException("Unimplemented method 'getFormat'");
            }

            @Override
            public BigInteger getModulus() {
                throw new UnsupportedOperationException("Unimplemented method 'getModulus'");
            }

            @Override
            public BigInteger getPrivateExponent() {
                throw new UnsupportedOperationException("Unimplemented method 'getPrivateExponent'");
            }
        };
    }

    /**
     * Matches the JWKS JSON shape: a keys array whose entries carry kid, alg, kty, e, n and use.
     */
    private record KeysResponse(List<PublicKeyItem> keys) {
        record PublicKeyItem(String kid, String alg, String kty, String e, String n, String use) {}
    }
}
