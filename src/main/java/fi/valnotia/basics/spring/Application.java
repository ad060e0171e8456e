/*
 * Starts the Spring Boot application with async and scheduled execution turned on, and builds the
 * one security filter chain. The chain's authorization mode is chosen once, at startup, by what is
 * present: a JwtAuthorizationManager bean comes first, then the three load balancer properties,
 * and otherwise every request is permitted.
 */
package fi.valnotia.basics.spring;

import fi.valnotia.basics.spring.auth.JwtAuthorizationManager;
import fi.valnotia.basics.spring.auth.alb.LoadBalancerAuthenticationProcessingFilter;
import fi.valnotia.basics.spring.auth.alb.LoadBalancerAuthorizationManager;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

@EnableAsync
@EnableScheduling
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * With AUTHORIZATION_SECRET set, each request needs a JWT token holding its servlet path; with
     * the three load balancer settings, valid ALB sign-in headers; otherwise each request is left
     * to the HttpInterceptor's authorization.
     */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, ObjectProvider<JwtAuthorizationManager> jwtAuthorizationManager,
            LoadBalancerAuthorizationManager loadBalancerAuthorizationManager,
            @Value("${authorization.alb.expected-access-token-issuer:}") String expectedAccessTokenIssuer,
            @Value("${authorization.alb.public-key-base-url:}") String albPublicKeyBaseUrl,
            @Value("${authorization.alb.expected-signer-arn:}") String expectedSignerArn) throws Exception {
        // CSRF protection is off in all three modes, so state-changing requests need no CSRF
        // token.
        http.csrf(csrf -> csrf.disable());
        // getIfAvailable gives null when no JwtAuthorizationManager bean exists, which lets the
        // chain fall through to the load balancer or open modes.
        JwtAuthorizationManager jwt = jwtAuthorizationManager.getIfAvailable();
        if (jwt != null) {
            // When a JWT manager exists, the load balancer properties are ignored even if all
            // three are set.
            http.authorizeHttpRequests(requests -> requests.anyRequest().access(jwt));
        } else if (!expectedAccessTokenIssuer.isBlank() && !albPublicKeyBaseUrl.isBlank() && !expectedSignerArn.isBlank()) {
            // Each property defaults to an empty string through the ":" in its @Value, so blank
            // means unset, and all three must be non-blank. For example, an issuer and key URL
            // with a blank signer ARN falls through to permitAll. The filter sits before
            // AnonymousAuthenticationFilter so that its authentication is in place before an
            // anonymous one would be set.
            http.addFilterBefore(new LoadBalancerAuthenticationProcessingFilter(expectedAccessTokenIssuer, albPublicKeyBaseUrl, expectedSignerArn),
                            AnonymousAuthenticationFilter.class)
                    .authorizeHttpRequests(requests -> requests.anyRequest().access(loadBalancerAuthorizationManager));
        } else {
            // No authentication filter is added here, so Spring Security authorizes every request.
            http.authorizeHttpRequests(requests -> requests.anyRequest().permitAll());
        }
        return http.build();
    }
}
