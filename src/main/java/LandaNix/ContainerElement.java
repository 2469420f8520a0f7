/*
 * Visits an element's parsed children in order, depth first. It sets the location, calls enter,
 * visits each child that holds an element, then calls exit. A failure is passed to onError by
 * every enclosing container and rethrown. Exit runs once enter has succeeded.
 */
package LandaNix;

/** An element that only visits its children: enter, the children, exit. */
abstract class ContainerElement implements Element {
	private final ElementNode node;

	ContainerElement(ElementNode node) {
		this.node = node;
	}

	@Override
	public void accept(NodeVisitor visitor) throws VisitException {
		visitor.setLocation(this.node.location);
		visitor.enter(this);
		try {
			for (ElementNode child : this.node.getChildren()) {
				if (child.element != null) {
					child.element.accept(visitor);
				}
			}
		} catch (VisitException e) {
			visitor.onError(this, e);
			throw e;
		} finally {
			visitor.exit(this);
		}
	}
}
