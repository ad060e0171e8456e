/*
 * Registers HttpInterceptor for every request path by exposing it as a bean and adding it to
 * Spring MVC's interceptor registry.
 */
package fi.valnotia.basics.spring.http;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
/**
 * Configuration for {@link HttpInterceptor}
 */
public class HttpInterceptorConfig implements WebMvcConfigurer {

    @Bean
    HttpInterceptor httpInterceptorBean() {
        return new HttpInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Because @Configuration bean methods are proxied, this call returns the container-managed
        // instance, so the interceptor has its AuthorizationService injected.
        registry.addInterceptor(httpInterceptorBean())
                .addPathPatterns("/**");
    }
}
