/*
 * Outcome of one send attempt: a success flag, an optional response body and a map of response
 * details. Static factories cover the common combinations of flag, body and details.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.utils.NullSafetyUtils;
import fi.valnotia.utils.format.FormatUtils;

import java.util.Collections;
import java.util.Map;

public class SendResult {
    private final boolean success;
    private final String responseBody;
    private final Map<String, String> responseDetails;

    public SendResult(final boolean success, final String responseBody, final Map<String, String> responseDetails) {
        this.success = success;
        this.responseBody = responseBody;
        // denull replaces a null details map with an empty one, so getResponseDetails does not
        // hand back null.
        this.responseDetails = NullSafetyUtils.denull(responseDetails, Collections.emptyMap());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Map<String, String> getResponseDetails() {
        return responseDetails;
    }

    /**
     * Failure with no body; FormatUtils formats the message with args, and the result is stored
     * under the ErrorMessage key of an unmodifiable single-entry map.
     */
    public static SendResult error(String errorMessage, Object... args) {
        return new SendResult(false, null, Collections.singletonMap("ErrorMessage", FormatUtils.format(errorMessage, args)));
    }

    public static SendResult failure(String responseBody, Map<String, String> responseDetails) {
        return new SendResult(false, responseBody, responseDetails);
    }

    public static SendResult failure(Map<String, String> responseDetails) {
        return new SendResult(false, null, responseDetails);
    }

    public static SendResult success(String responseBody, Map<String, String> responseDetails) {
        return new SendResult(true, responseBody, responseDetails);
    }

    public static SendResult success(Map<String, String> responseDetails) {
        return new SendResult(true, null, responseDetails);
    }

    /**
     * Success with no body and an empty, unmodifiable details map.
     */
    public static SendResult success() {
        return new SendResult(true, null, Collections.emptyMap());
    }
}
