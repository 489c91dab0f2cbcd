package com.lantatra.f4.bbm.an;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The device's part in the tests: real time passes while the main looper runs what the app's
 * threads post to it.
 */
public final class Device {
	private Device() {
	}

	/** Runs the main looper until done holds; fails after timeoutMillis. */
	public static void runUntil(BooleanSupplier done, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// idle runs everything posted to the main looper so far, so callbacks that the app's
			// threads posted run inside this loop.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// done is checked before the deadline, so a condition met right at the deadline still
			// passes. fail throws and ends the loop.
			if (System.currentTimeMillis() > deadline) {
				fail("condition not reached in " + timeoutMillis + " ms");
			}
			// The short sleep gives the app's threads real time between looper passes.
			sleep(20);
		}
	}

	/** Runs the main looper while millis of real time pass. */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Because this is a do-while, the looper runs at least once, even when millis is 0.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restoring the flag makes later sleeps return at once, so the loops keep going
			// without waiting.
			Thread.currentThread().interrupt();
		}
	}
}
