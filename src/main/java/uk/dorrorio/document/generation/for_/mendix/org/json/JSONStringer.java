package uk.dorrorio.document.generation.for_.mendix.org.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a {@link JSONWriter} that produces JSON encoded strings. 
 * Instances of this class are not thread safe. 
 */
public class JSONStringer extends JSONWriter {
    /**
     * Creates a new JSONStringer. Call {@link #toString()} to obtain the
     * completed JSON text.
     */
    public JSONStringer() {
        super(new StringWriter());
    }

    @Override public String toString() {
        // The text is returned only once the writer reaches mode 'd'; any other mode yields null,
        // so callers must check.
        return mode == 'd' ? this.writer.toString() : null;
    }
}
