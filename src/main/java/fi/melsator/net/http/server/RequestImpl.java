/*
 * Holds the state of one HTTP request and its response on a socket, and the object is reused: init
 * loads a parsed request line and socket and resets status, headers and output, while clear drops
 * the socket, input and method so isInitialized reports false. Response status and headers can be
 * changed until write() sends the status line and headers, after which the setters throw
 * IllegalStateException. The body goes out through either the stream from getOutputStream or one
 * of the write overloads for a buffer or a file region, and those overloads throw once a stream
 * has been handed out. finish completes any response not yet sent and closes the socket when the
 * response carries Connection: close.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class RequestImpl implements Request {
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private final String server;
    private final Map<String, String> requestHeaders = new HashMap<String, String>();
    /**
     * Keys are kept exactly as given, so the lookups of "Connection", "Content-Length" and "Date"
     * below are case-sensitive and do not see, for example, "content-length".
     */
    private final Map<String, String> responseHeaders = new HashMap<String, String>();
    private String remoteAddress;
    private int remotePort;
    private String localAddress;
    private int localPort;
    private String method;
    private String requestURI;
    private String httpVersion;
    private Socket socket;
    private InputStream input;
    private OutputStream appOutput;
    private int responseStatus;
    private String responseMessage;
    /**
     * Set by write() once the headers are sent; from then on the status and header setters throw.
     */
    private boolean responseWritten;
    private final StringBuilder headerBuilder = new StringBuilder();
    private final DateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    private int chunkBufSize = 16384;
    /**
     * A soft reference lets the garbage collector reclaim the chunk buffer under memory pressure;
     * a new one is allocated at the next chunked response, otherwise the same array is reused
     * across requests.
     */
    private SoftReference<byte[]> chunkBuf;
    
    RequestImpl(String server) {
        this.server = server;
        this.httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    boolean isInitialized() {
        return this.method != null;
    }
    
    boolean isResponseWritten() {
        return this.responseWritten;
    }
    
    void clear() {
        this.socket = null;
        this.input = null;
        this.method = null;
    }
    
    void setInput(InputStream input) {
        this.input = input;
    }
    
    /**
     * requestLine must hold at least three elements: method, URI and version. Each call resets the
     * status to 200 OK and empties both header maps, so no state leaks from the previous request
     * on this object.
     */
    void init(String[] requestLine, Socket sock) {
        this.method = requestLine[0];
        this.requestURI = requestLine[1];
        this.httpVersion = requestLine[2];
        this.responseStatus = 200;
        this.responseMessage = "OK";
        this.requestHeaders.clear();
        this.responseHeaders.clear();
        this.responseWritten = false;
        this.socket = sock;
        this.remotePort = sock.getPort();
        this.localPort = sock.getLocalPort();
        this.remoteAddress = sock.getInetAddress().getHostAddress();
        this.localAddress = sock.getLocalAddress().getHostAddress();
        this.appOutput = null;
    }
    
    public InputStream getInputStream() {
        return this.input;
    }

    public String getMethod() {
        return this.method;
    }

    public String getRequestURI() {
        return this.requestURI;
    }

    public String getHTTPVersion() {
        return httpVersion;
    }
    
    public String getRequestHeader(String header) {
        return this.requestHeaders.get(header.toLowerCase());
    }
    
    public Set<String> getRequestHeaderNames() {
        return this.requestHeaders.keySet();
    }
    
    /**
     * Names are lower-cased so getRequestHeader ignores case. A repeated header is merged into one
     * comma-joined value; for example "Accept: a" then "accept: b" gives "a, b".
     */
    void setRequestHeader(String header, String value) {
        header = header.toLowerCase();
        String curValue = this.requestHeaders.get(header);
        if (curValue == null) {
            this.requestHeaders.put(header, value);
        } else {
            this.requestHeaders.put(header, curValue + ", " + value);
        }
    }
    
    public void clearResponseHeaders() {
        if (this.responseWritten) {
            throw new IllegalStateException("response already written");
        }
        this.responseHeaders.clear();
    }
    
    public void setResponseHeader(String header, String value) {
        if (this.responseWritten) {
            throw new IllegalStateException("response already written");
        }
        this.responseHeaders.put(header, value);
    }

    public void setResponseDate(Date date) throws IOException {
        setResponseHeader("Date", this.httpDateFormat.format(date));
    }
    
    public void setResponseStatus(int status, String message) {
        if (this.responseWritten) {
            throw new IllegalStateException("response already written");
        }
        this.responseStatus = status;
        this.responseMessage = message;
    }

    /**
     * The first call builds the stream and caches it, so later calls return the same stream. With
     * a Content-Length header the parsed length goes to EntityOutputStreamWrapper, and a
     * non-numeric value makes parseInt throw. With neither Content-Length nor Connection: close, a
     * ChunkedOutputStream is used. With only Connection: close, the body is written as is and ends
     * when the socket closes. Headers are sent before the stream is returned, so they must be set
     * before this call.
     */
    public OutputStream getOutputStream() throws IOException {
        if (this.appOutput == null) {
            boolean connCloses = "close".equals(this.responseHeaders.get("Connection"));
            OutputStream out = new RequestOutputStreamWrapper(this.socket.getOutputStream(), connCloses);
            String contentLength = this.responseHeaders.get("Content-Length");
            if (contentLength != null) {
                out = new EntityOutputStreamWrapper(out, Integer.parseInt(contentLength));
            } else if (!connCloses) {
                // This has to happen before write() below, because write() sends the headers and
                // setResponseHeader throws after that.
                setResponseHeader("Transfer-Encoding", "chunked");
                byte[] chunkBuf = null;
                if (this.chunkBuf != null) {
                    chunkBuf = this.chunkBuf.get();
                }
                if (chunkBuf == null) {
                    chunkBuf = new byte[this.chunkBufSize];
                    this.chunkBuf = new SoftReference<byte[]>(chunkBuf);
                }
                out = new ChunkedOutputStream(out, chunkBuf);
            }
            if (!this.responseWritten) {
                write();
            }
            this.appOutput = out;
        }
        return this.appOutput;
    }

    /**
     * Content-Length is the buffer's remaining byte count; for example, 1024 remaining gives
     * "Content-Length: 1024". The headers go through the socket stream and the body through the
     * socket channel. The loop repeats because one channel write may send only part of the buffer.
     * On failure the socket is closed and the exception is rethrown.
     */
    public void write(ByteBuffer buf) throws IOException {
        if (this.appOutput != null) {
            throw new IllegalStateException("output stream acquired");
        }
        setResponseHeader("Content-Length", Integer.toString(buf.remaining()));
        write();
        try {
            while (buf.hasRemaining()) {
                this.socket.getChannel().write(buf);
            }
        } catch (IOException ex) {
            try {
                this.socket.close();
            } catch (IOException ignore) {
            }
            throw ex;
        }
    }
    
    public void write(FileChannel file, long pos, long count) throws IOException {
        if (this.appOutput != null) {
            throw new IllegalStateException("output stream acquired");
        }
        setResponseHeader("Content-Length", Long.toString(count));
        write();
        try {
            // transferTo may move fewer bytes than asked, so the loop advances pos and shrinks
            // count by each result. For example, count 10000 with a first transfer of 8192 leaves
            // count 1808 at pos plus 8192.
            while (count > 0) {
                long tsz = file.transferTo(pos, count, this.socket.getChannel());
                count -= tsz;
                pos += tsz;
            }
        } catch (IOException ex) {
            try {
                this.socket.close();
            } catch (IOException ignore) {
            }
            throw ex;
        }
    }

    /**
     * Builds the status line, the Server line, a Date line when none is set, every response header
     * and the closing blank line into the reused builder, then writes it to the socket stream.
     * Response headers come out in HashMap iteration order.
     */
    void write() throws IOException {
        this.headerBuilder.delete(0, this.headerBuilder.length());
        this.headerBuilder.append(this.httpVersion);
        this.headerBuilder.append(' ');
        this.headerBuilder.append(this.responseStatus);
        this.headerBuilder.append(' ');
        this.headerBuilder.append(this.responseMessage);
        this.headerBuilder.append("\r\n");
        this.headerBuilder.append("Server: ");
        this.headerBuilder.append(this.server);
        this.headerBuilder.append("\r\n");
        if (!this.responseHeaders.containsKey("Date")) {
            this.headerBuilder.append("Date: ");
            this.headerBuilder.append(this.httpDateFormat.format(new Date()));
            this.headerBuilder.append("\r\n");
        }
        for (Map.Entry<String, String> header : this.responseHeaders.entrySet()) {
            this.headerBuilder.append(header.getKey());
            this.headerBuilder.append(": ");
            this.headerBuilder.append(header.getValue());
            this.headerBuilder.append("\r\n");
        }
        this.headerBuilder.append("\r\n");
        // Charset.encode replaces characters that have no ASCII form instead of failing.
        ByteBuffer headerBytes = US_ASCII.encode(CharBuffer.wrap(this.headerBuilder));
        // A heap-backed buffer is written straight from its array; otherwise the bytes are copied
        // out first.
        if (headerBytes.hasArray()) {
            this.socket.getOutputStream().write(headerBytes.array(), headerBytes.arrayOffset(),
                    headerBytes.limit());
        } else {
            byte[] tmp = new byte[headerBytes.limit()];
            headerBytes.get(tmp);
            this.socket.getOutputStream().write(tmp);
        }
        // This is set only after the write succeeds, so the headers still count as unsent if it
        // throws.
        this.responseWritten = true;
    }
    
    /**
     * If the headers were never sent, getOutputStream sends them and closing the stream ends an
     * empty body. If a stream was handed out, closing it ends the body. After a write overload
     * there is nothing left to close.
     */
    void finish() throws IOException {
        if (!this.socket.isClosed()) {
            if (!this.responseWritten) {
                getOutputStream().close();
            } else if (this.appOutput != null) {
                this.appOutput.close();
            }
            boolean connCloses = "close".equals(this.responseHeaders.get("Connection"));
            if (connCloses) {
                this.socket.close();
            }
        }
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    public int getRemotePort() {
        return this.remotePort;
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    public int getLocalPort() {
        return this.localPort;
    }
    
    public int getChunkBufSize() {
        return this.chunkBufSize;
    }

    /**
     * The cached buffer is dropped so the next chunked response allocates one of the new size.
     */
    public void setChunkBufSize(int chunkBufSize) {
        this.chunkBufSize = chunkBufSize;
        this.chunkBuf = null;
    }

    public String formatDate(Date date) {
        return this.httpDateFormat.format(date);
    }

    public int getResponseStatus() {
        return this.responseStatus;
    }

}
