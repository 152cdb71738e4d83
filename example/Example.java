/*
 * Shows two event queues used from two threads. The main thread plays A and sends B signals and a
 * call that blocks until B acknowledges it. It then sends a call whose acknowledgement lands on
 * A's own queue, and waits for a timer's timeout. Finally it sends STOP so the receiver thread,
 * which plays B, returns and can be joined.
 */
package example;

import runtime.Event;
import runtime.EventQueue;

/**
 * Two machines as compiled callers use the runtime: A runs on the main thread, B on a receiving
 * thread, and each loops on fetch() of its own queue.
 */
public class Example {
	/**
	 * These ids only tell events apart in the receiver's dispatch and in the main thread's checks.
	 */
	static final int START = 1, DATA = 2, QUERY = 3, REQUEST = 4, GO = 5, TIMEOUT = 6, STOP = 7;

	public static void main(String[] args) throws InterruptedException {
		EventQueue.DEBUG = false; // true traces every step to standard error
		EventQueue a = new EventQueue();
		EventQueue b = new EventQueue();

		Thread receiver = new Thread(() -> {
			// The loop has no exit test, so join at the end returns only because STOP makes the
			// lambda return.
			for (Event e = b.fetch(); ; e = b.fetch()) {
				System.out.println("B fetched " + e);
				if (e.getId() == QUERY)
					b.acknowledge(); // releases A's blocking insertCall
				else if (e.getId() == REQUEST)
					b.sendAcknowledgement(); // acknowledges on A's queue
				else if (e.getId() == STOP)
					return;
			}
		});
		receiver.start();

		b.insertSignal(START);
		b.insertSignal(DATA, "temperature", 21);
		b.insertCall(QUERY, "status?");
		System.out.println("A: QUERY acknowledged");

		a.insertSignal(GO, "job 1");
		System.out.println("A fetched " + a.fetch());
		// Waiting is set before the call is sent, so B's acknowledgement cannot come before it.
		a.waitForAcknowledgement(REQUEST);
		b.insertCall(a, REQUEST, "work");
		System.out.println("A fetched acknowledgement " + a.fetch());

		// The next fetch blocks until this timer posts TIMEOUT, and isTimedOut then reports it as
		// fired.
		a.startTimer(TIMEOUT, 100, 0);
		System.out.println("A fetched " + a.fetch() + ", timed out: " + a.isTimedOut(TIMEOUT));

		b.insertSignal(STOP);
		receiver.join();
	}
}
