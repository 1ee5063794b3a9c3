/*
 * Passes writes to the wrapped stream while holding the body to exactly the declared
 * Content-Length.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.OutputStream;

public class EntityOutputStreamWrapper extends OutputStream {
	private final OutputStream stream;
	private final int length;
	private int count = 0;
	
	public EntityOutputStreamWrapper(OutputStream stream, int length) {
		this.stream = stream;
		this.length = length;
	}
	
	@Override
	public void close() throws IOException {
		// A short body fails here, and the wrapped stream is then left open.
		if (count < length) {
			throw new IllegalStateException("written less than Content-Length=" + length);
		}

		stream.close();
	}
	
	@Override
	public void flush() throws IOException {
		stream.flush();
	}

	@Override
	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}
	
	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		// Checked before writing, so an oversized write sends nothing and count stays; e.g. length
		// 10, count 8, a 3-byte write throws.
		if (length + count > this.length) {
			throw new IllegalStateException("would write more than Content-Length=" + this.length);
		}
		stream.write(buf, offset, length);
		count += length;
	}
	
	@Override
	public void write(int b) throws IOException {
		if (count + 1 > length) {
			throw new IllegalStateException("would write more than Content-Length=" + length);
		}

		stream.write(b);
		count++;
	}
}
