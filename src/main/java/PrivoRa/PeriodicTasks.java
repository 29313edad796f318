/*
 * Keeps a process-wide, duplicate-free list of runnables for a timer to invoke on each tick. The
 * copy-on-write list lets tasks register or unregister while a tick iterates.
 */
package PrivoRa;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tasks a RepeatingTimer runs on each of its ticks.
 */
final class PeriodicTasks {
	private static final List<Runnable> TASKS = new CopyOnWriteArrayList<>();

	private PeriodicTasks() {
	}

	static void register(Runnable task) {
		if (!TASKS.contains(task)) {
			TASKS.add(task);
		}
	}

	static void unregister(Runnable task) {
		TASKS.remove(task);
	}

	/** Runs each task once; one that throws does not stop the others, nor the timer's thread. */
	static void tick() {
		for (Runnable task : TASKS) {
			try {
				// Only RuntimeException is caught, so Errors still propagate.
				task.run();
			} catch (RuntimeException e) {
				// the timer keeps running
			}
		}
	}
}
