/*
 * Checked exception carrying a message for failed HTTP responses.
 */
package uk.dorrorio.templator4mx;

class HTTPException extends Exception {
	private static final long serialVersionUID = 8564811791831434136L;

	public HTTPException(String message) {
		super(message);
	}
}
