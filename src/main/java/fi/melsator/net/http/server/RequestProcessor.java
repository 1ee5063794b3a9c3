/*
 * Handles one Request; any IOException propagates to the caller.
 */
package fi.melsator.net.http.server;

import java.io.IOException;

public interface RequestProcessor {
    
    public abstract void process(Request req) throws IOException;

}
