package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The class AbstractConnectionProcessor implements the more generic aspects of a server
 * that can be accessed using the HTTP protocol. Classes that extend this class
 * only have to provide a content service - dynamic HTTP content.
 *
 */
public abstract class AbstractConnectionProcessor implements ConnectionProcessor {
	private static final Logger LOG = Logger.getLogger(AbstractConnectionProcessor.class.getName());
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	private static final Set<String> HTTP_VERSIONS = new HashSet<>();

	static {
		HTTP_VERSIONS.add("HTTP/0.9");
		HTTP_VERSIONS.add("HTTP/1.0");
		HTTP_VERSIONS.add("HTTP/1.1");
	}
	
	private final HTTPReader httpReader;
	protected final RequestImpl request;

	private Socket socket;
	private InputStream input;
	private boolean keepConnection;

	protected AbstractConnectionProcessor() {
		httpReader = new HTTPReader(getInitialHeaderBufferSize());
		request = new RequestImpl(getServerHeader());
	}

	/**
	 * Initialize per-request state. Typically, called by process().
	 *
	 * @param socket
	 * @throws IOException
	 */
	protected void init(Socket socket) throws IOException {
		this.socket = socket;
		this.input = socket.getInputStream();
	}

	protected final Socket getSocket() {
		return socket;
	}

	/**
	 * Clear per-request state.
	 */
	protected void endProcess() {
		LOG.finest("processed request");
		
		request.clear();
				
		if (socket.isClosed()) {
			keepConnection = false;
		}
		
		if (!keepConnection && !socket.isClosed()) {
			try {
				LOG.warning("cleanup socket");
				socket.close();
			} catch (IOException ex) {
				LOG.warning("could not close socket: " + ex);
			}
		}

		// HTTPReader has input which has socket.
		httpReader.clear(keepConnection);

		socket = null;
		input = null;
	}

	/**
	 * Check and handle application callback finish.
	 */
	protected void finish() throws IOException {
		if (request.isInitialized()) {
			request.finish();
		}
	}
	
	protected boolean supportsKeepConnection() {
		return false;
	}
	
	/**
	 * Process a request. This method handles all per-request setup and
	 * tear down and error reporting.
	 */
	@Override
	public void process(Socket socket) throws IOException {
		LOG.finest("new request");
		
		init(socket);
		keepConnection = supportsKeepConnection();

		try {
			try {
				doProcess();
			} catch (HTTPException ex) {
				if (httpReader.getReadCount() == 0) {
					// httpReader hasn't even tried reading, doProcess() has
					// failed elsewhere. Connection probably broken or the
					// client doesn't speak HTTP. Close socket and be done.
					LOG.finer("EOF");
					this.socket.close();
				} else {
					handleHTTPException(ex);
				}
			} catch (Throwable t) {
				if (t instanceof IOException && this.socket.isClosed()) {
					// Our internal HTTP code or the application callback tried
					// to read from or write to a closed connection. No one
					// home.
					handleIOException((IOException) t);
				} else {
					if (!request.isInitialized()) {
						// If we get here, an internal error hit our internal
						// handling code. Programming error.
						if (t instanceof RuntimeException) {
							throw (RuntimeException) t;
						} else if (t instanceof Error) {
							throw (Error) t;
						} else {
							throw new RuntimeException(t);
						}						
					} 

					if (!request.isResponseWritten()) {
						// Application has not handled the exception itself and
						// has not written response headers or data. We can
						// simply set the response and let the finish logic in
						// finish() take care of the rest.
						request.clearResponseHeaders();
						request.setResponseStatus(500, "Internal Server Error");
					}
					
					handleApplicationException(t, request, request.isResponseWritten());
				}
			} finally {
				finish();
			}
		} catch (IOException ex) {
			/*
			 * Symmetric to case of httpReader.getReadCount == 0
			 * above with the addition of server IO exceptions from HTTPReader
			 * (for example a client started the request and hang up before EOF
			 * headers).
			 */
			handleIOException(ex);
		} finally {
			endProcess();
		}
	}

	/**
	 * Get an array of transfer encodings this request applies.
	 *
	 * @return Array of transfer encodings
	 */
	protected String[] getTransferEncodings() {
		String transferEncodings = request.getRequestHeader("transfer-encoding");
		String teArray[];
		String te;
		int ci;

		if (transferEncodings != null) {
			teArray = transferEncodings.split(",");

			for (int i = 0; i < teArray.length; i++) {
				te = teArray[i];

				// Strip off parameters after ';'.
				ci = te.indexOf(';');
				if (ci != -1) {
					te = te.substring(0, ci);
				}

				teArray[i] = te.trim().toLowerCase();
			}

			return teArray;
		} else {
			return EMPTY_STRING_ARRAY;
		}
	}

	/**
	 * Get an array of content encodings this entity applies.
	 *
	 * @return Array of content encodings
	 */
	protected String[] getContentEncodings() {
		String contentEncodings = request.getRequestHeader("content-encoding");
		String ceArray[];
		String ce;
		int ci;
		
		if (contentEncodings != null) {
			ceArray = contentEncodings.split(",");
		
			for (int i = 0; i < ceArray.length; i++) {
				ce = ceArray[i];

				// Strip off parameters after ';'.
				ci = ce.indexOf(';');
				if (ci != -1) {
					ce = ce.substring(0, ci);
				}
			
				ceArray[i] = ce.trim().toLowerCase();
			}
		
			return ceArray;
		} else {
			return EMPTY_STRING_ARRAY;
		}
	}
	
	/**
	 * Get the value of a Content-Length header in the request.
	 *
	 * @return Value of Content-Length header or -1 if there was no such header
	 */
	protected int getContentLength() throws HTTPException {
		final String contentLength = request.getRequestHeader("content-length");

		if (contentLength != null) {
			try {
				return Integer.parseInt(contentLength);
			} catch (NumberFormatException ex) {
				throw new HTTPException(contentLength + ": invalid Content-Length", 400, "Bad Request");
			}
		} else {
			return -1;
		}
	}
	
	protected InputStream getAppInputStream() throws IOException {
		InputStream appInput = new RequestInputStreamWrapper(input);
		
		if (httpReader.hasBufferedInput()) {
			appInput = new CatInputStreamWrapper(httpReader.getBufferedInput(), appInput);
		}

		final String[] transferEncodings = getTransferEncodings();
		boolean transferEncoded = false;
		
		// Set the Transfer-Encoding filters for application.
		for (int i = transferEncodings.length - 1; i >= 0; i--) {
			final String te = transferEncodings[i];
			
			if ("chunked".equals(te)) {
				appInput = new ChunkedInputStream(appInput);
				transferEncoded = true;
			} else if ("deflate".equals(te)) {
				if (!transferEncoded) {
					throw new HTTPException("Transfer-Encoding: no chunked", 400, "Bad Request");
				}
				appInput = new InflaterInputStream(appInput);
			} else if ("gzip".equals(te) || "x-gzip".equals(te)) {
				if (!transferEncoded) {
					throw new HTTPException("Transfer-Encoding: no chunked", 400, "Bad Request");
				}
				appInput = new GZIPInputStream(appInput);
			} else if ("identity".equals(te)) {
				// Identity: no filter needed.
			} else {
				LOG.warning(te + ": unsupported Transfer-Encoding");
				throw new HTTPException("unsupported transfer encoding", 501, "Unsupported Transfer-Encoding");
			}
		}
	
		if (!transferEncoded) {
			int contentLength = getContentLength();
			
			if (contentLength == -1 && request.getRequestHeader("transfer-encoding") != null) {
				// Since application must not read beyond end of
				// request body, we crash the connection here. If
				// the request had a Content-Length header, we can
				// keep the connection open.
				keepConnection = false;
			}
		
			appInput = new EntityInputStreamWrapper(appInput, contentLength);
		}
	
		final String[] contentEncodings = getContentEncodings();
	
		// Set the Content-Encoding filters for application.
		for (int i = contentEncodings.length - 1; i >= 0; i--) {
			final String ce = contentEncodings[i];
			
			if ("deflate".equals(ce)) {
				appInput = new InflaterInputStream(appInput);
			} else if ("gzip".equals(ce) || "x-gzip".equals(ce)) {
				appInput = new GZIPInputStream(appInput);
			} else if ("identity".equals(ce)) {
				// As above.
			} else {
				LOG.warning(ce + ": unsupported Content-Encoding");
				throw new HTTPException("unsupported content encoding", 415, "Unsupported Content-Encoding");
			}
		}
		
		return appInput;
	}
	
	/**
	 * Parse request headers and transfer request data to application callback.
	 */
	protected void doProcess() throws IOException {
		// Hook the HTTP header reader to the request and read the header.
		httpReader.setInput(new RequestInputStreamWrapper(input));
		request.init(httpReader.readRequestLine(), socket);
		
		// Check request HTTP version.
		if (!HTTP_VERSIONS.contains(request.getHTTPVersion())) {
			LOG.warning(request.getHTTPVersion() + ": unsupported version");
			throw new HTTPException("unsupported version", 505, "HTTP Version Not Supported");
		}

		if (LOG.isLoggable(Level.FINER)) {
			LOG.finer(socket.getInetAddress() + ": " + request.getMethod() + " "
				+ request.getRequestURI());
		}

		// Read request headers.
		for (String[] header = httpReader.readHeaderLine(); header != null; header = httpReader.readHeaderLine()) {
			request.setRequestHeader(header[0], header[1]);
		}

		// Honor a client's request to close the connection.
		final String connectionHeader = request.getRequestHeader("connection");
		if (connectionHeader != null) {
			StringTokenizer tok = new StringTokenizer(connectionHeader, ", ");
			while (tok.hasMoreElements()) {
				if (tok.nextToken().trim().equalsIgnoreCase("close")) {
					LOG.finer("client requested connection close");
					keepConnection = false;
				}
			}
		}
		
		request.setInput(getAppInputStream());

		if (!keepConnection) {
			LOG.finer("setting connection to close");
			request.setResponseHeader("Connection", "close");
		}
		
		// Application callback for content-servers
		if ("OPTIONS".equals(request.getMethod()) && "*".equals(request.getRequestURI())) {
			// Do nothing for OPTIONS *.
		} else {
			getRequestProcessor(request).process(request);
		}
	}

	/**
	 * Returns the number of bytes that will be used to allocate the initial
	 * HTTP header read buffer per request. You may override the method and
	 * implement custom logic to adjust the buffer size dynamically.
	 *
	 * @return Number of bytes to allocate for the HTTP header read buffer
	 */
	protected int getInitialHeaderBufferSize() {
		return 256;
	}
	
	protected void handleHTTPException(HTTPException ex) throws IOException {
		LOG.warning(ex.getMessage());
		
		if (!request.isInitialized()) {
			// Protocol error before or at request line: fake it.
			request.init(new String[] {"GET", "/", "HTTP/1.0"}, socket);
		}
		
		request.setResponseStatus(ex.responseStatus, ex.responseMessage);
	}

	/**
	 * Returns a value for the outgoing "Server" header.
	 *
	 * @return Server header
	 */
	protected String getServerHeader() {
		return this.getClass().getName();
	}

	/**
	 * Provide an IOException handler implementation.
	 *
	 * If the application requires resource cleanup, this needs to be handled here.
	 *
	 * @param ex IOException that hit higher-level handler
	 */
	protected abstract void handleIOException(IOException ex);

	/**
	 * Handle a Throwable from application callback. If the application
	 * has not already sent HTTP headers, it needs to do that in this handler.
	 * After this handler returns, finish() is called. Normally, this handler
	 * should make sure that it provides user feedback.
	 *
	 * If the request was partially served and - for example - binary data has
	 * been written, the client will see a broken HTTP reply: user is led to
	 * believe there was no error.
	 *
	 * @param e Application callback exception
	 * @param request Current request so a handler can manipulate response
	 * @param committed Returns true if response has already been committed by the application
	 * @throws IOException
	 */
	protected abstract void handleApplicationException(Throwable e, Request request, boolean committed) throws IOException;

	/**
	 * Provide an application callback implementation.
	 *
	 * Called when a valid request has been parsed. Application needs to send
	 * headers and data.
	 *
	 *
	 * @param request Current request from which headers and POST (if any) data
	 * can be accessed.
	 * @return Returns an application callback that serves the request
	 * @throws IOException
	 */
	protected abstract RequestProcessor getRequestProcessor(Request request) throws IOException;

	/**
	 * Set the size of the buffer that will be used to generate chunks of the
	 * reply body if chunked transfer encoding is used. Provided as a
	 * configuration method by the processor.
	 *
	 * @param chunkBufSize New chunk buffer size
	 */
	protected void setChunkBufSize(int chunkBufSize) {
		request.setChunkBufSize(chunkBufSize);
	}

	/**
	 * Get the size of the buffer that will be used to generate chunks of the
	 * reply body if chunked transfer encoding is used. Provided as a
	 * configuration method by the processor.
	 *
	 * @return Current chunk buffer size
	 */
	protected int getChunkBufSize() {
		return request.getChunkBufSize();
	}
}
