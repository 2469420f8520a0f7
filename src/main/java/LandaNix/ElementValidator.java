package LandaNix;

/** Checks shared by the elements when they are built. */
class ElementValidator {
	/** Fails when the node is missing or holds no element yet. */
	static void validate(ElementNode node) throws ValidationException {
		if (node == null || node.element == null) {
			throw new ValidationException(null, "Missing node or node without an element.", node);
		}
	}
}
