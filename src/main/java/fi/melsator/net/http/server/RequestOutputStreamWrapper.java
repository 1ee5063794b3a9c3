/*
 * Wraps the socket output stream so a failed write or flush closes the underlying stream before
 * the exception propagates. close() passes through only when the close flag is set, which
 * RequestImpl does for responses with Connection: close.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.OutputStream;

public class RequestOutputStreamWrapper extends OutputStream {
    private final OutputStream stream;
    private final boolean close;

    public RequestOutputStreamWrapper(OutputStream stream, boolean close) {
        this.stream = stream;
        this.close = close;
    }
    
    private IOException exception(IOException ex) {
        try {
            this.stream.close();
        } catch (IOException ignore) {
        }
        return ex;
    }

    /**
     * With the flag false this is a no-op, so streams layered on top can be closed without ending
     * the connection.
     */
    @Override
    public void close() throws IOException {
        if (this.close) {
            this.stream.close();
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            this.stream.flush();
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public void write(byte[] buf) throws IOException {
        try {
            this.stream.write(buf);
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        try {
            this.stream.write(buf, off, len);
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public void write(int b) throws IOException {
        try {
            this.stream.write(b);
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

}
