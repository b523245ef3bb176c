// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.systemwideinterfaces.core.meta;

import java.util.Collection;

public interface IMetaObject {
	String getName();
	boolean isPersistable();
	Collection<? extends IMetaObject> getSuperObjects();
}
