/*
 * Verifies ES256-signed tokens whose public keys are served one per key id under a base URI.
 * checkTokenFields first requires the signer header to equal the configured ARN, and the base
 * class then calls loadVerifier for each kid it needs. loadVerifier fetches the PEM text for the
 * kid, strips it to base64, decodes it into an X.509 key spec and builds an auth0 ECDSA256
 * verifier. Fetch and key-spec failures return null, decode failures raise
 * InternalAuthenticationServiceException, and a rejected kid raises BadCredentialsException.
 */
package fi.valnotia.basics.spring.auth.alb.verify;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.springframework.security.authentication.InternalAuthenticationServiceException;

/**
 * In AWS load balancers we can verify digital signatures of tokens
 * using the signatures and the public keys provided by AWS.
 */
public class AlbClaimsTokenVerifier extends AbstractTokenVerifier {
    private final KeyFactory keyFactory = KeyFactory.getInstance("EC");
    private final URI publicKeyBaseUri;
    private final String expectedSignerArn;

    public AlbClaimsTokenVerifier(String albPublicKeyBaseUrl, String expectedSignerArn) throws NoSuchAlgorithmException {
        // URI.resolve keeps the base path only up to its last slash, so with a base ending in '/'
        // each key id becomes one segment under it.
        publicKeyBaseUri = URI.create(albPublicKeyBaseUrl);
        this.expectedSignerArn = expectedSignerArn;
    }

    @Override
    protected void checkTokenFields(DecodedJWT token) {
        String signer = token.getHeaderClaim("signer").asString();
        // The comparison is exact; a missing signer header reads as null and fails it.
        if (!expectedSignerArn.equals(signer)) {
            badCredentials("Invalid signer for token");
        }
    }

    @Override
    protected JWTVerifier loadVerifier(String keyId) {
        try {
            verifierCache.cleanup();
            String publicKey = fetchPublicKey(keyId);
            EncodedKeySpec keySpec = decodeKey(publicKey);
            return buildVerifier(keySpec);
        }
        catch (IOException | InterruptedException e) {
            LOG.error("AWS public key fetching failed", e);
        }
        catch (InvalidKeySpecException e) {
            LOG.error("JWTVerifier initialization failed", e);
        }
        return null;
    }

    private String fetchPublicKey(String keyId) throws IOException, InterruptedException {
        // Encoding escapes '/', '?' and '#', keeping the key id a single path segment; for
        // example, "a/b" becomes "a%2Fb".
        String encodedKeyId = URLEncoder.encode(keyId, StandardCharsets.UTF_8);
        // URLEncoder leaves '.' and '..' unchanged, and resolve would treat them as the current or
        // parent directory, so they are rejected.
        if (".".equals(encodedKeyId) || "..".equals(encodedKeyId)) {
            badCredentials("Invalid key id");
        }
        HttpRequest request = HttpRequest.newBuilder(publicKeyBaseUri.resolve(encodedKeyId))
                .GET()
                .build();
        // The body is used as received; text that is not base64 once stripped makes decodeKey
        // throw.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());

        return res.body();
    }

    private EncodedKeySpec decodeKey(String publicKey) {
        try {
            // Removes the PEM header, the footer and the LF or CRLF line breaks, leaving only the
            // base64 body for the basic decoder, which rejects any other whitespace.
            String publicKeyB64 = publicKey
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replaceAll("\r?\n", "")
                    .replace("-----END PUBLIC KEY-----", "");
            byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyB64);
            // PEM public keys carry X.509 SubjectPublicKeyInfo DER, which is the form this spec
            // expects.
            return new X509EncodedKeySpec(publicKeyBytes);
        }
        catch (IllegalArgumentException e) {
            LOG.error("Key decode failed. Key:\n%s".formatted(publicKey), e);
            throw new InternalAuthenticationServiceException("Cannot decode key", e);

        }
    }

    private JWTVerifier buildVerifier(EncodedKeySpec keySpec) throws InvalidKeySpecException {
        // For an EC SubjectPublicKeyInfo the EC factory returns an ECPublicKey; a key of another
        // type fails with InvalidKeySpecException.
        ECPublicKey pk = (ECPublicKey) keyFactory.generatePublic(keySpec);
        return JWT.require(Algorithm.ECDSA256(pk, emptyPrivateKey())).build();
    }

    /**
     * Every accessor throws UnsupportedOperationException; building the verifier and checking
     * signatures read only the public key.
     */
    private static ECPrivateKey emptyPrivateKey() {
        return new ECPrivateKey() {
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
            public ECParameterSpec getParams() {
                throw new UnsupportedOperationException("Unimplemented method 'getParams'");
            }

            @Override
            public BigInteger getS() {
                throw new UnsupportedOperationException("Unimplemented method 'getS'");
            }
        };
    }
}
