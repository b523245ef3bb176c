package uk.dorrorio.document.generation.for_.mendix.org.json;

/**
 * A JSONWriter is the org.json {@link org.json.JSONWriter} under this package's name.
 */
public class JSONWriter extends org.json.JSONWriter {
    public JSONWriter(Appendable w) {
        super(w);
    }
}
