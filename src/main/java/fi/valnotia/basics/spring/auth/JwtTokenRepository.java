/*
 * Spring Data JPA repository for JwtToken rows with Long keys, registered only when the
 * authorization secret property exists.
 */
package fi.valnotia.basics.spring.auth;

import fi.valnotia.basics.spring.auth.entity.JwtToken;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(JwtAuthorization.ENV_AUTHORIZATION_SECRET)
public interface JwtTokenRepository extends JpaRepository<JwtToken, Long>
{
	/**
	 * This query is derived from the jwtId property and returns a list. JwtAuthorization uses only
	 * its first element.
	 */
	@SuppressWarnings("SpringDataRepositoryMethodReturnTypeInspection")
	List<JwtToken> findByJwtId(String jwtId);
}
