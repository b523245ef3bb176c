// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.logging;

public interface ILogNode {
	void debug(Object message);
	void info(Object message);
	void info(Object message, Throwable t);
	void warn(Object message);
	void error(Object message);
}
