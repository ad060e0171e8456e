package fi.valnotia.basics.spring.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines which parts of a call are logged.
 * For example message log inquiry calls use
 * {@link Policy#NONE} to be excluded from logging.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LogPolicy {
	
	Policy value();
	
	/**
	 * Selects which parts of a call are logged; NONE is used by the message log endpoints so that
	 * browsing the log does not add rows to it.
	 */
	enum Policy {
		FULL,
		REQUEST_ONLY,
		RESPONSE_ONLY,
		HEADERS_ONLY,
		NONE;
	}
}
