/*
 * Fallback AuthorizationService registered when the authorization secret property is absent or
 * DISABLE_INTERCEPTOR_AUTH is set. Its condition is exactly the negation of
 * JwtAuthorizationService's, so exactly one of the two is registered.
 */
package fi.valnotia.basics.spring.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("!environment.containsProperty(T(fi.valnotia.basics.spring.auth.JwtAuthorization).ENV_AUTHORIZATION_SECRET) or environment.containsProperty(\"DISABLE_INTERCEPTOR_AUTH\")")
public class NoOpAuthorizationService implements AuthorizationService
{
	private static final Logger LOG = LoggerFactory.getLogger(NoOpAuthorizationService.class);

	public NoOpAuthorizationService()
	{
		LOG.info("HttpInterceptor authentication disabled");
	}

	@Override
	public void authenticate(String authenticationHeader)
	{
	}

	/**
	 * @implNote Grants all permissions
	 */
	@Override
	public boolean hasPermission(String permission)
	{
		LOG.debug("Implicitly granting permission {}", permission);
		return true;
	}
}
