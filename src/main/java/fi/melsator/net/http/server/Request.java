/*
 * Application-facing view of one HTTP exchange: connection addresses, the parsed request line and
 * headers, the body stream, and response status, headers and output. AbstractConnectionProcessor
 * passes its request through this type to the request processor and to handleApplicationException.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Set;

/**
 * Generic HTTP request API.
 */
public interface Request {
	String getRemoteAddress();
	int getRemotePort();
	
	String getLocalAddress();
	int getLocalPort();

	InputStream getInputStream() throws IOException;
	
	String getMethod();
	String getRequestURI();
	String getHTTPVersion();
	
	String getRequestHeader(String name);
	Set<String> getRequestHeaderNames();
	
	void setResponseHeader(String name, String value) throws IOException;
	void setResponseDate(Date date) throws IOException;
	/**
	 * AbstractConnectionProcessor sets 500 here when the application fails before writing a
	 * response.
	 */
	void setResponseStatus(int sc, String msg) throws IOException;
	int getResponseStatus();
	OutputStream getOutputStream() throws IOException;
	
	void write(ByteBuffer src) throws IOException;
	void write(FileChannel fc, long position, long count) throws IOException;
	
	String formatDate(Date date);
}
