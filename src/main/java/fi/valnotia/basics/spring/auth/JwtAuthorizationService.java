/*
 * Per-request AuthorizationService, registered when the authorization secret property is present
 * and DISABLE_INTERCEPTOR_AUTH is not. authenticate resolves the header through JwtAuthorization
 * and stores the token in a context attribute. hasPermission later reads that attribute within the
 * same context. authenticate must therefore run first, and only once per context.
 */
package fi.valnotia.basics.spring.auth;

import fi.valnotia.basics.spring.auth.entity.JwtToken;
import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.attribute.ContextAttribute;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@ConditionalOnExpression("environment.containsProperty(T(fi.valnotia.basics.spring.auth.JwtAuthorization).ENV_AUTHORIZATION_SECRET) and !environment.containsProperty(\"DISABLE_INTERCEPTOR_AUTH\")")
public class JwtAuthorizationService implements AuthorizationService
{
	private static final Logger LOG = LoggerFactory.getLogger(JwtAuthorizationService.class);

	//FIXME rethink where / how permissions are stored
	private static final ContextAttribute<JwtToken> CONTEXT_AUTHORIZATION_PERMISSIONS = new ContextAttribute<>(JwtAuthorizationService.class.getSimpleName() + ".AuthorizationPermissions", JwtToken.class);

	@Autowired
	private JwtAuthorization jwtAuthorization;

	public JwtAuthorizationService()
	{
		LOG.info("HttpInterceptor authenticating with jwt");
	}

	@Override
	public void authenticate(String authorization)
	{
		// Assert.isTrue throws IllegalArgumentException here when no context is active, since the
		// token has nowhere to be stored.
		Assert.isTrue(ContextUtils.withinContext(), "Must have a context in order to authenticate");

		// Any token already stored in this context makes a second call throw, even for the same
		// header.
		if (getAuthorizationToken().isPresent())
		{
			throw new IllegalStateException("Nested authorization attempt: not supported for now");
		}

		JwtToken token = jwtAuthorization.authorizeToken(authorization);
		setAuthorizationToken(token);

		HttpInterceptor.addMetadata("JwtId", token.getJwtId());

		// Tokens that are not fully authenticated are still stored and their id recorded. Only a
		// fully authenticated token sets the source system to its owner.
		if (token.isFullyAuthenticated())
		{
			HttpInterceptor.CONTEXT_SOURCE_SYSTEM.set(token.getOwner());
		}
	}

	@Override
	public boolean hasPermission(String permission)
	{
		// Without a prior authenticate in this context, the check runs against UNKNOWN.
		JwtToken token = getAuthorizationToken().orElse(JwtToken.UNKNOWN);
		boolean result = token.hasPermission(permission);
		LOG.info("HasPermission: {} => {}", permission, result);
		if (!result)
		{
			LOG.warn("Token {} missing permission {}", token.getJwtId(), permission);
		}

		return result;
	}

	private static Optional<JwtToken> getAuthorizationToken()
	{
		return CONTEXT_AUTHORIZATION_PERMISSIONS.get();
	}

	private static void setAuthorizationToken(JwtToken token)
	{
		CONTEXT_AUTHORIZATION_PERMISSIONS.set(token);
	}
}
