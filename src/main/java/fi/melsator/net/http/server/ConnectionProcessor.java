/*
 * Contract for serving one accepted socket; AbstractConnectionProcessor implements it.
 */
package fi.melsator.net.http.server;

import java.io.IOException;
import java.net.Socket;

public interface ConnectionProcessor {
	void process(Socket socket) throws IOException;
}
