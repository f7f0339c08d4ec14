package util;

/**
 * A name and its value, sent as one query parameter.
 */
public class NameValuePair {
    public Object name;
    public Object value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
