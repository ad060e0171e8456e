// Stand-in for the AWS load balancer's sign-in (OIDC) key endpoints, which are not rebuilt: it
// serves keys generated at start on 127.0.0.1 and signs the three x-amzn-oidc-* header values
// that the load balancer would add for a signed-in user. JDK only, so that it also runs as
//   java stubs/standins/alb/AlbStandIn.java [port] [user]
package alb;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AlbStandIn implements AutoCloseable {

    public static final String SIGNER_ARN = "arn:aws:elasticloadbalancing:eu-north-1:000000000000:loadbalancer/app/stand-in/1";
    private static final Base64.Encoder URL = Base64.getUrlEncoder().withoutPadding();

    private final HttpServer server;
    private final KeyPair accessKeys;
    private final KeyPair dataKeys;
    private final String accessKeyId = UUID.randomUUID().toString();
    private final String dataKeyId = UUID.randomUUID().toString();

    public AlbStandIn(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        accessKeys = rsa.generateKeyPair();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        dataKeys = ec.generateKeyPair();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/.well-known/jwks.json", exchange -> {
            RSAPublicKey key = (RSAPublicKey) accessKeys.getPublic();
            respond(exchange, String.format("{\"keys\":[{\"kid\":\"%s\",\"alg\":\"RS256\",\"kty\":\"RSA\",\"use\":\"sig\",\"e\":\"%s\",\"n\":\"%s\"}]}",
                    accessKeyId, unsigned(key.getPublicExponent()), unsigned(key.getModulus())));
        });
        server.createContext("/keys/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/keys/" + dataKeyId);
            respond(exchange, known ? "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(dataKeys.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n" : "");
        });
        server.start();
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return URL.encodeToString(bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    /** The access token issuer, for the setting authorization.alb.expected-access-token-issuer. */
    public String issuer() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The base URL of the data token keys, for authorization.alb.public-key-base-url. */
    public String publicKeyBaseUrl() {
        return issuer() + "keys/";
    }

    /** The three headers that the load balancer adds for the user, valid for an hour. */
    public Map<String, String> headers(String user) throws GeneralSecurityException {
        long exp = Instant.now().plusSeconds(3600).getEpochSecond();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("x-amzn-oidc-accesstoken", sign("SHA256withRSA", accessKeys.getPrivate(),
                "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + accessKeyId + "\"}",
                "{\"iss\":\"" + issuer() + "\",\"sub\":\"" + user + "\",\"exp\":" + exp + "}"));
        headers.put("x-amzn-oidc-identity", user);
        headers.put("x-amzn-oidc-data", sign("SHA256withECDSAinP1363Format", dataKeys.getPrivate(),
                "{\"alg\":\"ES256\",\"typ\":\"JWT\",\"kid\":\"" + dataKeyId + "\",\"signer\":\"" + SIGNER_ARN + "\",\"iss\":\"" + issuer() + "\",\"exp\":" + exp + "}",
                "{\"sub\":\"" + user + "\",\"email\":\"" + user + "@mail.example\",\"exp\":" + exp + ",\"iss\":\"" + issuer() + "\"}"));
        return headers;
    }

    private static String sign(String algorithm, PrivateKey key, String header, String payload) throws GeneralSecurityException {
        String content = URL.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "." + URL.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + URL.encodeToString(signature.sign());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AlbStandIn standIn = new AlbStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9300);
        System.out.println("--authorization.alb.expected-access-token-issuer=" + standIn.issuer());
        System.out.println("--authorization.alb.public-key-base-url=" + standIn.publicKeyBaseUrl());
        System.out.println("--authorization.alb.expected-signer-arn=" + SIGNER_ARN);
        standIn.headers(args.length > 1 ? args[1] : "user").forEach((k, v) -> System.out.println("-H '" + k + ": " + v + "'"));
    }
}
