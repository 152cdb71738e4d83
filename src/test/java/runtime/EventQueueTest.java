/*
 * Tests EventQueue through its public operations: order of signals, blocking calls acknowledged
 * from another thread, calls across queues, deferral, completed wait states, fetch priority,
 * timers and the debug trace. JUnit Jupiter makes a new instance per test, so each test starts
 * with a fresh q. DEBUG is static and shared, so it is reset before every test.
 */
package runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

// The queue's waits survive interrupts, so a hang is cut off from a separate thread.
@Timeout(value = 10, threadMode = ThreadMode.SEPARATE_THREAD)
class EventQueueTest {
	/**
	 * Tests that need wait states replace q with one built from a set of ids.
	 */
	EventQueue q = new EventQueue();

	@BeforeEach
	void quiet() {
		EventQueue.DEBUG = false;
	}

	@Test
	void signalsAreFetchedInTheOrderSent() {
		q.insertSignal(1, "a");
		q.insertSignal(2, "b", 7);
		Event e = q.fetch();
		assertEquals(1, e.getId());
		assertEquals("a", e.getArgument(0));
		q.insertSignal(3);
		e = q.fetch();
		assertEquals(2, e.getId());
		assertEquals(7, e.getArgument(1));
		assertEquals(3, q.fetch().getId());
	}

	@Test
	void blockingCallsReturnOnceAcknowledged() throws InterruptedException {
		Thread caller = Thread.currentThread();
		Semaphore receiverHoldsCall = new Semaphore(0);
		// insertCall formats the call for its trace once more after releasing the queue's lock, even
		// with DEBUG off; there the caller is held until the receiver holds the call's lock, so the
		// acknowledgement comes just before the caller's wait for it begins.
		Object argument = new Object() {
			@Override
			public String toString() {
				// Only the caller's formatting outside q's lock blocks; formatting under the lock
				// and on the receiver's thread runs through.
				if (Thread.currentThread() == caller && !Thread.holdsLock(q))
					receiverHoldsCall.acquireUninterruptibly();
				return "argument";
			}
		};
		Thread receiver = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				Event call = q.fetch();
				// Object's identity equality makes this match only the very argument object that
				// was sent with id i.
				assertEquals(new Event(i, argument), call);
				synchronized (call) {
					receiverHoldsCall.release();
					// BLOCKED means the caller is waiting to enter a monitor, here the call's,
					// which this thread holds, so acknowledge runs before the caller can begin
					// waiting.
					while (caller.getState() != Thread.State.BLOCKED)
						Thread.onSpinWait();
					q.acknowledge();
				}
			}
		});
		// Daemon, so a receiver stuck after a failed run cannot keep the JVM alive.
		receiver.setDaemon(true);
		receiver.start();
		for (int i = 0; i < 100; i++)
			q.insertCall(i, argument);
		// An assertion failure ends only the receiver thread; the caller's insertCall then goes
		// unacknowledged, and the failure shows up as the timeout.
		receiver.join();
	}

	@Test
	void callBetweenTwoQueuesIsAcknowledgedOnTheSendersQueue() {
		EventQueue sender = new EventQueue();
		sender.insertSignal(1, "go");
		sender.fetch();
		// Waiting is registered before the call is sent, in the same order Example uses.
		sender.waitForAcknowledgement(5);
		q.insertCall(sender, 5, "x");
		assertEquals(new Event(5, "x"), q.fetch());
		q.sendAcknowledgement();
		// The acknowledgement carries the arguments of the event the sender was handling.
		assertEquals(new Event(5, "go"), sender.fetch());
	}

	@Test
	void deferredEventsComeBackInOrderOnceChosen() {
		// Each round fetches signal i and defers it, so ids 1 to 3 are held back and signal 4 is
		// fetched first.
		for (int i = 1; i <= 3; i++) {
			q.insertSignal(i);
			q.fetch();
			q.defer();
		}
		q.insertSignal(4);
		assertEquals(4, q.fetch().getId());
		// After chosen, the deferred events come back in the order they were deferred: 1, 2, 3.
		q.chosen();
		for (int i = 1; i <= 3; i++)
			assertEquals(i, q.fetch().getId());
	}

	@Test
	void completedWaitStateIsFetchedUntilUncompleted() {
		// Id 9 is a wait state here; once completed it is fetched again on every fetch until
		// uncompleted.
		q = new EventQueue(Set.of(9));
		q.complete(9);
		assertTrue(q.isCompleted(9));
		assertEquals(9, q.fetch().getId());
		assertEquals(9, q.fetch().getId());
		q.uncomplete(9);
		assertFalse(q.isCompleted(9));
		q.insertSignal(1);
		assertEquals(1, q.fetch().getId());
	}

	@Test
	void uncompleteWithdrawsAQueuedCompletion() {
		// The queue has no wait states; a completion withdrawn before any fetch leaves signal 1 as
		// the next event.
		q.complete(3);
		q.uncomplete(3);
		q.insertSignal(1);
		assertEquals(1, q.fetch().getId());
	}

	@Test
	void fetchPriorityIsInternalDeferredExternalThenWaitState() {
		q = new EventQueue(Set.of(9));
		q.insertSignal(1);
		q.fetch();
		q.defer();
		q.insertSignal(2);
		q.chosen();
		// Expected order: 9 as an internal completion, then deferred 1, then external 2, and 9
		// again because the wait state is still completed.
		q.complete(9);
		assertEquals(9, q.fetch().getId());
		assertEquals(1, q.fetch().getId());
		assertEquals(2, q.fetch().getId());
		assertEquals(9, q.fetch().getId());
	}

	@Test
	void acknowledgeAfterASignalIsIgnored() {
		q.insertSignal(1);
		q.insertSignal(2);
		q.fetch();
		// The fetched event was a signal, so acknowledge leaves signal 2 next in the queue.
		q.acknowledge();
		assertEquals(2, q.fetch().getId());
	}

	@Test
	void timerPostsATimeout() {
		q.startTimer(5, 1, 0);
		assertEquals(5, q.fetch().getId());
		assertTrue(q.isTimedOut(5));
		q.stopTimer(5);
		assertFalse(q.isTimedOut(5));
	}

	@Test
	void stoppedTimerPostsNothing() throws InterruptedException {
		// The timer is stopped long before its delay ends; sleeping 100 gives it time to fire, and
		// fetching 1 shows no timeout was queued.
		q.startTimer(5, 50, 0);
		q.stopTimer(5);
		Thread.sleep(100);
		assertFalse(q.isTimedOut(5));
		q.insertSignal(1);
		assertEquals(1, q.fetch().getId());
	}

	@Test
	void stoppedZeroTimeTimersEnd() throws InterruptedException {
		// Joins every live EventQueue.Timer, so a stopped timer thread that never ends stalls the
		// test until the class timeout.
		for (int i = 0; i < 200; i++) {
			q.startTimer(i, 0, 0);
			q.stopTimer(i);
		}
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof EventQueue.Timer)
				t.join();
	}

	@Test
	void debugTracesEveryStepWithoutChangingTheOrder() {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// An autoflushing stream captures each trace line in the buffer as it is written.
		System.setErr(new PrintStream(trace, true));
		try {
			EventQueue.DEBUG = true;
			q.insertSignal(1, "a");
			q.insertSignal(2, "b");
			q.insertSignal(3, "c");
			for (int i = 1; i <= 3; i++)
				assertEquals(i, q.fetch().getId());
			assertTrue(trace.toString().contains("[DEBUG] " + q + " fetched Event 3(c)"));
			assertTrue(trace.toString().contains("inserting signal Event 1(a)"));
			EventQueue.DEBUG = false;
			// With DEBUG off, an insert and a fetch must leave the buffer's size unchanged.
			int length = trace.size();
			q.insertSignal(4);
			q.fetch();
			assertEquals(length, trace.size());
		}
		finally {
			// Restored in finally so a failed assertion does not leave System.err redirected.
			System.setErr(err);
		}
	}
}
