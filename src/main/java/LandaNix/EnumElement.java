package LandaNix;

/** The {@code enum} element, one of the two that may hold a {@code first}. */
public class EnumElement extends ContainerElement {
	public EnumElement(ElementNode node) {
		super(node);
	}
}
