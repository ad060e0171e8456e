/*
 * Contract for authenticating a request's authorization header and then checking named permissions
 * against the result.
 */
package fi.valnotia.basics.spring.auth;

@Deprecated
public interface AuthorizationService
{
	void authenticate(String authenticationHeader);

	boolean hasPermission(String permission);
}
