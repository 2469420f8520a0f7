package LandaNix;

/** The {@code call} element, one of the two that may hold a {@code first}. */
public class CallElement extends ContainerElement {
	public CallElement(ElementNode node) {
		super(node);
	}
}
