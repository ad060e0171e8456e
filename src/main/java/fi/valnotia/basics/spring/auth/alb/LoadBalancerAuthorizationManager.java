/*
 * Decides whether an authenticated request may continue. Only a LoadBalancerAuthenticationToken
 * can be granted, and only when decideAuthorization agrees. A missing authentication or any other
 * kind is denied.
 */
package fi.valnotia.basics.spring.auth.alb;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

@Component
public class LoadBalancerAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {
    protected static final Logger LOG = LoggerFactory.getLogger(LoadBalancerAuthorizationManager.class);

    @Override
    public @Nullable AuthorizationDecision authorize(Supplier<? extends @Nullable Authentication> authentication,
                                                     RequestAuthorizationContext context) {
        var auth = authentication.get();
        // isAssignableFrom also accepts subclasses of the token; a null authentication falls
        // through to denial.
        if (auth != null && LoadBalancerAuthenticationToken.class.isAssignableFrom(auth.getClass())) {
            LoadBalancerAuthenticationToken<?,?> token = (LoadBalancerAuthenticationToken<?,?>) auth;
            LOG.debug("Authenticated as: {}", token.getPrincipal());
            return new AuthorizationDecision(decideAuthorization(token, context));
        }
        return new AuthorizationDecision(false);
    }

    /**
     * Extension hook that by default approves every load-balancer-authenticated request.
     * Subclasses can narrow access using the token's claims or the request in the context.
     */
    protected boolean decideAuthorization(LoadBalancerAuthenticationToken<?,?> authentication,
                                          RequestAuthorizationContext context) {
        return true;
    }

}
