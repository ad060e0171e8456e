package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.http.exception.HttpBadRequestException;
import fi.valnotia.basics.spring.http.exception.HttpInternalServerErrorException;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.utils.GzipUtils;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.StringArg;
import fi.valnotia.utils.http.MultipartStream;
import fi.valnotia.utils.http.Part;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Generic rest controller for triggering tasks.
 *
 * Parameters can be given as request parameters (query or form encoded) or as
 * multipart form parts. All values are gzipped and parsed with
 * {@link Arg#parseZipValues}.
 *
 * Parts containing a filename also store it into a separate key made by appending
 * ":filename" after the part name. A part producing no content is skipped unless
 * it has a filename.
 *
 * Controller supports a 'user' parameter, which sets the value of the User arg
 * if it is not otherwise set. */
@RestController
public class TriggerController {

   private static final Logger LOG = LoggerFactory.getLogger(TriggerController.class);

   /**
    * Default null, so the user parameter can tell whether User was already supplied.
    */
   public static final StringArg ARG_USER = new StringArg("User", null);

   private static final String PARAM_USER = "user";

   private final TriggerService triggerService;

   @Autowired
   public TriggerController(TriggerService triggerService) {
      this.triggerService = triggerService;
   }

   /** @return List of available triggers and their arguments. */
   @Operation(summary = "List available triggers and their arguments")
   @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Triggers and their arguments"),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
   })
   @MessageType("Triggers")
   @GetMapping("/trigger")
   public Map<String, List<Arg<?>>> listTriggers() {
      // LinkedHashMap keeps the order in which triggerService lists the names.
      Map<String, List<Arg<?>>> triggers = new LinkedHashMap<>();
      for(String name : triggerService.listTriggerNames()) {
         triggers.put(name, triggerService.getTriggerable(name).getArgs());
      }
      return triggers;
   }

   /** Trigger some task.
    *
    * @param name Name of the task
    * @param parameters Map for extra parameters
    * @param request HTTP request
    * @return Result message
    */
   @Operation(summary = "Trigger a task by name")
   @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Triggers and their arguments"),
      @ApiResponse(responseCode = "400", description = "Bad request", content = @Content),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
   })
   @MessageType("Trigger/?")
   @PostMapping("/trigger/{name}")
   public String trigger(@PathVariable String name,
         @RequestParam Map<String, String> parameters,
         HttpServletRequest request) {
      Map<String, Object> args;
      try {
         HttpInterceptor.setMessageType("Trigger/" + name);
         // Any failure here, including an unknown trigger name, is reported as 400 rather than
         // 500.
         args = parseArgs(triggerService.getTriggerable(name).getArgs(), parameters, request);
      }
      catch(Exception e) {
         LOG.error("Failed parsing trigger arguments", e);
         throw new HttpBadRequestException("Invalid parameters: %s", e.getMessage());
      }

      try {
         ResultState state = triggerService.trigger(name, args);
         return state.getMessage();
      }
      catch(Exception e) {
         LOG.error("TASK {} FAILED", name, e);
         throw new HttpInternalServerErrorException("Task failed: %s", e.getMessage());
      }
   }

   /** Trigger some task asyncronously.
    *
    * @param name Name of the task
    * @param parameters Map for extra parameters
    * @param request HTTP request
    * @return Task id if available
    */
   @Operation(summary = "Trigger a task by name asyncronously")
   @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Triggers and their arguments"),
      @ApiResponse(responseCode = "400", description = "Bad request", content = @Content),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
   })
   @MessageType("Trigger/?")
   @PostMapping("/trigger/{name}/async")
   public Long triggerAsync(@PathVariable String name,
         @RequestParam Map<String, String> parameters,
         HttpServletRequest request) {
      Map<String, Object> args;
      try {
         HttpInterceptor.setMessageType("Trigger/" + name);
         args = parseArgs(triggerService.getTriggerable(name).getArgs(), parameters, request);
      }
      catch(Exception e) {
         LOG.error("Failed parsing trigger arguments", e);
         throw new HttpBadRequestException("Invalid parameters: %s", e.getMessage());
      }

      try {
         // Empty means no task status was created; clients then receive 0.
         Optional<Long> taskStatusId = triggerService.triggerAsync(name, args);
         taskStatusId.ifPresent((id) -> HttpInterceptor.addMetadata("TaskStatusId", id));
         return taskStatusId.orElse(0L);
      }
      catch(Exception e) {
         LOG.error("TASK {} FAILED", name, e);
         throw new HttpInternalServerErrorException("Task failed: %s", e.getMessage());
      }
   }

   /** Parses request parameters to trigger params.
    *
    * Returns parameter arguments based on given arguments and given zip arguments.
    *
    * Parameters from request or if missing, parameters given as 'user' string parameter as user.
    *
    * @param args List of placeholders for request arguments
    * @param parameters http parameters as string values
    * @param request http request
    * @return Parameter map
    * @throws IOException
    */
   public static Map<String, Object> parseArgs(List<Arg<?>> args, Map<String, String> parameters, HttpServletRequest request) throws IOException {
      // Parameters as zip values
      Map<String, byte[]> params = new LinkedHashMap<>();

      parameters.forEach((k, v) -> {
         if(k != null && v != null) {
            // Plain request values are gzipped so that they share one format with multipart parts
            // for Arg.parseZipValues.
            params.put(k, GzipUtils.zip(v, StandardCharsets.UTF_8));
         }
      });
      // Multipart parts overwrite request parameters with the same key.
      params.putAll(parseMultipartValues(request));

      Map<String, Object> results = Arg.parseZipValues(args, params);

      // Handle user parameter as arguments if they are not defined otherwise
      if(ARG_USER.get(results) == null && params.containsKey(PARAM_USER)) {
         results.put(ARG_USER.getName(), GzipUtils.unzip(params.get(PARAM_USER), StandardCharsets.UTF_8));
      }

      return results;
   }

   private static Map<String, byte[]> parseMultipartValues(HttpServletRequest request) throws IOException {
      // The content type is matched case-insensitively and must carry parameters such as the
      // boundary after a semicolon.
      if(request.getContentType() != null && request.getContentType().matches("(?i)multipart/form-data\\s*;.*")) {
         Map<String, byte[]> values = new LinkedHashMap<>();

         for(MultipartStream stream = new MultipartStream(request.getContentType(), request.getInputStream());
               stream.hasNext();) {
            Part part = stream.next();
            String key = part.getName();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Counts uncompressed bytes written into the gzip stream, so empty parts give 0 even
            // though the gzip output is not empty.
            CountingOutputStream counter = new CountingOutputStream(new GZIPOutputStream(bout));
            // Closing the stream finishes the gzip trailer, so bout must be read only after this
            // block.
            try(OutputStream out = counter; InputStream in = part.getInputStream()) {
               IOUtils.copy(in, out);
            }

            // Make sure that A) files are included even if empty and B)
            // to parse non-file data only containing non-empty data.
            Optional<String> filename = Optional.ofNullable(part.getHeaderAttribute("Content-Disposition", "filename"))
                  .filter((n) -> !n.isEmpty());
            if(filename.isPresent() || counter.getByteCount() > 0) {
               // A later part with the same name replaces an earlier one.
               values.put(key, bout.toByteArray());
            }

            // Add filename parameter
            filename.ifPresent((n) -> values.put(key + ":filename", GzipUtils.zip(n, StandardCharsets.UTF_8)));
         }

         return values;
      }
      else { // Not a multipart request
         return Collections.emptyMap();
      }
   }

}
