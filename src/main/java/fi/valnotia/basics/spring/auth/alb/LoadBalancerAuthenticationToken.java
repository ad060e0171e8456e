/*
 * Spring Security authentication built by the load balancer filter. It holds both parsed header
 * payloads and the identity header value, and the type parameters let AlbHeaderToken subclasses be
 * carried with their own types. Instances come from createToken or from subclasses, and are marked
 * authenticated when constructed.
 */
package fi.valnotia.basics.spring.auth.alb;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class LoadBalancerAuthenticationToken<T extends AlbHeaderToken,V extends AlbHeaderToken>
        extends AbstractAuthenticationToken {
    private static final long serialVersionUID = 1L;

    private final T accessToken;
    private final String  userIdentity;
    private final V dataToken;

    protected LoadBalancerAuthenticationToken(T accessToken, String userIdentity, V dataToken,
                                              Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.accessToken = accessToken;
        this.userIdentity = userIdentity;
        this.dataToken = dataToken;
        // Set here because the filter creates this token only after its own checks.
        setAuthenticated(true);
    }

    public static <T extends AlbHeaderToken,V extends AlbHeaderToken>
    LoadBalancerAuthenticationToken<T,V> createToken(T accessToken, String userIdentity, V dataToken,
                                                       Collection<? extends GrantedAuthority> authorities) {
        return new LoadBalancerAuthenticationToken<>(accessToken, userIdentity, dataToken, authorities);
    }

    /**
     * The identity string is the principal, so getName also returns the identity header value.
     */
    @Override
    public Object getPrincipal() {
        return getIdentity();
    }

    /**
     * Returns the parsed access token payload, not the raw header string.
     */
    @Override
    public Object getCredentials() {
        return getAccessToken();
    }

    /**
     * Claims come from the data token, not from the access token.
     */
    public Map<String, Object> getClaims() {
        return dataToken.getClaims();
    }

    public T getAccessToken() {
        return accessToken;
    }

    public String getIdentity() {
        return userIdentity;
    }

    public V getDataToken() {
        return dataToken;
    }
}
