/*
 * Encodes written bytes as HTTP chunked transfer coding on the wrapped stream. Small writes gather
 * in the caller-supplied chunkBuf and go out as one chunk when it fills or on flush. A write at
 * least as long as the buffer first flushes what is pending, then goes out as its own chunk,
 * keeping byte order. close sends the pending chunk and the zero-size last chunk, then closes the
 * wrapped stream; chunkBufPos -1 marks that state.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.Logger;

public class ChunkedOutputStream extends OutputStream {
	private static final Logger LOG = Logger.getLogger(ChunkedOutputStream.class.getName());
	private static final byte CR = '\r';
	private static final byte LF = '\n';
	private static final byte[] LAST_CHUNK = new byte[] { '0', CR, LF, CR, LF };
	private static final byte[] CRLF = new byte[] { CR, LF };
	private static final Charset US_ASCII = Charset.forName("US-ASCII");
	/**
	 * Room for up to eight hex digits of an int length plus CRLF.
	 */
	private final byte[] sizeBuf = new byte[10];
	
	/**
	 * Underlying output stream.
	 */
	private final OutputStream output;
	
	/**
	 * Buffer to wrap all writes to emit proper chunk end.
	 */
	private final byte[] chunkBuf;
	/**
	 * Bytes pending in chunkBuf, or -1 once the last chunk is written.
	 */
	private int chunkBufPos;
	
	public ChunkedOutputStream(OutputStream output, byte[] chunkBuf) {
		this.chunkBuf = chunkBuf;
		this.output = output;
	}
	
	@Override
	public void close() throws IOException {
		// Closing flushes buffered data and writes the last-chunk. Clients
		// prefer complete messages only and issue a conversation failure if
		// they see one without the last-chunk.
		if (chunkBufPos == -1) {
			return;
		}

		LOG.finest("closing stream");
		flush();
		finish();
		output.close();
	}
	
	private void finish() throws IOException {
		output.write(LAST_CHUNK);
		chunkBufPos = -1;
	}
	
	private int appendHex(byte[] buf, int pos, int v) {
		// Skip leading zeros.
		if (v == 0 && pos == 0) {
			return pos;
		}
		
		byte h;
		if (v < 10) {
			h = (byte) ('0' + v);
		} else {
			h = (byte) ('A' + v - 10);
		}
		
		buf[pos++] = h;
		return pos;
	}
	
	private void writeChunk(byte[] buf, int off, int len) throws IOException {
		LOG.finest("writing chunk of " + len + " bytes");
		int szpos = 0;

		szpos = appendHex(sizeBuf, szpos, (len >> 28) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, (len >> 24) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, (len >> 20) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, (len >> 16) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, (len >> 12) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, (len >> 8) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, (len >> 4) & 0x0f);
		szpos = appendHex(sizeBuf, szpos, len & 0x0f);
		
		sizeBuf[szpos++] = CR;
		sizeBuf[szpos++] = LF;

		output.write(sizeBuf, 0, szpos);
		output.write(buf, off, len);
		output.write(CRLF);
	}

	@Override
	public void flush() throws IOException {
		if (chunkBufPos > 0) {
			LOG.finest("flushing " + chunkBufPos + " bytes");
			writeChunk(chunkBuf, 0, chunkBufPos);
			chunkBufPos = 0;
		}
	}
	
	@Override
	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}
	
	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		// Writes after close fail, while flush then does nothing because chunkBufPos is negative.
		if (chunkBufPos == -1)
			throw new IllegalStateException("stream closed");
		
		if (len >= chunkBuf.length) {
			// Large write. Flush all buffers and write straight to socket.
			flush();
			writeChunk(buf, off, len);
		} else {
			// Small write; flush when it fills the rest of the buffer.
			int space = chunkBuf.length - chunkBufPos;

			// Fills the buffer to its end and sends it; e.g. buffer 8, 5 pending, a 4-byte write:
			// 3 bytes fill it, an 8-byte chunk goes out, 1 byte stays pending.
			if (space <= len) {
				System.arraycopy(buf, off, chunkBuf, chunkBufPos, space);
				chunkBufPos += space;
				flush();
				off += space;
				len -= space;
			}
			
			if (len > 0) {
				System.arraycopy(buf, off, chunkBuf, chunkBufPos, len);
				chunkBufPos += len;
			}
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}
}
