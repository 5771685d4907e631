package http;

/**
 * An HTTP cookie: a name and a value.
 */
public class Cookie {

    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The cookie as header text, {@code name=value}, marked {@code ; Secure} when secure is true.
     */
    public String toHeader(boolean secure) {
        return name + "=" + value + (secure ? "; Secure" : "");
    }
}
