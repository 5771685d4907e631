package checks;

public final class ParamChecks {

    private ParamChecks() {
    }

    /**
     * Refuses a null value with a NullPointerException that names the parameter.
     */
    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
