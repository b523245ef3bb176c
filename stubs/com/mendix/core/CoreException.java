// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.core;

public class CoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public CoreException(String message) {
		super(message);
	}

	public CoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
