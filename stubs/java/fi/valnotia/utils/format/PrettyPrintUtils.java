// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.format;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Recognises and pretty-prints JSON and XML text. */
public final class PrettyPrintUtils {

    private static final JsonMapper JSON_MAPPER = new JsonMapper();
    private static final int MARK_LIMIT = 8192;

    /** The lower-cased name is a file extension. */
    public enum Format { JSON, XML, UNKNOWN }

    private PrettyPrintUtils() {
    }

    /**
     * Looks at the first non-blank character; a reader that supports mark is reset, so it can be
     * printed next.
     */
    public static Format inferFormat(Reader reader) throws IOException {
        boolean marked = reader.markSupported();
        if (marked) {
            reader.mark(MARK_LIMIT);
        }
        int c;
        int read = 0;
        do {
            c = reader.read();
            read++;
        } while (c != -1 && Character.isWhitespace(c) && read < MARK_LIMIT);
        if (marked) {
            reader.reset();
        }
        return switch (c) {
            case '{', '[' -> Format.JSON;
            case '<' -> Format.XML;
            default -> Format.UNKNOWN;
        };
    }

    public static void prettyPrint(Reader reader, Writer writer, Format format) throws IOException {
        switch (format) {
            case JSON -> {
                try {
                    JsonNode node = JSON_MAPPER.readTree(reader);
                    writer.write(JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node));
                } catch (JacksonException e) {
                    throw new IOException("Invalid JSON: " + e.getOriginalMessage(), e);
                }
            }
            case XML -> {
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                    // Whitespace between elements is dropped first, so the indentation is even.
                    StringWriter text = new StringWriter();
                    reader.transferTo(text);
                    String xml = text.toString().replaceAll(">\\s+<", "><");
                    transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
                } catch (TransformerException e) {
                    throw new IOException("Invalid XML: " + e.getMessage(), e);
                }
            }
            default -> reader.transferTo(writer);
        }
    }
}
