package LandaNix;

/** An element that is not valid where it is written, raised when it is built from its node. */
public class ValidationException extends Exception {
	public ValidationException(String elementName, String message, ElementNode node) {
		super(message);
	}
}
