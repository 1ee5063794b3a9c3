/*
 * Accepts connections on a bound server socket in a loop. Each accepted socket goes to a
 * ConnectionProcessor, and the loop waits for process to return before accepting the next one.
 * Calling close() from another thread ends the loop normally. An IOException from accept while the
 * socket is still open ends the loop instead; run records it as the failure cause and rethrows it
 * wrapped in a RuntimeException.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleConnectionListener implements Runnable {
    private static final Logger LOG = Logger.getLogger(SimpleConnectionListener.class.getName());
    
    private final ServerSocket serverSocket;
    private final ConnectionProcessor connectionProcessor;
    /**
     * Set only by run when listen fails; isFailed and getFailureCause read it.
     */
    private IOException failureCause;
    
    /**
     * Constructs a new connection listener
     * @param serverSocket a bound server socket
     * @param connectionProcessor a HTTP connection processor
     */
    public SimpleConnectionListener(ServerSocket serverSocket, ConnectionProcessor connectionProcessor) {
        this.serverSocket = serverSocket;
        this.connectionProcessor = connectionProcessor;
    }
    
    public void run() {
        try {
            listen();
        } catch (IOException ex) {
            LOG.severe(ex.toString());
            this.failureCause = ex;
            throw new RuntimeException(ex);
        }
    }
    
    public boolean isClosed() {
        return this.serverSocket.isClosed();
    }
    
    public void close() throws IOException {
        this.serverSocket.close();
    }
    
    public void listen() throws IOException {
        LOG.config("listening on " + this.serverSocket.getLocalPort());
        while (true) {
            Socket client;
            try {
                client = this.serverSocket.accept();
            } catch (AsynchronousCloseException ex) {
                LOG.fine("socket closed, stopping listening");
                break;
            } catch (SocketException ex) {
                // A SocketException counts as a normal stop only when the socket is already
                // closed; otherwise it is a failure.
                if (this.serverSocket.isClosed()) {
                    LOG.fine("socket closed, stopping listening");
                    break;
                }
                throw ex;
            }
            LOG.finer("accepted a connection");
            try {
                this.connectionProcessor.process(client);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "connection processor exception", t);
            }
        }
    }
    
    public boolean isFailed() {
        return this.failureCause != null;
    }
    
    public IOException getFailureCause() {
        return this.failureCause;
    }
}
