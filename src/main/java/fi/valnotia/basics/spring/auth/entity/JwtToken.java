package fi.valnotia.basics.spring.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A stored token id with its owner and permissions. The row with jwt id "DEFAULT" holds the
 * permissions of requests without a token; such requests are not fully authenticated.
 */
@Entity
@Table(name = "jwt_token")
public class JwtToken
{
	/**
	 * Matched exactly and case-sensitively by isFullyAuthenticated.
	 */
	public static final String DEFAULT_JWT_ID = "DEFAULT";

	/** An unsaved token for a token that failed verification; it has no permissions. */
	public static final JwtToken INVALID = new JwtToken("INVALID", null, "");

	/** An unsaved token for a verified token id that has no stored row; it has no permissions. */
	public static final JwtToken UNKNOWN = new JwtToken("UNKNOWN", null, "");

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "jwt_id", nullable = false)
	private String jwtId;

	@Column(name = "owner")
	private String owner;

	/** Comma-separated permissions such as "MessageController::list". */
	@Column(name = "permissions")
	private String permissions;

	public JwtToken()
	{
		// For JPA
	}

	private JwtToken(String jwtId, String owner, String permissions)
	{
		this.jwtId = jwtId;
		this.owner = owner;
		this.permissions = permissions;
	}

	public long getId()
	{
		return id;
	}

	public String getJwtId()
	{
		return jwtId;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getPermissions()
	{
		return permissions;
	}

	/** A stored token other than the DEFAULT row. */
	@JsonIgnore
	public boolean isFullyAuthenticated()
	{
		// INVALID and UNKNOWN are never saved, so their id stays 0 and they are never fully
		// authenticated.
		return id != 0L && !DEFAULT_JWT_ID.equals(jwtId);
	}

	public boolean hasPermission(String permission)
	{
		// Entries are trimmed and then compared exactly. For example, "A, B" has "B" but not "b".
		// Null permissions match nothing.
		return permissions != null && Arrays.stream(permissions.split(",")).map(String::trim).anyMatch(permission::equals);
	}

	@Override
	public String toString()
	{
		return "JwtToken ["
				+ "id=" + id
				+ ", jwtId=" + jwtId
				+ ", owner=" + owner
				+ ", permissions=" + permissions
				+ "]";
	}
}
