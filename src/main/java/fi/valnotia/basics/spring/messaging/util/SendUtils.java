/*
 * Helpers that prepare outgoing content for senders: substituting tags into URIs, strings and maps
 * from a message's timestamp, chain and metadata, mapping metadata for the message log, and
 * producing the payload stream. createDataStream reads the target's charset and compression
 * properties. It transcodes the stored gzip-compressed UTF-8 stream when another charset is
 * wanted, then either unzips it or passes the compressed bytes on.
 */
package fi.valnotia.basics.spring.messaging.util;

import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.TagUtils;
import fi.valnotia.utils.UriUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SendUtils.class);

    public static final String PROPERTY_CONNECT_TIMEOUT_MS = "ConnectTimeoutMs";
    public static final String PROPERTY_READ_TIMEOUT_MS = "ReadTimeoutMs";
    private static final String PROPERTY_CHARSET = "Charset";
    private static final String PROPERTY_COMPRESSION = "Compression";

    public enum Compression {NONE, GZIP}

    private SendUtils() {
        //no op
    }

    /**
     * Metadata values go through UriUtils.encode before substitution, while the template text is
     * left as given; the result must still parse as a URI or URISyntaxException is thrown.
     */
    public static URI updateUri(String uri, Message message) throws URISyntaxException {
        return new URI(TagUtils.replaceTags(uri, createTags(message, UriUtils::encode)));
    }


    public static String replaceTags(String value, Message message) {
        return TagUtils.replaceTags(value, createTags(message, UnaryOperator.identity()));
    }

    /**
     * Tags are built once and reused for every value; the LinkedHashMap keeps the input key order,
     * and an empty input returns an immutable empty map.
     */
    public static Map<String, String> replaceTags(Map<String, String> values, Message message) {
        if (values.isEmpty()) {
            return Collections.emptyMap();
        }
        TagUtils.Tag[] tags = createTags(message, UnaryOperator.identity());
        Map<String, String> results = new LinkedHashMap<>();
        values.forEach((k, v) -> results.put(k, TagUtils.replaceTags(v, tags)));
        return results;
    }

    /**
     * Empty when the target config lacks the property; otherwise its value with tags replaced.
     */
    public static Optional<String> getTagReplacedTargetProperty(Message message, String name) {
        return message.getMessageTargetConfig()
                .getProperty(name)
                .map(p -> replaceTags(p, message));
    }


    /**
     * Tag order is timestamp, message chain, then metadata in map order; the mapper applies only
     * to metadata values.
     */
    private static TagUtils.Tag[] createTags(Message message, UnaryOperator<String> mapper) {
        List<TagUtils.Tag> tags = new ArrayList<>();
        tags.add(TagUtils.TIMESTAMP);
        tags.add(MessageChainUtils.TAG);
        message.getMetadata().forEach((k, v) -> tags.add(TagUtils.tag(k, mapper.apply(v))));
        return tags.toArray(new TagUtils.Tag[tags.size()]);
    }

    /**
     * A missing property means NONE; the name is matched case-insensitively, so gzip gives GZIP,
     * while an unknown name such as zip is logged and falls back to NONE.
     */
    private static Compression inferCompression(Message message) {
        String compression = null;
        try {
            compression = message.getMessageTargetConfig()
                    .getProperty(PROPERTY_COMPRESSION)
                    .orElse("NONE");
            return Compression.valueOf(compression.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOG.warn("Unsupported compression {}. Defaulting to {}", compression, Compression.NONE);
            return Compression.NONE;
        }
    }

    /**
     * Entries with a null key or value are dropped.
     */
    public static List<MessageLogMetadata> mapMetadata(Map<String,String> metadata) {
        return metadata.entrySet().stream().filter(e -> e.getKey() != null && e.getValue() != null).map(e -> new MessageLogMetadata(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /**
     * A missing property means UTF-8; any lookup error, such as an unknown or illegal name, is
     * logged and also yields UTF-8.
     */
    private static Charset inferCharset(Message message) {
        String charsetName = null;
        try {
            charsetName = message.getMessageTargetConfig().getProperty(PROPERTY_CHARSET).orElse(StandardCharsets.UTF_8.name());
            return Charset.forName(charsetName);
        } catch (Exception e) {
            LOG.warn("Failed parsing character encoding: {}, defaulting to UTF-8", charsetName, e);
            return StandardCharsets.UTF_8;
        }
    }

    public static InputStream createDataStream(Message message) throws IOException {
        Compression compression = inferCompression(message);
        Charset charset = inferCharset(message);
        // Order matters: transcoding needs the gzip stream, so decompression, if any, comes last.
        return handleCompression(transcodeFromUtf8(message.getCompressedStream(), charset), compression);
    }

    /**
     * Returns the input untouched for UTF-8; otherwise it unzips, decodes as UTF-8, re-encodes in
     * the target charset and re-zips, buffering the whole result in memory.
     */
    public static InputStream transcodeFromUtf8(InputStream in, Charset targetCharset) throws IOException {
        if (StandardCharsets.UTF_8.name().equals(targetCharset.name())) {
            return in;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Resources close in reverse order, so the writer flushes and the gzip stream writes its
        // trailer before baos is read after the block.
        try (
                GZIPOutputStream gout = new GZIPOutputStream(baos);
                Writer writer = new OutputStreamWriter(gout, targetCharset);
                Reader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8));
        ) {
            char[] buffer = new char[2028];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                writer.write(buffer, 0, count);
            }
        }

        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * NONE unwraps the gzip data to give a plain payload; GZIP passes the compressed bytes through
     * unchanged.
     */
    public static InputStream handleCompression(InputStream dataStream, Compression compression) throws IOException {
        switch (compression) {
            case NONE:
                return new GZIPInputStream(dataStream);
            case GZIP:
                return dataStream;
            default:
                throw new IOException("Unsupported compression method " + compression);
        }
    }
}
