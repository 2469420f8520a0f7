/*
 * Wraps an ElementNode as an element that may sit only directly under a call or enum element and
 * must have no attributes, and lets a NodeVisitor walk it and its children depth-first. The
 * constructor resolves the name, validates the parent, then checks placement and attributes;
 * accept wraps the child visits in enter and exit calls.
 */
package LandaNix;

import java.util.Enumeration;

public class StructureElement implements Element {
	static final ElementInfo ELEMENT_INFO = new ElementInfo(
			"first", "rsb:first", "api:first", "arc:first");
	private String elementName = null;
	private ElementNode node;
    
    public StructureElement(ElementNode node) throws ValidationException {
        this.node = node;
        this.elementName = ELEMENT_INFO.resolveName(node);
        // The parent is validated first, before the checks below read its element field.
        ElementValidator.validate(this.node.getParent());
        if (!(this.node.getParent().element instanceof CallElement) &&
        	!(this.node.getParent().element instanceof EnumElement)) {
            throw new ValidationException(this.getElementName(), this.getElementName() +
                    " can only be within " +
                    ElementInfo.formatName(this.getElementName(), "call") + " or " +
                    ElementInfo.formatName(this.getElementName(), "enum") + ".",
                    this.node);
        }

        // A null attribute map passes, the same as an empty one.
        if (node.attributes != null && node.attributes.size() != 0) {
            throw new ValidationException(this.getElementName(),
                    this.getElementName() + " should not have any attributes.", this.node);
        }
    }

    @Override
    public void accept(NodeVisitor visitor) throws VisitException {
    	visitor.setLocation(this.node.location);
        visitor.enter(this);
        try {
        	Enumeration<ElementNode> children = this.node.getChildren().elements();
        	while (children.hasMoreElements()) {
        		Element child = children.nextElement().element;
       			// Child nodes with no element attached are skipped, not visited.
       			if (child != null) {
       				child.accept(visitor);
     			}
        	}
        } catch (VisitException e) {
        	// onError runs before the rethrow, and exit still runs in finally, so each enter is
        	// paired with an exit even when a child fails.
        	visitor.onError(this, e);
            throw e;
        } finally {
        	visitor.exit(this);
        }
    }
    public String getElementName() {
        return this.elementName;
    }
}
