/*
 * Runs a SimpleConnectionListener on a free loopback port in its own thread, with a TestProcessor
 * that passes every request to the handler a test gives to start. exchange plays the client: it
 * writes raw request text over a socket, possibly in several timed parts, and reads until the
 * server closes. Tests check the status line, headers and body that come back. stop shuts the
 * listener after each test. The last tests drive ChunkedOutputStream, ChunkedInputStream and
 * EntityOutputStreamWrapper directly, with no socket.
 */
package fi.melsator.net.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

public class HttpServerTest {
    /**
     * These four fields are set by start and then read by exchange, the tests and stop; they stay
     * null in tests that never call start.
     */
    private ServerSocketChannel channel;
    private SimpleConnectionListener listener;
    private Thread thread;
    private TestProcessor processor;

    /** The caller's part: hands each request to the handler, reads with a short timeout. */
    static class TestProcessor extends AbstractConnectionProcessor {
        final RequestProcessor handler;
        final boolean keep;
        /**
         * Written from the listener's thread and read by the test thread, hence volatile; it stays
         * null while handleApplicationException has not been called.
         */
        volatile Boolean committed;

        TestProcessor(RequestProcessor handler, boolean keep) {
            this.handler = handler;
            this.keep = keep;
        }

        @Override
        public void process(Socket socket) throws IOException {
            // A read that waits longer than half a second fails. This is how a client that stops
            // sending short of its declared body ends with the 408 expected in protocolErrors,
            // instead of hanging.
            socket.setSoTimeout(500);
            // With keep set, super.process runs again on the same socket until that socket is
            // closed, so several requests can share one connection, as in requestBodies and
            // keptConnectionIsChunked.
            do {
                super.process(socket);
            } while (this.keep && !socket.isClosed());
        }

        @Override
        protected boolean supportsKeepConnection() {
            return this.keep;
        }

        @Override
        protected void handleIOException(IOException ex) {
        }

        @Override
        protected void handleApplicationException(Throwable e, Request request, boolean committed) {
            // Kept so handlerExceptionGives500 can check whether the response had been committed
            // when the handler threw.
            this.committed = committed;
        }

        @Override
        protected RequestProcessor getRequestProcessor(Request request) {
            return this.handler;
        }
    }

    /**
     * Reads the whole request body before writing any of it back, so the echoed bytes are exactly
     * the decoded body.
     */
    private static final RequestProcessor ECHO = req -> {
        byte[] body = readAll(req.getInputStream());
        req.getOutputStream().write(body);
    };

    private void start(RequestProcessor handler, boolean keep) throws IOException {
        this.channel = ServerSocketChannel.open();
        // Port 0 lets the system pick a free port; exchange finds it through getLocalPort.
        this.channel.bind(new InetSocketAddress("127.0.0.1", 0));
        this.processor = new TestProcessor(handler, keep);
        this.listener = new SimpleConnectionListener(this.channel.socket(), this.processor);
        // SimpleConnectionListener.run blocks, so it gets its own thread, and the test thread
        // stays free to act as the client.
        this.thread = new Thread(this.listener);
        this.thread.start();
    }

    @After
    public void stop() throws Exception {
        // Skips tests that never started a listener. The join is bounded so that a listener that
        // does not stop cannot hang the suite.
        if (this.listener != null) {
            this.listener.close();
            this.thread.join(5000);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The small buffer makes longer bodies take several reads of the stream under test.
        byte[] buf = new byte[7];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String latin1(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char and back, so binary data such as gzip output
        // survives the trip through a String and exchange.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return latin1(out.toByteArray());
    }

    private static String chunked(String body) {
        // Builds one chunk and the closing zero chunk, so "abc" becomes "3\r\nabc\r\n0\r\n\r\n".
        // The hex size counts chars, which are bytes here.
        return Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n";
    }

    /** Sends each part after a pause, then reads the response until the server closes. */
    private String exchange(String... parts) throws Exception {
        try (Socket s = new Socket("127.0.0.1", this.channel.socket().getLocalPort())) {
            // Fails the test instead of waiting forever if the server neither answers nor closes.
            s.setSoTimeout(5000);
            for (String part : parts) {
                s.getOutputStream().write(part.getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                // The pause makes each part likely to reach the server in a separate read, which
                // tests bodies split from their heads.
                Thread.sleep(50);
            }
            return latin1(readAll(s.getInputStream()));
        }
    }

    private static String body(String response) {
        // Everything after the first blank line: "HTTP/1.1 200 OK\r\nA: b\r\n\r\nhi" gives "hi".
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void requestReachesHandler() throws Exception {
        start(req -> {
            String text = req.getMethod() + " " + req.getRequestURI() + " " + req.getHTTPVersion() + "|"
                    + req.getRequestHeader("x-CASE") + "|" + req.getRequestHeader("Accept") + "|"
                    + req.getRequestHeader("X-Fold") + "|" + req.getRemoteAddress();
            req.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        }, false);
        // The x-CASE lookup finds the X-Case header, the two Accept lines join as "a, b", and the
        // tab-indented line folds into X-Fold as "one two".
        String response = exchange("GET /path?q=1 HTTP/1.1\r\nX-Case: upper\r\nAccept: a\r\nAccept: b\r\n"
                + "X-Fold: one\r\n\ttwo\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, response.contains("\r\nConnection: close\r\n"));
        assertTrue(response, response.contains("\r\nServer: " + TestProcessor.class.getName() + "\r\n"));
        assertTrue(response, response.contains("\r\nDate: "));
        assertEquals("GET /path?q=1 HTTP/1.1|upper|a, b|one two|127.0.0.1", body(response));
        // Bare LF line ends are accepted, and a header that was not sent reads as null.
        assertEquals("GET /lf HTTP/1.1|bare|null|null|127.0.0.1", body(exchange("GET /lf HTTP/1.1\nX-Case: bare\n\n")));
    }

    @Test
    public void requestBodies() throws Exception {
        start(ECHO, true);
        // The kept connection reads the bytes past the length as the next request.
        String response = exchange("POST / HTTP/1.1\r\nContent-Length: 11\r\n\r\nhello",
                " worldPOST /next HTTP/1.1\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
        // Kept-connection responses are chunked: B is hex for the 11 bytes of "hello world". The
        // next response follows on the same socket, which shows the bytes after the length were
        // read as a new request.
        assertTrue(response, body(response).startsWith("B\r\nhello world\r\n0\r\n\r\nHTTP/1.1 200 OK\r\n"));
        // The same after a chunked body, sent apart from its head and together with it.
        String head = "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n";
        String rest = "1\r\na\r\n0\r\n\r\nPOST /next HTTP/1.1\r\nConnection: close\r\nContent-Length: 0\r\n\r\n";
        // The chunked body and the next request are sent once apart from the head and once with
        // it, so each way of buffering is covered.
        for (String[] parts : new String[][] {{head, rest}, {head + rest}}) {
            response = exchange(parts);
            assertTrue(response, body(response).startsWith("1\r\na\r\n0\r\n\r\nHTTP/1.1 200 OK\r\n"));
        }
        // The chunk extension after the semicolon is dropped, and the chunks "chunked" and " body"
        // join into one body.
        assertEquals("chunked body", body(exchange("POST / HTTP/1.1\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "7\r\nchunked\r\n", "5;ext=1\r\n body\r\n0\r\n\r\n")));
        // The gzip transfer coding is undone after the chunked one.
        assertEquals("zipped chunks", body(exchange("POST / HTTP/1.1\r\nConnection: close\r\nTransfer-Encoding: gzip, chunked\r\n\r\n"
                + chunked(gzip("zipped chunks")))));
        String zipped = gzip("zipped content");
        // zipped.length() is the compressed byte count, because latin1 gives one char per byte.
        assertEquals("zipped content", body(exchange("POST / HTTP/1.1\r\nConnection: close\r\nContent-Encoding: gzip\r\nContent-Length: "
                + zipped.length() + "\r\n\r\n" + zipped)));
    }

    @Test
    public void responses() throws Exception {
        File file = File.createTempFile("slice", ".txt");
        file.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The file holds "0123456789", so a slice of 4 bytes from offset 3 is "3456".
            raf.write("0123456789".getBytes(StandardCharsets.US_ASCII));
        }
        start(req -> {
            String uri = req.getRequestURI();
            if (uri.equals("/length")) {
                // An explicit Content-Length is sent as given, and the body matches it exactly.
                req.setResponseHeader("Content-Length", "5");
                req.getOutputStream().write("fixed".getBytes(StandardCharsets.US_ASCII));
            } else if (uri.equals("/buffer")) {
                // Writing a single buffer lets the server state its size, 8 bytes, as
                // Content-Length.
                req.write(ByteBuffer.wrap("buffered".getBytes(StandardCharsets.US_ASCII)));
            } else if (uri.equals("/file")) {
                try (FileChannel fc = new RandomAccessFile(file, "r").getChannel()) {
                    req.write(fc, 3, 4);
                }
            }
        }, false);
        String response = exchange("GET /length HTTP/1.1\r\n\r\n");
        assertTrue(response, response.contains("\r\nContent-Length: 5\r\n"));
        assertEquals("fixed", body(response));
        response = exchange("GET /buffer HTTP/1.1\r\n\r\n");
        assertTrue(response, response.contains("\r\nContent-Length: 8\r\n"));
        assertEquals("buffered", body(response));
        response = exchange("GET /file HTTP/1.1\r\n\r\n");
        assertTrue(response, response.contains("\r\nContent-Length: 4\r\n"));
        assertEquals("3456", body(response));
        // A handler that writes nothing still gets a 200 with an empty body.
        response = exchange("GET /nothing HTTP/1.1\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("", body(response));
    }

    @Test
    public void keptConnectionIsChunked() throws Exception {
        start(req -> req.getOutputStream().write(req.getRequestURI().getBytes(StandardCharsets.US_ASCII)), true);
        try (Socket s = new Socket("127.0.0.1", this.channel.socket().getLocalPort())) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write("GET /first HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder first = new StringBuilder();
            // The connection stays open, so readAll would block. The loop instead reads byte by
            // byte until the closing zero chunk.
            while (!first.toString().endsWith("0\r\n\r\n")) {
                int b = in.read();
                if (b == -1) {
                    fail("connection closed after " + first);
                }
                first.append((char) b);
            }
            assertTrue(first.toString(), first.toString().contains("\r\nTransfer-Encoding: chunked\r\n"));
            // 6 is the length of "/first".
            assertEquals("6\r\n/first\r\n0\r\n\r\n", body(first.toString()));
            out.write("GET /second HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // The response to Connection: close is read until the socket closes, and its body is
            // "/second" as is, with no chunk framing.
            assertEquals("/second", body(latin1(readAll(in))));
        }
    }

    private static String status(String response) {
        // Drops the version and the space after it, so "HTTP/1.1 400 Bad Request" becomes "400 Bad
        // Request".
        return response.substring(0, response.indexOf("\r\n")).replaceFirst("^\\S+ ", "");
    }

    @Test
    public void protocolErrors() throws Exception {
        start(ECHO, false);
        assertTrue(status(exchange("BAD\r\n\r\n")).startsWith("400 "));
        assertTrue(status(exchange("GET / HTTP/1.1\r\nNoColon\r\n\r\n")).startsWith("400 "));
        assertTrue(status(exchange("GET / HTTP/2.5\r\n\r\n")).startsWith("505 "));
        // An unknown transfer coding gives 501, while an unknown content coding (next line) gives
        // 415.
        assertTrue(status(exchange("POST / HTTP/1.1\r\nTransfer-Encoding: br, chunked\r\n\r\n")).startsWith("501 "));
        assertTrue(status(exchange("POST / HTTP/1.1\r\nContent-Encoding: br\r\nContent-Length: 0\r\n\r\n")).startsWith("415 "));
        assertTrue(status(exchange("POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n")).startsWith("400 "));
        assertTrue(status(exchange("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n")).startsWith("400 "));
        // The chunk line is "1;" plus 8190 x's, 8192 chars with no line end, and it must be
        // refused with 400.
        assertTrue(status(exchange("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n",
                "1;" + new String(new char[8190]).replace('\0', 'x'))).startsWith("400 "));
        // Only 2 of the 10 declared bytes arrive, so the read times out after 500 ms and the
        // server answers 408.
        assertTrue(status(exchange("POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\nab")).startsWith("408 "));
    }

    @Test
    public void handlerExceptionGives500() throws Exception {
        start(req -> {
            throw new IllegalStateException("handler failed");
        }, false);
        assertTrue(status(exchange("GET / HTTP/1.1\r\n\r\n")).startsWith("500 "));
        // The handler threw before writing, so nothing was committed, which left room to send the
        // 500.
        assertEquals(Boolean.FALSE, this.processor.committed);
    }

    @Test
    public void listenerCloseEndsRun() throws Exception {
        start(ECHO, false);
        this.listener.close();
        this.thread.join(5000);
        assertFalse(this.thread.isAlive());
        assertTrue(this.listener.isClosed());
        assertFalse(this.listener.isFailed());
    }

    @Test
    public void chunkedRoundTrip() throws Exception {
        // Sizes below, equal to and above the 8-byte buffer, each followed by a 2-byte write,
        // exercise every way a chunk can fill.
        for (int size : new int[] {3, 8, 20}) {
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                data[i] = (byte) i;
            }
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            try (ChunkedOutputStream out = new ChunkedOutputStream(wire, new byte[8])) {
                out.write(data);
                out.write(data, 1, 2);
            }
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(data);
            expected.write(data, 1, 2);
            ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(wire.toByteArray()));
            assertEquals("size " + size, latin1(expected.toByteArray()), latin1(readAll(in)));
            // isFinished becomes true only once the closing zero chunk has been read.
            assertTrue(in.isFinished());
        }
    }

    @Test
    public void entityOutputHoldsToLength() throws Exception {
        EntityOutputStreamWrapper out = new EntityOutputStreamWrapper(new ByteArrayOutputStream(), 3);
        out.write(new byte[2]);
        try {
            // 2 bytes written plus 2 more would pass the limit of 3, so the write is refused.
            out.write(new byte[2]);
            fail("wrote past length");
        } catch (IllegalStateException expected) {
        }
        try {
            out.close();
            fail("closed short of length");
        } catch (IllegalStateException expected) {
        }
        // The refused write left the count at 2, so one more byte reaches 3 and close then
        // succeeds.
        out.write(1);
        out.close();
    }
}
