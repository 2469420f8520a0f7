package EvdeRix;

/**
 * Turns an ErrorInfo into the exception that is thrown.
 */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static OlapException toException(ErrorInfo info) {
        return new OlapException(info.message);
    }
}
