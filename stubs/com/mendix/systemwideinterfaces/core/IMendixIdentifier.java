// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls.
package com.mendix.systemwideinterfaces.core;

public interface IMendixIdentifier {
	long toLong();
}
