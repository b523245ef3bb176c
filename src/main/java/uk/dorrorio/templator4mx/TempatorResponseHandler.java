/*
 * Callback that receives the generated document's response stream.
 */
package uk.dorrorio.templator4mx;

import java.io.InputStream;

public interface TempatorResponseHandler {
	public void handle(InputStream stream) throws Exception;
}
