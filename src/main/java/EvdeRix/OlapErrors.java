package EvdeRix;

/**
 * Makes the exceptions for errors in the SQL statement.
 */
public final class OlapErrors {
    private OlapErrors() {
    }

    public static OlapException create(String type, String message, Object[] args) {
        return new OlapException(type + ": " + String.format(message, args));
    }
}
