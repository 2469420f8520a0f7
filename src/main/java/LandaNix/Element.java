package LandaNix;

/** An element of a template, built from its parsed node; the host visits it with its visitor. */
public interface Element {
	void accept(NodeVisitor visitor) throws VisitException;
}
