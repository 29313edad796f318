/*
 * Checks three helpers: UniqueList keeping the first item for each case-insensitive key,
 * RepeatingTimer running the registered PeriodicTasks on a fixed period even when one of them
 * throws, and FieldDefinition's getters.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UtilitiesTest {
	@Test
	void uniqueListKeepsTheFirstItemOfAKeyIgnoringCase() {
		UniqueList<String> list = new UniqueList<String>();
		list.addIfAbsent("Abc", "first");
		// "ABC" is the same key as "Abc", so "second" is dropped; the items keep their insertion
		// order.
		list.addIfAbsent("ABC", "second");
		list.addIfAbsent("x", "third");
		assertEquals(Arrays.asList("first", "third"), list.getItems());
	}

	@Test
	void repeatingTimerRunsRegisteredTasksEvenWhenOneThrows() throws Exception {
		AtomicInteger count = new AtomicInteger();
		Runnable counter = count::incrementAndGet;
		Runnable failing = () -> { throw new IllegalStateException("boom"); };
		PeriodicTasks.register(failing);
		PeriodicTasks.register(counter);
		PeriodicTasks.register(counter);
		RepeatingTimer timer = new RepeatingTimer();
		try {
			timer.startRepeating(0, 10);
			Thread.sleep(150);
			// A 10 ms period over 150 ms should give at least 5 ticks, even though the failing
			// task was registered first.
			assertTrue(count.get() >= 5, "ticks: " + count.get());
		} finally {
			// The tasks are unregistered in finally so that the static registry does not carry
			// them into other tests.
			timer.stopTimer();
			PeriodicTasks.unregister(failing);
			PeriodicTasks.unregister(counter);
		}
		int stopped = count.get();
		Thread.sleep(50);
		// After stopTimer, at most one tick already under way may still land.
		assertTrue(count.get() <= stopped + 1);
		// A stopped timer cannot be started again.
		assertThrows(IllegalStateException.class, () -> timer.startRepeating(0, 10));
	}

	@Test
	void fieldDefinitionKeepsItsCodeAndLabelApart() {
		FieldDefinition f = new FieldDefinition("Email", "C_EmailAddress", "Email Address", "d");
		assertEquals("C_EmailAddress", f.getCode());
		// getId returns the code, not the first argument.
		assertEquals("C_EmailAddress", f.getId());
		assertEquals("Email Address", f.getLabel());
	}
}
