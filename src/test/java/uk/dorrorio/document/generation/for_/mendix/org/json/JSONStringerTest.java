/*
 * Checks that JSONStringer builds compact JSON text, and that toString gives null until the outer
 * object has been ended.
 */
package uk.dorrorio.document.generation.for_.mendix.org.json;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JSONStringerTest {
	@Test
	void writesJSONText() {
		JSONStringer stringer = new JSONStringer();
		assertNull(stringer.object().key("microflow").value("Shop.Print").key("pages").value(2).toString());
		stringer.endObject();
		assertEquals("{\"microflow\":\"Shop.Print\",\"pages\":2}", stringer.toString());
	}
}
