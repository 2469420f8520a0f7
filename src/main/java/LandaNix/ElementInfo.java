package LandaNix;

/** The names an element may be written with, and the names derived from them. */
class ElementInfo {
	ElementInfo(String... names) {
	}

	/** The node's tag as written. */
	String resolveName(ElementNode node) {
		return node.tag;
	}

	/** {@code base} under the prefix of {@code elementName}: {@code arc:first}, {@code call} gives {@code arc:call}. */
	static String formatName(String elementName, String base) {
		int colon = elementName.indexOf(':');
		return colon < 0 ? base : elementName.substring(0, colon + 1) + base;
	}
}
