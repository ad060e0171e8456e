/*
 * Binds a decoded JWT payload with Jackson. The "sub" property fills userId, and every other
 * property goes into the claims map through the any-setter, which the any-getter writes back out
 * on serialization. The @JsonIgnore getters keep "userId" and "claims" from appearing as extra
 * properties.
 */
package fi.valnotia.basics.spring.auth.alb;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlbHeaderToken {

    @JsonProperty(value = "sub")
    protected String userId;

    @JsonIgnore
    public String getUserId() {
        return userId;
    }

    // Generic container for claims
    @JsonAnySetter
    @JsonAnyGetter
    protected Map<String, Object> claims = new LinkedHashMap<>();

    /**
     * Returns the live map rather than a copy, so callers that change it change this token's
     * claims.
     */
    @JsonIgnore
    public Map<String, Object> getClaims() {
        return claims;
    }
}
