/*
 * Serves the message log over HTTP under /log, reading summary rows from the lite repository and
 * full records from the full repository. The list endpoint returns a JSON page of summary rows,
 * and get returns one full record or a 404. The request and response endpoints share download,
 * which decompresses a stored gzip body, infers its format, optionally pretty-prints and
 * recompresses it, and sends it as an attachment. The ui endpoint builds an HTML page by hand: a
 * filter form whose inputs echo the current query, then one table row per summary row, linking to
 * the download endpoints and to the same page filtered by chain id.
 */
package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.http.exception.HttpInternalServerErrorException;
import fi.valnotia.basics.spring.http.exception.HttpNotFoundException;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLogLite;
import fi.valnotia.basics.spring.log.model.MessageLogQuery;
import fi.valnotia.basics.spring.util.RangeI;
import fi.valnotia.basics.spring.util.RangeT;
import fi.valnotia.basics.spring.util.filter.FilterValue;
import fi.valnotia.utils.format.PrettyPrintUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.beans.PropertyEditorSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriUtils;

@RestController
@RequestMapping("/log")
public class MessageLogController {

	/**
	 * Renders the s range in the filter inputs and the start time cells: day and month without
	 * leading zeros, a four-digit year, a 24-hour time and milliseconds.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm:ss.SSS");

	/** RangeT's maximum with the formats that its setter declares. */
	private static final TypeDescriptor RANGE_MAX_TYPE = new BeanWrapperImpl(RangeT.class).getPropertyTypeDescriptor("max");

	/**
	 * Backs the list and the HTML table, which never need the stored bodies.
	 */
	private final MessageLogLiteRepository messageLogLiteRepository;
	/**
	 * Backs get and download, which need the full record including the request and response
	 * bodies.
	 */
	private final MessageLogRepository messageLogRepository;

	@Autowired
	public MessageLogController(MessageLogLiteRepository messageLogLiteRepository,
			MessageLogRepository messageLogRepository
	) {
		this.messageLogLiteRepository = messageLogLiteRepository;
		this.messageLogRepository = messageLogRepository;
	}

	/**
	 * A date alone as the maximum of s means the start of that day: the time is added before
	 * the value is parsed with the formats of RangeT.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// The editor covers only the LocalDateTime bound at path s.max, which is the field that
		// the ui form submits as s.max, so every other date field keeps normal conversion.
		binder.registerCustomEditor(LocalDateTime.class, "s.max", new PropertyEditorSupport() {
			@Override
			public void setAsText(String text) {
				// Text made only of digits, dots and hyphens gets " 0:0" appended, and text with a
				// space or colon passes through unchanged. Converting to RANGE_MAX_TYPE rather
				// than to a plain LocalDateTime applies the formats declared on RangeT's max
				// setter to either form.
				setValue(binder.getConversionService().convert(text.matches("[\\d.-]+") ? text + " 0:0" : text, TypeDescriptor.valueOf(String.class), RANGE_MAX_TYPE));
			}
		});
	}

	@GetMapping
	@LogPolicy(LogPolicy.Policy.NONE)
	@Operation(summary = "Fetches message log list")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "List of message log rows"),
		@ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content),
		@ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
	})
	public Page<MessageLogLite> list(
    		@ParameterObject MessageLogQuery parameters,
    		@ParameterObject @PageableDefault(size = 100, direction = Sort.Direction.DESC, sort = "startTime") Pageable page
    ) {
		return messageLogLiteRepository.search(parameters, page);
	}

	/**
	 * A missing id becomes a 404 through HttpNotFoundException rather than a null body.
	 */
	@GetMapping(path = "/{id}")
	@LogPolicy(LogPolicy.Policy.NONE)
	@Operation(summary = "Fetches message log by ID")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "The message log"),
			@ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content),
			@ApiResponse(responseCode = "404", description = "Not found", content = @Content),
			@ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
	})
	public MessageLog get(
			@PathVariable long id
	) {
		return messageLogRepository
				.findById(id)
				.orElseThrow(HttpNotFoundException::new);
	}

	/**
	 * Passes the word "request" only for the download file name.
	 */
	@LogPolicy(LogPolicy.Policy.NONE)
	@Operation(summary = "Fetch request contents of the message")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "The request contents"),
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content),
			@ApiResponse(responseCode = "404", description = "Not found", content = @Content),
			@ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
	})
	@GetMapping(
			value = "/{id}/request",
			produces = "text/plain"
	)
	public ResponseEntity<byte[]> request(
			@PathVariable long id,
			@RequestParam(defaultValue = "false") boolean pretty
	) {
		return download(id, MessageLog::getRequestMessage, "request", pretty);
	}

	/**
	 * Same flow as request, but reads the response body and names the file with "response".
	 */
	@LogPolicy(LogPolicy.Policy.NONE)
	@Operation(summary = "Fetch response contents of the message")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "The response contents"),
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "400", description = "Invalid request parameters", content = @Content),
			@ApiResponse(responseCode = "404", description = "Not found", content = @Content),
			@ApiResponse(responseCode = "500", description = "Failed handling request", content = @Content)
	})
	@GetMapping(
			value = "/{id}/response",
			produces = "text/plain"
	)
	public ResponseEntity<byte[]> response(
			@PathVariable long id,
			@RequestParam(defaultValue = "false") boolean pretty
	) {
		return download(id, MessageLog::getResponseMessage, "response", pretty);
	}

	private ResponseEntity<byte[]> download(long id, Function<MessageLog, byte[]> getter, String type, boolean pretty) {
		// Fetches the full record, because the bodies are held only on MessageLog.
		Optional<MessageLog> messageLog = messageLogRepository.findById(id);
		if (messageLog.isEmpty()) {
			throw new HttpNotFoundException();
		}
		byte[] data = getter.apply(messageLog.get());
		if (data == null) {
			// A record whose chosen body is null gets 204 with an empty array, which skips
			// decompression and the attachment headers.
			return new ResponseEntity<>("".getBytes(), HttpStatus.NO_CONTENT);
		}

		// Declared outside the try because the file extension is built from it after the reader
		// closes.
		PrettyPrintUtils.Format format;
		// The stored bodies are UTF-8, which the pretty output below is written in as well.
		try (Reader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data)), StandardCharsets.UTF_8))) {
			// The format is inferred from the decompressed text, so the stored data must be gzip
			// or a GZIPInputStream error becomes a 500.
			format = PrettyPrintUtils.inferFormat(reader);
			// If pretty is false or the format is UNKNOWN, data stays the original stored gzip
			// bytes.
			if (pretty && format != PrettyPrintUtils.Format.UNKNOWN) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// The writer must close before toByteArray is read, because closing the
				// GZIPOutputStream writes the gzip trailer; reading earlier would return truncated
				// gzip.
				try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(bout), StandardCharsets.UTF_8)) {
					PrettyPrintUtils.prettyPrint(reader, writer, format);
				}
				data = bout.toByteArray();
			}
		} catch (IOException e) {
			// Any read, decompress or pretty-print IOException becomes a 500 carrying the cause.
			throw new HttpInternalServerErrorException(e);
		}

		// The extension comes from the enum constant name, so UNKNOWN gives ".unknown".
		String fileExtension = format.name().toLowerCase();

		HttpHeaders headers = new HttpHeaders();
		// The body is gzip in both cases, as stored or recompressed, so this header lets clients
		// decompress it on receipt.
		headers.add("Content-Encoding", "gzip");
		// The file name uses the requested flag, not whether formatting happened. For example, id
		// 42, response, pretty=true and format UNKNOWN give "message-42-response-pretty.unknown".
		headers.add("Content-Disposition", String.format("attachment; filename=\"message-%s-%s%s.%s\"",
				messageLog.get().getId(),
				type,
				pretty ? "-pretty" : "",
				fileExtension
		));
		return new ResponseEntity<>(data, headers, HttpStatus.OK);
	}

	@LogPolicy(LogPolicy.Policy.NONE)
	@GetMapping(path = "ui", produces = MediaType.TEXT_HTML_VALUE)
	public CharSequence ui(
			MessageLogQuery parameters,
    		@PageableDefault(size = 100, direction = Sort.Direction.DESC, sort = "startTime") Pageable page
	) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append("<head>");
		builder.append("<style>");
		builder.append("  input { width: 90%; }");
		builder.append("  input.range { width: 40%; }");
		builder.append("  th { maxwidth: 12em; }");
		builder.append("</style>");
		builder.append("</head>");
		builder.append("<body>");
		builder.append("<script>");
		// Before submit, every empty control is disabled. Browsers do not send disabled controls,
		// so blank fields are left out of the query instead of being bound as empty strings.
		builder.append("function disableEmptyInputs(form) {\n" +
				"  var controls = form.elements;\n" +
				"  for (var i=0, iLen=controls.length; i<iLen; i++) {\n" +
				"\tcontrols[i].disabled = controls[i].value == '';\n" +
				"  }\n" +
				"}");
		builder.append("</script>");
		// No action is given, so the form resubmits to this same URL with the filled fields as
		// query parameters.
		builder.append("<form method='GET' onsubmit='disableEmptyInputs(this)'>");
		builder.append("<table>\n");
		builder.append("<tr>");
		builder.append("<th>Id</th>");
		builder.append("<th>Version</th>");
		builder.append("<th>Server</th>");
		builder.append("<th>StartTime</th>");
		builder.append("<th>DurationMs</th>");
		builder.append("<th>MessageType</th>");
		builder.append("<th>Protocol</th>");
		builder.append("<th>RequestingSystem</th>");
		builder.append("<th>Dir</th>");
		builder.append("<th>RespondingSystem</th>");
		builder.append("<th>StatusCode</th>");
		builder.append("<th>MessageChainId</th>");
		builder.append("<th>RequestSize</th>");
		builder.append("<th>ResponseSize</th>");
		builder.append("<th>Metadata</th>");
		builder.append("</tr>\n");
		builder.append("<tr>");
		// The search button sits in the Id column, which has no filter of its own.
		builder.append("<td><input type='submit' value='Search' /></td>");
		input(builder, "v", parameters.getV());
		input(builder, "srv", parameters.getSrv());
		// Each filter input sits under its header column in the same order as the header row, so
		// both rows must change together.
		input(builder, "s",
				Optional.ofNullable(parameters.getS()).map(RangeT::getMin).map(DATE_TIME_FORMATTER::format),
				Optional.ofNullable(parameters.getS()).map(RangeT::getMax).map(DATE_TIME_FORMATTER::format));
		input(builder, "d", Optional.ofNullable(parameters.getD()).map(RangeI::getMin), Optional.ofNullable(parameters.getD()).map(RangeI::getMax));
		input(builder, "m", parameters.getM());
		input(builder, "p", parameters.getP());
		input(builder, "rqsn", parameters.getRqsn());
		// Placeholder cell under Dir, which has no filter.
		builder.append("<td></td>");
		input(builder, "rpsn", parameters.getRpsn());
		input(builder, "c", parameters.getC());
		input(builder, "mci", parameters.getMci());
		input(builder, "rqs", Optional.ofNullable(parameters.getRqs()).map(RangeI::getMin), Optional.ofNullable(parameters.getRqs()).map(RangeI::getMax));
		input(builder, "rps", Optional.ofNullable(parameters.getRps()).map(RangeI::getMin), Optional.ofNullable(parameters.getRps()).map(RangeI::getMax));
		input(builder, "md", parameters.getMd());
		builder.append("</tr>\n");
		// Uses the same search and pageable as list, so the page shows only the requested page of
		// rows.
		for(MessageLogLite messageLog: messageLogLiteRepository.search(parameters, page)) {
			print(builder, messageLog);
		}
		builder.append("</table>");
		builder.append("</form>");
		builder.append("</body>");
		builder.append("</html>");
		// The StringBuilder itself is returned as the CharSequence body, with no copy to a String.
		return builder;
	}

	private static void input(StringBuilder builder, String name, List<? extends FilterValue<?>> values) {
		// Joins the values' toString forms with ", ". A null list yields an empty input, and an
		// empty list yields an empty string.
		input(builder, name, values == null
				? null
				: values.stream().map(Object::toString).collect(Collectors.joining(", ")));
	}

	private static void input(StringBuilder builder, String name, String value) {
		builder
			.append("<td><input name='").append(name).append("' type='text' value='");
			if (value != null) {
				// The value sits inside a single-quoted attribute, so it goes through clean, which
				// removes apostrophes.
				builder.append(clean(value));
			}
			builder.append("' /></td>");
	}

	private static <T> void input(StringBuilder builder, String name, Optional<T> min, Optional<T> max) {
		builder
			.append("<td><input name='").append(name).append(".min' type='text' value='");
			min.ifPresent(m -> builder.append(clean(m)));
			builder.append("' /> ")
			.append(" <input name='").append(name).append(".max' type='text' value='");
			max.ifPresent(m -> builder.append(clean(m)));
			builder.append("' /></td>");
	}

	private static <T> String clean(T value) {
		// Trims surrounding whitespace and drops every apostrophe. For example, " it's " becomes
		// "its".
		return value.toString().strip().replaceAll("'", "");
	}

	private static String escape(Object value) {
		// String.valueOf makes a null value print as the text "null", which is then HTML-escaped.
		return HtmlUtils.htmlEscape(String.valueOf(value));
	}

	private static void print(StringBuilder builder, MessageLogLite messageLog) {
		// Cell order matches the header row. The title attributes carry address, status message
		// and headers as tooltips. The arrow is ← only for INBOUND and → otherwise. The chain id
		// link is URL-encoded as a query value, then HTML-escaped for the attribute, and reopens
		// this page filtered by that chain.
		builder.append("<tr>")
		.append("<td>").append(messageLog.getId()).append("</td>")
		.append("<td>").append(escape(messageLog.getAppVersion())).append("</td>")
		.append("<td>").append(escape(messageLog.getAppServer())).append("</td>")
		.append("<td>").append(messageLog.getStartTime().format(DATE_TIME_FORMATTER)).append("</td>")
		.append("<td>").append(messageLog.getDurationMs()).append("</td>")
		.append("<td>").append(escape(messageLog.getMessageType())).append("</td>")
		.append("<td title='").append(escape(messageLog.getAddress())).append("'>").append(escape(messageLog.getProtocol())).append("</td>")
		.append("<td>").append(escape(messageLog.getRequestingSystem())).append("</td>")
		.append("<td>").append(messageLog.getDataDirection() == MessageLog.Direction.INBOUND ? "\u2190" : "\u2192").append("</td>")
		.append("<td>").append(escape(messageLog.getRespondingSystem())).append("</td>")
		.append("<td title='").append(escape(messageLog.getStatusMessage())).append("'>").append(escape(messageLog.getStatusCode())).append("</td>")
		.append("<td><a href=\"/log/ui?mci=").append(escape(UriUtils.encodeQueryParam(String.valueOf(messageLog.getMessageChainId()), StandardCharsets.UTF_8))).append("\">").append(escape(messageLog.getMessageChainId())).append("</a></td>")
		.append("<td title='").append(escape(messageLog.getRequestHeaders())).append("'>");
			// A size of zero or less shows as plain text, and larger sizes link to the pretty
			// download.
			if (messageLog.getRequestSize() > 0) {
				builder.append("<a href=\"/log/").append(messageLog.getId()).append("/request?pretty=true\">");
			}
			builder.append(messageLog.getRequestSize());
			if (messageLog.getRequestSize() > 0) {
				builder.append("</a>");
			}
		builder.append("</td>")
		.append("<td title='").append(escape(messageLog.getResponseHeaders())).append("'>");
			// Same rule as the request size, linking to the response body.
			if (messageLog.getResponseSize() > 0) {
				builder.append("<a href=\"/log/").append(messageLog.getId()).append("/response?pretty=true\">");
			}
			builder.append(messageLog.getResponseSize());
			if (messageLog.getResponseSize() > 0) {
				builder.append("</a>");
			}
		builder.append("</td>");
		builder.append("<td>");
		builder.append("<ul>");
		// Lists each metadata entry in the map's iteration order, with key and value both escaped.
		messageLog.getMetadata().forEach((k, v) -> builder
				.append("<li>")
				.append("<strong>").append(escape(k)).append("</strong>")
				.append(" = ")
				.append(escape(v))
				.append("</li>"));
		builder.append("</ul>");
		builder.append("</td>");
		builder.append("</tr>\n");
	}
}
