package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class HTTPReader {
	private static final Charset US_ASCII = Charset.forName("US-ASCII");
	private byte[] buffer;
	private int size;
	private int pos;
	
	private final String[] requestLineParts = new String[3];
	private final String[] headerLineParts = new String[2];
	private InputStream input;
	
	public HTTPReader(int initialBufferSize) {
		buffer = new byte[initialBufferSize];
	}
	
	private boolean fill() throws IOException {
		int space = buffer.length - size;
		
		if (space == 0) {
			buffer = Arrays.copyOf(buffer, (3 * buffer.length) / 2);
			space = buffer.length - size;
		}
		
		final int rsz = input.read(buffer, size, space);
		if (rsz == -1) {
			return false;
		} else {
			size += rsz;
			return true;
		}
	}
	
	/**
	 * Drops the input stream.
	 * 
	 * @param keepBuffered true to keep the bytes read past the request for the
	 *        next request on the same connection
	 */
	public void clear(boolean keepBuffered) {
		input = null;
		if (!keepBuffered) {
			pos = 0;
			size = 0;
		}
	}
	
	/**
	 * Sets input stream for HTTP header reading. Bytes kept from the previous
	 * request are read first.
	 * 
	 * @param input Input source
	 */
	public void setInput(InputStream input) {
		this.input = input;
		System.arraycopy(buffer, pos, buffer, 0, size - pos);
		size -= pos;
		pos = 0;
	}
	
	public String readLine() throws IOException {
		int start = pos;
		int i = start;
		
		while (true) {
			if (i < size && (buffer[i] == '\n' || i + 1 < size)) {
				// Find LF or CRLF
				if (buffer[i] == '\r' || buffer[i] == '\n') {
					if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
						pos = i + 2;
					} else {
						pos = i + 1;
					}
					
					if (i == start) {
						return "";
					} else {
						return new String(buffer, start, i - start, US_ASCII);
					}
				}
				i++;
			} else {
				if (!fill()) {
					throw new HTTPException("EOF before end of headers",
						400,
						"Bad Request");
				}
			}
		}
	}
	
	public String[] readRequestLine() throws IOException {
		String line;
		
		// Ignore leading empty lines.
		do {
			line = readLine();
		} while (line.length() == 0);
		
		if (split(line, ' ', requestLineParts) != 3) {
			throw new HTTPException("invalid request line",
				400,
				"Bad Request");
		}

		return requestLineParts;
	}
	
	public String[] readHeaderLine() throws IOException {
		String line = readLine();
		
		if (line.length() == 0) {
			return null;
		} else if (split(line, ':', headerLineParts) != 2) {
			throw new HTTPException("invalid request header",
				400,
				"Bad Request");
		}
		
		// Clean up whitespace after ':'.
		headerLineParts[1] = headerLineParts[1].trim();

		// Look for multi-line headers: lines starting with whitespace
		// continue the previous header value.
		for (;;) {
			if (pos < size && (buffer[pos] == ' ' || buffer[pos] == '\t')) {
				line = readLine().trim();
				headerLineParts[1] = headerLineParts[1] + " " + line;
			} else if (pos == size && fill()) {
				continue;
			} else {
				break;
			}
		}
		
		return headerLineParts;
	}

	/**
	 * Split string to rv with delimiter.
	 *
	 * @param str String to split
	 * @param separator Separator
	 * @param rv Return array that must be pre-allocated
	 * @return Number of elements filled to rv, at most rv.length
	 */
	private int split(String str, char separator, String[] rv) {
		int count = 0;
		int start = -1;

		while (start < str.length()) {
			int nextSep;

			if (count + 1 == rv.length) {
				nextSep = -1;
			} else {
				nextSep = str.indexOf(separator, start + 1);
			}

			final String part;

			if (nextSep == -1) {
				part = str.substring(start + 1);
				start = str.length();
			} else {
				part = str.substring(start + 1, nextSep);
				start = nextSep;
			}

			rv[count++] = part;
		}

		return count;
	}
	
	/**
	 * Check if there is input buffered.
	 * 
	 * @return true if there is at least one byte beyond the headers buffered, false otherwise
	 */
	public boolean hasBufferedInput() {
		return pos < size;
	}
	
	/**
	 * Return input stream that provides buffered input bytes only. Used to
	 * return beginning of content when header parsing overflows to that.
	 * The bytes read from it are consumed from the buffer.
	 *
	 * @return Stream for buffered bytes of input stream
	 */
	public InputStream getBufferedInput() {
		return new InputStream() {
			@Override
			public int read() {
				return pos < size ? buffer[pos++] & 0xff : -1;
			}
			
			@Override
			public int read(byte[] buf, int offset, int length) {
				if (pos == size) {
					return -1;
				}
				length = Math.min(length, size - pos);
				System.arraycopy(buffer, pos, buf, offset, length);
				pos += length;
				return length;
			}
		};
	}
	
	/**
	 * Gets count of bytes consumed from input. Used to determine beginning of 
	 * stream failure.
	 * 
	 * @return Count of bytes consumed
	 */
	public int getReadCount() {
		return pos;
	}
}
