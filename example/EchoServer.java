import fi.melsator.net.http.server.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers each request with its request line, its headers and its decoded body, as text/plain.
 * Run after the build: java -cp target/classes example/EchoServer.java [port]
 */
public class EchoServer {
    private static final Logger LOG = Logger.getLogger(EchoServer.class.getName());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServerSocketChannel channel = ServerSocketChannel.open();
        channel.bind(new InetSocketAddress("127.0.0.1", port));
        AbstractConnectionProcessor processor = new AbstractConnectionProcessor() {
            @Override
            protected RequestProcessor getRequestProcessor(Request request) {
                return EchoServer::echo;
            }

            @Override
            protected void handleIOException(IOException ex) {
                LOG.log(Level.WARNING, "connection failed", ex);
            }

            @Override
            protected void handleApplicationException(Throwable e, Request request, boolean committed) {
                LOG.log(Level.SEVERE, "request failed", e);
            }
        };
        LOG.info("listening on http://127.0.0.1:" + port + "/");
        new SimpleConnectionListener(channel.socket(), processor).run();
    }

    private static void echo(Request req) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append(req.getMethod()).append(' ').append(req.getRequestURI()).append(' ')
                .append(req.getHTTPVersion()).append('\n');
        for (String name : req.getRequestHeaderNames()) {
            text.append(name).append(": ").append(req.getRequestHeader(name)).append('\n');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
        // Without either header the body only ends when the client closes, so it is not read.
        if (req.getRequestHeader("Content-Length") != null || req.getRequestHeader("Transfer-Encoding") != null) {
            out.write('\n');
            InputStream in = req.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
        }
        // The body is read before the headers go out, so a decoding error still gets its status.
        req.setResponseHeader("Content-Type", "text/plain");
        out.writeTo(req.getOutputStream());
    }
}
