/*
 * Immutable record of an error's source, numeric code and message; ErrorFactory uses only the
 * message.
 */
package EvdeRix;

/**
 * An error's source, code and message.
 */
public class ErrorInfo {
    public final ErrorSource source;
    public final int code;
    public final String message;

    public ErrorInfo(ErrorSource source, int code, String message) {
        this.source = source;
        this.code = code;
        this.message = message;
    }
}
