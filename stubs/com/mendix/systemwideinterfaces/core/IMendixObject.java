// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.systemwideinterfaces.core;

import com.mendix.systemwideinterfaces.core.meta.IMetaObject;

public interface IMendixObject {
	IMendixIdentifier getId();
	IMetaObject getMetaObject();
	String getType();
	boolean isNew();
}
