package LandaNix;

import java.util.Map;
import java.util.Vector;

/** A parsed node of a template; the host sets {@code element} to the element built from it. */
public class ElementNode {
	public final String tag;
	public final Map<String, String> attributes;
	public final String location;
	public Element element;
	private final ElementNode parent;
	private final Vector<ElementNode> children = new Vector<>();

	/** Builds a node and hangs it under {@code parent}, if any. */
	public ElementNode(ElementNode parent, String tag, Map<String, String> attributes, String location) {
		this.parent = parent;
		this.tag = tag;
		this.attributes = attributes;
		this.location = location;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public ElementNode getParent() {
		return this.parent;
	}

	public Vector<ElementNode> getChildren() {
		return this.children;
	}
}
