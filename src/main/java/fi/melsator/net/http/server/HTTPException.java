/*
 * IOException carrying an HTTP status and reason phrase; handleHTTPException copies both into the
 * response status.
 */
package fi.melsator.net.http.server;

import java.io.IOException;

public class HTTPException extends IOException {
	private static final long serialVersionUID = 1L;

	public final int responseStatus;
	public final String responseMessage;
	
	public HTTPException(String message, int responseStatus, String responseMessage) {
		super(message);
		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
	}
}
