/*
 * Checks that Event is a value: equality and hash come from the id and each argument, null
 * arguments included. A null argument array differs from a real array, reads as null at any index
 * and prints with empty parentheses.
 */
package runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EventTest {

	@Test
	void eventsAreValues() {
		Event e = new Event(1, "a", 2);
		assertEquals(new Event(1, "a", 2), e);
		assertEquals(new Event(1, "a", 2).hashCode(), e.hashCode());
		assertNotEquals(new Event(1, "a", 3), e);
		assertNotEquals(new Event(2, "a", 2), e);
		assertNotEquals(new Event(1, "a"), e);
		// A null argument array is unequal to a filled one, and equals also rejects other types
		// and null.
		assertNotEquals(e, new Event(1, (Object[])null));
		assertNotEquals(e, "Event 1(a, 2)");
		assertNotEquals(e, null);
		assertEquals(new Event(1, "a", null), new Event(1, "a", null));
		assertNotEquals(new Event(1, "a", null), e);
	}

	@Test
	void getArgumentOutOfRangeGivesNull() {
		Event e = new Event(1, "a");
		assertEquals("a", e.getArgument(0));
		assertNull(e.getArgument(1));
		assertNull(e.getArgument(-1));
		assertNull(new Event(1, (Object[])null).getArgument(0));
		assertEquals("Event 1()", new Event(1, (Object[])null).toString());
	}
}
