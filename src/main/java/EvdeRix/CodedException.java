/*
 * Unchecked exception pairing an integer code with its message, plus a helper that gives any
 * throwable a displayable description.
 */
package EvdeRix;

/**
 * Unchecked exception carrying a numeric error code.
 */
public class CodedException extends RuntimeException
{
    private final int code;

    public CodedException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public static String describe(Throwable t)
    {
        String message = t.getMessage();
        return Util.isEmpty(message) ? t.getClass().getName() : message;
    }
}
