/*
 * Holds the per-path default log policies bound from the evolver.http-logger-filter properties and
 * passed to HttpLoggerFilter at construction.
 */
package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.log.LogPolicy;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "evolver.http-logger-filter")
public class HttpLoggerFilterProperties {

    private Map<String,LogPolicy.Policy> logPolicyDefaults;
    
    public HttpLoggerFilterProperties() {
        // Empty by default, which makes every path fall back to FULL.
        logPolicyDefaults = Map.of();
    }

    public Map<String, LogPolicy.Policy> getLogPolicyDefaults() {
        return logPolicyDefaults;
    }

    public void setLogPolicyDefaults(Map<String, LogPolicy.Policy> logPolicyDefaults) {
        // A null binding is ignored so the map is never null.
        if (logPolicyDefaults != null) {
            this.logPolicyDefaults = logPolicyDefaults;
        }
    }

}
