/*
 * Resolves an HTTP Authorization header to a stored JwtToken, and signs new JWTs with an HMAC256
 * key read from the process environment. authorizeToken first checks a shared 60-second cache
 * keyed by the header. On a miss it extracts the Bearer value, verifies its signature and issuer,
 * and looks up the token row by the JWT id. A missing header falls through to the DEFAULT id.
 * Signing and verifying share one algorithm and issuer name, so only tokens made with the same
 * secret and application name pass.
 */
package fi.valnotia.basics.spring.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import fi.valnotia.basics.spring.auth.entity.JwtToken;
import fi.valnotia.utils.collection.BoundedLinkedHashMap;
import fi.valnotia.utils.timing.TimingUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(JwtAuthorization.ENV_AUTHORIZATION_SECRET)
public class JwtAuthorization
{
	private static final Logger LOG = LoggerFactory.getLogger(JwtAuthorization.class);

	public static final String ENV_AUTHORIZATION_SECRET = "AUTHORIZATION_SECRET";

	/**
	 * Only the exact prefix "Bearer " with a single space matches, and the data group may be
	 * empty.
	 */
	private static final Pattern HEADER_REGEX = Pattern.compile("^Bearer (?<data>.*)$");

	/**
	 * Shared across instances and request threads and keyed by the raw header, null included; at
	 * most 50 entries, evicting the least recently accessed. Every access reorders the entries,
	 * reads included, so each one is synchronized.
	 */
	private static final Map<String, CachedToken> cache = Collections.synchronizedMap(new BoundedLinkedHashMap<>(50, BoundedLinkedHashMap.Order.ACCESS));

	private final Algorithm jwtAlgorithm;

	private final JWTVerifier jwtVerifier;

	private final JwtTokenRepository jwtTokenRepository;

	private final String applicationName;

	@Autowired
	public JwtAuthorization(JwtTokenRepository jwtTokenRepository, Environment environment)
	{
		this.jwtTokenRepository = jwtTokenRepository;
		// Non-word characters are stripped, so "My App-2" becomes "MyApp2". This issuer is both
		// written into every generated token and required by the verifier.
		this.applicationName = environment.getRequiredProperty("application.name.pretty").replaceAll("\\W", "");

		// The secret comes from the process environment via getAuthorizationSecret, not from the
		// Spring Environment passed in.
		this.jwtAlgorithm = Algorithm.HMAC256(getAuthorizationSecret());
		this.jwtVerifier = JWT.require(jwtAlgorithm).withIssuer(applicationName).build();
	}

	public JwtToken authorizeToken(String authorization)
	{
		CachedToken cached = cache.get(authorization);
		// An expired entry is skipped here but stays in the map until it is overwritten or
		// evicted.
		if (cached != null && cached.isValid())
		{
			return cached.getToken();
		}

		// A non-Bearer header throws IllegalArgumentException here, outside the try below, so it
		// reaches the caller instead of yielding INVALID.
		Optional<String> jwtToken = parseAuthorization(authorization);

		//Unauthenticated requests handled via DEFAULT token
		String jwtId = JwtToken.DEFAULT_JWT_ID;

		if (jwtToken.isPresent())
		{
			try
			{
				jwtId = verifyJwtToken(jwtToken.get()).getId();
			}
			catch (RuntimeException e)
			{
				LOG.warn("Invalid JWT token", e);
				// A failed verification returns INVALID without caching, so the same bad header is
				// verified again on every call.
				return JwtToken.INVALID;
			}
		}

		// Lookup results are cached, UNKNOWN included, so a row added later for this id is not
		// seen for up to 60 seconds.
		JwtToken result = fetchToken(jwtId);
		cache.put(authorization, new CachedToken(result));
		return result;
	}

	private JwtToken fetchToken(String jwtId)
	{
		// Takes only the first match and falls back to UNKNOWN when no row has this id.
		return jwtTokenRepository.findByJwtId(jwtId).stream().findFirst().orElse(JwtToken.UNKNOWN);
	}

	private static Optional<String> parseAuthorization(String authorization)
	{
		if (authorization == null)
		{
			return Optional.empty();
		}

		Matcher matcher = HEADER_REGEX.matcher(authorization);
		if (!matcher.find())
		{
			throw new IllegalArgumentException("Unsupported authorization");
		}

		return Optional.of(matcher.group("data"));
	}

	public String generateJwtToken(String jwtId)
	{
		try (TimingUtils.AutoCloser timing = TimingUtils.begin("JWT", "Create"))
		{
			return JWT.create()
					  .withIssuer(applicationName)
					  .withIssuedAt(new Date())
					  .withJWTId(jwtId)
					  .sign(jwtAlgorithm);
		}
	}

	private DecodedJWT verifyJwtToken(String token)
	{
		try (TimingUtils.AutoCloser timing = TimingUtils.begin("JWT", "Verify"))
		{
			return jwtVerifier.verify(token);
		}
	}

	public static String getAuthorizationSecret()
	{
		return System.getenv(ENV_AUTHORIZATION_SECRET);
	}

	private static class CachedToken
	{
		private final Instant validUntil;

		private final JwtToken token;

		{
			// This instance initializer runs at construction, fixing expiry 60 seconds after the
			// entry is created.
			validUntil = Instant.now().plusSeconds(60);
		}

		public CachedToken(JwtToken token)
		{
			this.token = token;
		}

		public boolean isValid()
		{
			return Instant.now().isBefore(validUntil);
		}

		public JwtToken getToken()
		{
			return token;
		}
	}
}
