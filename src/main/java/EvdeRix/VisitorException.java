package EvdeRix;

/**
 * Thrown by a Visitor to abort the walk.
 */
public class VisitorException extends Exception {
    public VisitorException(String message) {
        super(message);
    }
}
