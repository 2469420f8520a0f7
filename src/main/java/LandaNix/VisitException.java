package LandaNix;

/** A failure while visiting an element. */
public class VisitException extends Exception {
	public VisitException(String message) {
		super(message);
	}
}
