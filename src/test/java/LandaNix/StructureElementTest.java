/*
 * Checks the first element (StructureElement) by building trees of ElementNodes and walking them
 * with a visitor that logs each callback. Each node is created with its parent, which attaches it
 * as a child, and gets its element afterwards. Calling accept on the root element drives
 * setLocation, enter and exit through every descendant, and the tests compare the log with the
 * expected order. They also cover constructor checks on the parent and on attributes, and how a
 * failure thrown from enter travels back out.
 */
package LandaNix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Builds templates as the host does and visits them through {@code first} and the elements around it. */
public class StructureElementTest {

	/** The host's visitor: records what it hears, and fails on entering {@code failOn}. */
	private static class Recorder implements NodeVisitor {
		/**
		 * One string per callback, so comparing lists checks both which calls happened and their
		 * order.
		 */
		final List<String> events = new ArrayList<>();
		/**
		 * Compared by identity, so only that exact element fails; while null, nothing fails.
		 */
		Element failOn;
		/**
		 * Overwritten on each onError, so it ends up holding the exception reported last.
		 */
		VisitException error;

		public void setLocation(String location) {
			this.events.add("at " + location);
		}

		public void enter(Element element) throws VisitException {
			this.events.add("enter " + element.getClass().getSimpleName());
			if (element == this.failOn) {
				throw new VisitException("boom");
			}
		}

		public void exit(Element element) {
			this.events.add("exit " + element.getClass().getSimpleName());
		}

		public void onError(Element element, VisitException e) {
			this.events.add("error " + element.getClass().getSimpleName());
			this.error = e;
		}
	}

	/**
	 * Passes null attributes, which the constructors accept as having no attributes.
	 */
	private static ElementNode node(ElementNode parent, String tag, String location) {
		return new ElementNode(parent, tag, null, location);
	}

	/** A call holding a first, which holds a call, a node without an element, and an enum. */
	private static ElementNode callWithFirst() throws ValidationException {
		ElementNode call = node(null, "call", "t:1");
		call.element = new CallElement(call);
		ElementNode first = node(call, "first", "t:2");
		first.element = new StructureElement(first);
		ElementNode inner = node(first, "call", "t:3");
		inner.element = new CallElement(inner);
		// Given no element; the expected logs never show t:4, so a child without an element is
		// neither located nor entered.
		node(first, "text", "t:4");
		ElementNode en = node(first, "enum", "t:5");
		en.element = new EnumElement(en);
		return call;
	}

	@Test
	public void firstInCallOrEnumVisitsItsChildrenInOrder() throws Exception {
		Recorder visitor = new Recorder();
		callWithFirst().element.accept(visitor);
		assertEquals(Arrays.asList(
				"at t:1", "enter CallElement",
				"at t:2", "enter StructureElement",
				"at t:3", "enter CallElement", "exit CallElement",
				"at t:5", "enter EnumElement", "exit EnumElement",
				"exit StructureElement",
				"exit CallElement"), visitor.events);

		// Prefixed tags work the same way, and a first with no children is exited right after it
		// is entered.
		ElementNode en = node(null, "rsb:enum", "u:1");
		en.element = new EnumElement(en);
		ElementNode first = node(en, "rsb:first", "u:2");
		first.element = new StructureElement(first);
		visitor = new Recorder();
		en.element.accept(visitor);
		assertEquals(Arrays.asList("at u:1", "enter EnumElement", "at u:2", "enter StructureElement",
				"exit StructureElement", "exit EnumElement"), visitor.events);
	}

	@Test
	public void firstOutsideCallOrEnumIsRejected() throws Exception {
		// Child 0 of the call is the first node, so nested is a first directly inside a first.
		ElementNode outer = callWithFirst().getChildren().get(0);
		ElementNode nested = node(outer, "arc:first", "t:9");
		ValidationException e = assertThrows(ValidationException.class, () -> new StructureElement(nested));
		// The prefix in the message comes from the node's own tag: "arc:first" gives "arc:call or
		// arc:enum".
		assertEquals("arc:first can only be within arc:call or arc:enum.", e.getMessage());

		assertThrows(ValidationException.class, () -> new StructureElement(node(null, "first", "t:1")));
	}

	@Test
	public void firstWithAttributesIsRejectedButEmptyAttributesAreAccepted() throws Exception {
		ElementNode call = node(null, "api:call", "t:1");
		call.element = new CallElement(call);
		Map<String, String> attributes = new HashMap<>();
		attributes.put("name", "x");
		ValidationException e = assertThrows(ValidationException.class,
				() -> new StructureElement(new ElementNode(call, "api:first", attributes, "t:2")));
		assertEquals("api:first should not have any attributes.", e.getMessage());

		// An empty map passes, just as null does.
		new StructureElement(new ElementNode(call, "api:first", Collections.emptyMap(), "t:3"));
	}

	@Test
	public void failingChildIsReportedAndStillExited() throws Exception {
		ElementNode call = callWithFirst();
		Recorder visitor = new Recorder();
		// The first node's children are the inner call (0), the text node (1) and the enum (2), so
		// this is the enum.
		visitor.failOn = call.getChildren().get(0).getChildren().get(2).element;
		VisitException e = assertThrows(VisitException.class, () -> call.element.accept(visitor));
		assertSame(e, visitor.error);
		// The enum's enter throws, so it gets neither error nor exit. Each enclosing element gets
		// onError and then exit, and accept rethrows the same exception instance.
		assertEquals(Arrays.asList(
				"at t:1", "enter CallElement",
				"at t:2", "enter StructureElement",
				"at t:3", "enter CallElement", "exit CallElement",
				"at t:5", "enter EnumElement",
				"error StructureElement", "exit StructureElement",
				"error CallElement", "exit CallElement"), visitor.events);
	}
}
