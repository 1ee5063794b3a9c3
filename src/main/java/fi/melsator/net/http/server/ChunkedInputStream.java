/*
 * Decodes an HTTP chunked transfer-coded body from the wrapped stream, returning only chunk data,
 * then end of stream after the zero-size last chunk and its trailer lines. Size lines are read
 * byte by byte into lineBuf, so reading stops at the end of each line. Any byte read ahead while
 * checking a CR for a following LF stays in lineBuf and is handed out as data first. chunkSize and
 * chunkPos track the current chunk, and the next size line is parsed when they meet. Bad framing
 * or early EOF raises HTTPException with status 400.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ChunkedInputStream extends InputStream {
	private final static Charset US_ASCII = Charset.forName("US-ASCII");
	private final static int MAX_LINE_SIZE = 8192;
	private final InputStream input;
	/**
	 * Set once the last chunk and its trailers are consumed; every later read returns -1.
	 */
	private boolean finished;
	
	/**
	 * Grows by half when full, e.g. 16, 24, 36, capped at MAX_LINE_SIZE; a full line at that cap
	 * is rejected.
	 */
	private byte[] lineBuf = new byte[16];
	private int lineBufSize;
	
	private long chunkSize;
	private long chunkPos;
	
	public ChunkedInputStream(InputStream input) {
		this.input = input;
	}
	
	private boolean fillLineBuffer() throws IOException {
		if (lineBufSize == lineBuf.length) {
			if (lineBuf.length == MAX_LINE_SIZE) {
				throw new HTTPException("chunk line too long", 400, "Bad Request");
			}
			lineBuf = Arrays.copyOf(lineBuf, Math.min(MAX_LINE_SIZE, (3 * lineBuf.length) / 2));
		}
		
		// One byte at a time, so that no byte past the last line is taken from the input.
		int rsz = input.read(lineBuf, lineBufSize, 1);
		if (rsz == -1) {
			return false;
		} else {
			lineBufSize += rsz;
			return true;
		}
	}
	
	private void shiftLineBuf(int offset) {
		if (offset < lineBufSize) {
			System.arraycopy(lineBuf, offset, lineBuf, 0, lineBufSize - offset);
		}
		
		lineBufSize -= offset;
	}
	
	private String readLine() throws IOException {
		int i = 0;
		String line;
		
		while (true) {
			// A byte is examined only if it is LF or a following byte is buffered, so a CR can be
			// tested for its LF; e.g. for "5\r\n" the loop fills '5', '\r' and '\n' before
			// returning "5".
			if (i < lineBufSize && (lineBuf[i] == '\n' || i + 1 < lineBufSize)) {
				if (lineBuf[i] == '\r' || lineBuf[i] == '\n') { 
					if (i == 0) {
						line = "";
					} else {
						line = new String(lineBuf, 0, i, US_ASCII);
					}
					
					if (lineBuf[i] == '\r' && lineBuf[i + 1] == '\n') {
						i += 2;
					} else {
						i++;
					}

					shiftLineBuf(i);
					return line;
				}
				i++;
			} else {
				if (!fillLineBuffer()) {
					throw new HTTPException("EOF before end of chunks",
							400, "Bad Request");
				}
			}
		}
	}

	@Override
	public void close() {
	}
	
	@Override
	public int available() {
		// Counts only the rest of the current chunk, so it is 0 between chunks even when more
		// follow.
		long avail = chunkSize - chunkPos;
		
		if (avail > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else {
			return (int) avail;
		}
	}
	
	@Override
	public void mark(int readLimit) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean markSupported() {
		return false;
	}
	
	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int read() throws IOException {
		byte[] buf = new byte[1];
		int rsz;
		
		// Repeats while a read yields zero bytes.
		do {
			rsz = read(buf);
			if (rsz == -1) {
				return -1;
			} else if (rsz == 1) {
				return buf[0] & 0xff;
			}
		} while(true);
	}
	
	@Override
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		if (chunkPos == chunkSize) {
			if (finished) {
				return -1;
			}

			String line = readLine();

			// Skip the CRLF that ends the previous chunk's data.
			if (line.isEmpty()) {
				line = readLine();
			}

			int ci = line.indexOf(';');
			if (ci != -1) {
				line = line.substring(0, ci);
			}

			try {
				// Parses hex after dropping extensions, e.g. "1a;x=y" gives 26; values above
				// 0x7FFFFFFF fail to parse, and a leading minus parses but is rejected below.
				chunkSize = Integer.parseInt(line.trim(), 16);
				if (chunkSize < 0) {
					throw new NumberFormatException(line);
				}
			} catch (NumberFormatException ex) {
				throw new HTTPException("invalid chunk size",
						400, "Bad Request");
			}
			chunkPos = 0;

			if (chunkSize == 0) {
				// Reads and drops trailer lines up to the empty line that ends the body.
				do {
					line = readLine();
				} while (!line.isEmpty());

				finished = true;
				return -1;
			}
		}

		// Never hands out bytes past the current chunk.
		length = (int) Math.min(length, chunkSize - chunkPos);

		// Bytes that readLine read ahead belong to the chunk data and must go out before the
		// wrapped stream is read.
		if (lineBufSize > 0) {
			int copySize = Math.min(length, lineBufSize);
			System.arraycopy(lineBuf, 0, buf, offset, copySize);
			shiftLineBuf(copySize);
			chunkPos += copySize;
			return copySize;
		} else {
			int rsz = input.read(buf, offset, length);
			if (rsz == -1) {
				throw new HTTPException("EOF before end of chunk",
						400, "Bad Request");
			} else {
				chunkPos += rsz;
				return rsz;
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}
}
