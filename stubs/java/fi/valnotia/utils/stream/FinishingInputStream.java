// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads the rest of the stream before closing it. */
public class FinishingInputStream extends FilterInputStream {

    public FinishingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() throws IOException {
        try {
            in.transferTo(OutputStream.nullOutputStream());
        } finally {
            super.close();
        }
    }
}
