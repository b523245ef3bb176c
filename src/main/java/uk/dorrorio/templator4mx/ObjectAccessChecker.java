/*
 * Throws unless an XPath count, run in a context from the given session, finds an object of the
 * entity with that id; zero means missing or not visible to that user.
 */
package uk.dorrorio.templator4mx;

import com.mendix.core.Core;
import com.mendix.systemwideinterfaces.core.ISession;

public enum ObjectAccessChecker {
	INSTANCE;
	
	public void checkAccess(String entityName, String objectId, ISession session) throws Exception {
				
		String xpath = "count(//" + entityName + "[id=" + objectId +"])";
		long count = Core.retrieveXPathQueryAggregate(session.createContext(), xpath);
		if(count == 0) {
			throw new Exception("User " + session.getUserName() +" with roles " + session.getUserRolesNames() + " does not have access rights for object with entity " + entityName + " and id " + objectId);
		}
	}
}
