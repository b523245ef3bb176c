// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.systemwideinterfaces.core;

import java.util.Set;
import java.util.UUID;

public interface ISession {
	UUID getId();
	String getCsrfToken();
	String getUserName();
	Set<String> getUserRolesNames();
	IContext createContext();
	void destroy();
}
