package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first stream until it ends, then the second. Used to put the body bytes that were
 * read together with the headers in front of the rest of the socket input.
 */
public class CatInputStreamWrapper extends InputStream {
	private final InputStream first;
	private final InputStream second;
	private boolean firstEnded;
	
	public CatInputStreamWrapper(InputStream first, InputStream second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public int read() throws IOException {
		if (!firstEnded) {
			int b = first.read();
			if (b != -1) {
				return b;
			}
			firstEnded = true;
		}
		
		return second.read();
	}
	
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		if (!firstEnded) {
			int rsz = first.read(buf, offset, length);
			if (rsz != -1) {
				return rsz;
			}
			firstEnded = true;
		}
		
		return second.read(buf, offset, length);
	}
}
