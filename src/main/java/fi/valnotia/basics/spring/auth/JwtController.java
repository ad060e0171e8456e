/*
 * REST controller under /jwt that inherits CRUD endpoints for JwtToken rows from CrudController
 * and adds /jwt/generate to sign a fresh token. It is registered only when the
 * authorization.secret property exists. That is a different key from the AUTHORIZATION_SECRET
 * condition on the JwtAuthorization bean it depends on.
 */
package fi.valnotia.basics.spring.auth;

import fi.valnotia.basics.spring.auth.entity.JwtToken;
import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.http.crud.CrudController;
import fi.valnotia.basics.spring.log.LogPolicy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/jwt")
@ConditionalOnProperty("authorization.secret")
public class JwtController extends CrudController<JwtToken>
{
	private final JwtAuthorization jwtAuthorization;

	@Autowired
	public JwtController(JwtAuthorization jwtAuthorization, JwtTokenRepository jwtTokenRepository)
	{
		super(jwtTokenRepository);
		this.jwtAuthorization = jwtAuthorization;
	}

	@Operation(summary = "Generates a new Jwt token")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Generated JWT token including it's ID"),
			@ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
	})
	@GetMapping("/generate")
	@LogPolicy(LogPolicy.Policy.NONE)
	@MessageType("Token")
	public ResponseEntity<String> generateToken()
	{
		// The generated id is not saved here. Until a JwtToken row with this jwtId exists,
		// authorizeToken resolves the signed token to UNKNOWN.
		String jwtId = UUID.randomUUID().toString();
		String token = jwtAuthorization.generateJwtToken(jwtId);
		// The body is the id, then ": ", then the signed JWT, so a client splits at the first
		// colon and space to separate them.
		return ResponseEntity.ok(String.format("%s: %s", jwtId, token));
	}
}
