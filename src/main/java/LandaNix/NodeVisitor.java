package LandaNix;

/** The host's visitor of elements; the host's interpreter implements it. */
public interface NodeVisitor {
	void setLocation(String location);

	void enter(Element element) throws VisitException;

	void exit(Element element);

	void onError(Element element, VisitException e);
}
