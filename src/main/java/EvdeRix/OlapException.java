package EvdeRix;

/**
 * A failure to translate a query or to read the cube's metadata.
 */
public class OlapException extends Exception {
    public OlapException(String message) {
        super(message);
    }
}
