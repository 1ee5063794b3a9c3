/*
 * Wraps a request's input stream so read failures come out as HTTP errors. A socket read timeout
 * becomes an HTTPException carrying 408 "Request Timeout" and leaves the stream open. Any other
 * IOException closes the underlying stream before it is rethrown. close() does nothing, and mark
 * and reset are not supported.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class RequestInputStreamWrapper extends InputStream {
    private final InputStream stream;

    public RequestInputStreamWrapper(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Returns the exception for the caller to throw rather than throwing it here.
     */
    private IOException exception(IOException ex) {
        if (ex instanceof SocketTimeoutException) {
            return new HTTPException("read timeout", 408, "Request Timeout");
        } else {
            try {
                this.stream.close();
            } catch (IOException ignore) {
            }
            return ex;
        }
    }
    
    @Override
    public int available() throws IOException {
        try {
            return this.stream.available();
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readLimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing, so the underlying stream stays open after a handler closes this wrapper.
     */
    @Override
    public void close() {
    }

    @Override
    public int read() throws IOException {
        try {
            return this.stream.read();
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public int read(byte[] buf) throws IOException {
        try {
            return this.stream.read(buf);
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        try {
            return this.stream.read(buf, offset, length);
        } catch (IOException ex) {
            throw exception(ex);
        }
    }

    @Override
    public long skip(long skip) throws IOException {
        try {
            return this.stream.skip(skip);
        } catch (IOException ex) {
            throw exception(ex);
        }
    }
    
    
}
