package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Yields at most length bytes of the stream, then -1, and never reads past them. A length of -1
 * (no Content-Length) reads until the stream ends.
 */
public class EntityInputStreamWrapper extends InputStream {
	private final InputStream stream;
	private final int length;
	private int count = 0;
	
	public EntityInputStreamWrapper(InputStream stream, int length) {
		this.stream = stream;
		this.length = length;
	}
	
	@Override
	public int read() throws IOException {
		if (length != -1 && count >= length) {
			return -1;
		}
		
		int b = stream.read();
		if (b != -1) {
			count++;
		}
		return b;
	}
	
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		if (this.length != -1) {
			if (count >= this.length) {
				return -1;
			}
			length = Math.min(length, this.length - count);
		}
		
		int rsz = stream.read(buf, offset, length);
		if (rsz > 0) {
			count += rsz;
		}
		return rsz;
	}
}
