// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.systemwideinterfaces.core;

public interface IDataType {
	/**
	 * Mendix's DataTypeEnum has many more values, such as Integer and Boolean.
	 */
	enum DataTypeEnum { Object, String }

	DataTypeEnum getType();
	boolean isList();
	String getObjectType();
}
