// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.stream;

import java.io.OutputStream;

/** Discards everything written to it. */
public class VoidOutputStream extends OutputStream {

    @Override
    public void write(int b) {
        // discarded
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // discarded
    }
}
