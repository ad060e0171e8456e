/*
 * Spring Security request authorization manager that resolves the Authorization header through
 * JwtAuthorization. It grants access only when the resulting token is fully authenticated and
 * holds a permission equal to the request's servlet path. The supplied Authentication is never
 * read, so the decision rests on the header alone.
 */
package fi.valnotia.basics.spring.auth;

import fi.valnotia.basics.spring.auth.entity.JwtToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(JwtAuthorization.ENV_AUTHORIZATION_SECRET)
public final class JwtAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext>
{
	private static final Logger LOG = LoggerFactory.getLogger(JwtAuthorizationManager.class);

	@Autowired
	private JwtAuthorization jwtAuthorization;

	@Override
	public @Nullable AuthorizationDecision authorize(Supplier<? extends @Nullable Authentication> authentication, RequestAuthorizationContext context)
	{
		if (context == null)
		{
			return new AuthorizationDecision(false);
		}

		HttpServletRequest request = context.getRequest();
		// A missing header gives null, which resolves to the DEFAULT token. A non-Bearer header
		// makes authorizeToken throw out of this method.
		JwtToken token = jwtAuthorization.authorizeToken(request.getHeader("Authorization"));
		if (!token.isFullyAuthenticated())
		{
			LOG.info("Token: {} not authenticated", token.getJwtId());
			return new AuthorizationDecision(false);
		}

		// The servlet path itself is the permission string checked against the token.
		String permission = request.getServletPath();
		boolean result = token.hasPermission(permission);
		LOG.info("HasPermission: {} => {}", permission, result);
		if (!result)
		{
			LOG.warn("Token {} missing permission {}", token.getJwtId(), permission);
		}

		// The result also becomes the decision when it is false, after the warning above has been
		// logged.
		return new AuthorizationDecision(result);
	}
}
