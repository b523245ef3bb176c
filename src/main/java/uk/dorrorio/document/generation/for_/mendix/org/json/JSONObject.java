package uk.dorrorio.document.generation.for_.mendix.org.json;

/**
 * A JSONObject is the org.json {@link org.json.JSONObject} under this package's name.
 */
public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }
}
