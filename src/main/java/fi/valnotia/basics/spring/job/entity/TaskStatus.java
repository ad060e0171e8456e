/*
 * Persistent record of one run of a task: the host and version that ran it, its group and
 * description, start time, current TaskState, a message and key/value metadata rows. The long
 * constructor starts a run in RUNNING, with the start and last-updated times both set to now.
 * Callers then change the state and message and save again. Every JPA update refreshes lastUpdated
 * and recomputes the duration from startTime. Text fields are capped on the way in, and metadata
 * values over 1024 characters are replaced by a hex digest.
 */
package fi.valnotia.basics.spring.job.entity;

import fi.valnotia.utils.ServerUtils;
import fi.valnotia.utils.format.FormatUtils;
import fi.valnotia.utils.stream.VoidOutputStream;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "task_status")
public class TaskStatus {
	private static final Logger LOG = LoggerFactory.getLogger(TaskStatus.class);

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "app_server", nullable = false)
	private String appServer;

	@Column(name = "app_version")
	private String appVersion;

	@Column(name = "group_name", nullable = false)
	private String group;

	@Column(name = "description", nullable = false)
	private String description;

	@Column(name = "start_time", nullable = false)
	private LocalDateTime startTime;

	@Column(name = "message")
	private String message;

	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	private TaskState state;

	@Column(name = "duration")
	private Long durationMs;

	@Column(name = "last_updated", nullable = false)
	private LocalDateTime lastUpdated;

	/**
	 * Loaded with the task, ordered by key, with one subselect fetching the metadata for all tasks
	 * loaded together. mappedBy makes TaskStatusMetadata the owning side, so each item's
	 * taskStatus field stores the link, and with no cascade declared, saving a TaskStatus does not
	 * save these rows.
	 */
	@OrderBy("key")
	@Fetch(FetchMode.SUBSELECT)
	@OneToMany(mappedBy = "taskStatus", fetch = FetchType.EAGER)
	private List<TaskStatusMetadata> metadata;

	public TaskStatus() {
		// For JPA
	}

	public TaskStatus( String group, String description, String message, String appVersion, Map<String, ?> metadata ) {
		LocalDateTime now = LocalDateTime.now();

		appServer = ServerUtils.LOCAL_HOST_NAME;
		this.appVersion = FormatUtils.truncatePretty( appVersion, 64 );
		// The list must exist before the loop below, because addMetadata appends to this field.
		// The loop iterates the map parameter, which shadows the field, and a null map throws
		// NullPointerException.
		this.metadata = new ArrayList<>();
		metadata.forEach( this::addMetadata );
		this.group = group;
		this.description = FormatUtils.truncatePretty( description, 1024 );
		startTime = now;
		state = TaskState.RUNNING;
		lastUpdated = now;

		setMessage( message );
	}

	public long getId() {
		return id;
	}

	public String getAppServer() {
		return appServer;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getGroup() {
		return group;
	}

	public String getDescription() {
		return description;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public Optional<String> getMessage() {
		return Optional.ofNullable( message );
	}

	public void setMessage( String message ) {
		this.message = FormatUtils.truncatePretty( message, 512 );
	}

	public List<TaskStatusMetadata> getMetadata() {
		return metadata;
	}

	/**
	 * Pairs with a null key or null value are skipped silently. Each added item gets its
	 * back-reference set here, because that side is what links it to this task.
	 */
	public void addMetadata( String key, Object value ) {
		if( key != null && value != null ) {
			String valueString = Objects.toString( value );
			// A value of, say, 2000 characters is replaced by the hex string from digest(), which
			// is null if digesting fails.
			if( valueString.length() > 1024 ) {
				valueString = digest( valueString );
			}

			TaskStatusMetadata metadatum = new TaskStatusMetadata( key, valueString );
			metadatum.setTaskStatus( this );
			metadata.add( metadatum );
		}
	}

	public void setMetadata( List<TaskStatusMetadata> metadata ) {
		this.metadata = metadata;
	}

	public TaskState getState() {
		return state;
	}

	public void setState( TaskState newState ) {
		this.state = newState;
	}

	public Optional<Long> getDurationMs() {
		return Optional.ofNullable( durationMs );
	}

	public LocalDateTime getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Linear scan of the loaded list. A null key throws NullPointerException, and if a key was
	 * added more than once, any one of its values may come back.
	 */
	public Optional<String> getMetadata( String key ) {
		return metadata.stream().filter( m -> key.equals( m.getKey() ) ).findAny()
			.map( TaskStatusMetadata::getValue );
	}

	/**
	 * Runs before JPA writes an update but not on the first insert, so a task saved only once
	 * keeps a null duration. A task started at 10:00:00 and updated at 10:00:02.5 gets durationMs
	 * 2500.
	 */
	@PreUpdate
	protected void onUpdate() {
		lastUpdated = LocalDateTime.now();
		durationMs = ChronoUnit.MILLIS.between( startTime, lastUpdated );
	}

	private static String digest( String data ) {
		if( data == null ) {
			return null;
		}

		try {
			// The text passes through a writer using the platform default charset, then gzip, then
			// the MD5 digest stream, so the hash is taken over the compressed bytes, not the text
			// itself.
			try (OutputStream voidStream = new VoidOutputStream()) {
				DigestOutputStream out = new DigestOutputStream( voidStream, MessageDigest.getInstance( "MD5" ) );
				// Closing the writer finishes the gzip stream before the digest is read
				try (Writer writer = new OutputStreamWriter( new GZIPOutputStream( out ) )) {
					writer.write( data );
				}
				return FormatUtils.toHex( out.getMessageDigest().digest() );
			}
		} catch( IOException | NoSuchAlgorithmException | RuntimeException e ) {
			LOG.error( "Failed generating digest", e );
			return null;
		}
	}

	/**
	 * RUNNING is the only state not finished. RUNNING and FAILED are the only ones not counted as
	 * success, and CANCELLING counts as both finished and success.
	 */
	public enum TaskState {
		RUNNING( false, false ),
		DONE( true, true ),
		NOTHING_TO_DO( true, true ),
		CANCELLED( true, true ),
		CANCELLING( true, true ),
		FAILED( true, false ),
		;
		private final boolean finished;
		private final boolean success;

		TaskState(boolean finished, boolean success) {
			this.finished = finished;
			this.success = success;
		}

		public boolean isFinished() {
			return finished;
		}

		public boolean isSuccess() {
			return success;
		}
	}
}
