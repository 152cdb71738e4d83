/*
 * Serves as the blocking inbox of one consumer thread: producers insert signals and calls, timers
 * and completions add internal ids, and the consumer calls fetch(), which waits on this object's
 * monitor until something is pending. fetch() takes internal ids first, then deferred events if
 * chosen() was called since the last defer(), then external events, then a completed wait-state
 * id. Acknowledgements link two queues: a caller marks an id with waitForAcknowledgement(), the
 * callee's sendAcknowledgement() flips that mark, and the caller's next fetch() returns it as an
 * event.
 */
package runtime;

import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.annotation.NonNull;

public class EventQueue {

    /**
     * Elements added with insertFront are pushed onto front, so the next get() returns them before
     * anything in rear. Rear is moved into front only once front is empty, reversed so that the
     * oldest element is on top.
     */
    private class Queue<T> {
        @NonNull Stack<T> front = new Stack<>();
        @NonNull Stack<T> rear = new Stack<>();

        public void insert(T element) { rear.push(element); }

        public void insertFront(T element) { front.push(element); }

        public T get() {
            if (front.isEmpty()) {
                // Inserting a, b and c leaves c on top of rear; after reversing, a is on top of
                // front and pops first.
                Collections.reverse(rear);
                front.addAll(rear);
                rear.clear();
            }
            // Both stacks being empty here means the queue was empty, and the caller gets
            // EmptyQueueException.
            try { return front.pop(); }
            catch (EmptyStackException e) { throw new EmptyQueueException(); }
        }

        public void removeAll(T element) {
            // Stack.remove(Object) drops only the first match, hence the loops, which clear every
            // copy.
            while (front.contains(element)) { front.remove(element); }
            while (rear.contains(element)) { rear.remove(element); }
        }

        public boolean isEmpty() { return rear.isEmpty() && front.isEmpty(); }

        @Override
        public String toString() {
            // Moves rear into front as get() does when front is empty; the list then prints with
            // the next element last.
            if (front.isEmpty()) {
                Collections.reverse(rear);
                front.addAll(rear);
                rear.clear();
            }
            return front.toString();
        }
    }

    private class EmptyQueueException extends EmptyStackException {
        public EmptyQueueException() {}
    }



    /**
     * Prints the whole queue state, then the message, on standard error whenever DEBUG is set,
     * which it is by default.
     */
    public final void debug(String s) {
        if (DEBUG) {
            System.err.print("[DEBUG] ");
            System.err.print(toString());
            System.err.print(" ");
            System.err.println(s);
        }
    }

    public static boolean DEBUG = true;

    private Event currentEvent = null;
    private EventQueue sender = null;
    private Queue<Event> externalEventQueue = new Queue<>();
    private Queue<Integer> internalEventIdQueue = new Queue<>();
    private Queue<Event> deferredEventQueue = new Queue<>();
    /**
     * Ids whose completion fetch() keeps reporting while they stay in completed, even with nothing
     * queued.
     */
    private Set<Integer> waitStateEventIds = new HashSet<>();
    /**
     * Set by chosen() and cleared by defer(); fetch() takes deferred events only while it is set.
     */
    private boolean chosen = false;
    /**
     * Zero means no pending acknowledgement, a positive id means fetch() must wait for it, and its
     * negation means acknowledge() has arrived.
     */
    private int waitForAcknowledgement = 0;
	private Set<Integer> completed = new HashSet<>();
	private Set<Integer> timedOut = new HashSet<>();
    private Map<Integer, Timer> timers = new HashMap<>();


	public EventQueue() {
	}


	public EventQueue(Set<Integer> waitStateEventIds) {
		this.waitStateEventIds.addAll(waitStateEventIds);
	}


	public void insertSignal(int id, Object... args) {
        Event event = new Event(id, args);
        synchronized (this) {
            debug("inserting signal " + event + " ...");
            externalEventQueue.insert(event);
            // Wakes the consumer blocked in fetch(), the only wait on this monitor.
            notify();
        }
	}


	/**
	 * Returns at once; each such call replaces the sender, so only the latest caller is reached by
	 * sendAcknowledgement().
	 */
	public void insertCall(EventQueue sender, int id, Object... args) {
		Event call = new Event(id, args);
		synchronized (this) {
            debug("inserting call " + call + " ...");
			this.sender = sender;
			externalEventQueue.insert(call);
			notify();
		}
	}


	public void insertCall(int id, Object... args) {
		Event.Call call = new Event.Call(id, args);
		synchronized (this) {
            debug("inserting call " + call + " ...");
			externalEventQueue.insert(call);
			notify();
		}

        // The wait is on the Call's own monitor, after this lock is released, so the consumer can
        // still fetch and acknowledge the call.
        debug("waiting for acknowledgement for call " + call + " ...");
	    call.waitForAcknowledgement();
	}


    public void insertCompletion(int id) {
        synchronized (this) {
            debug("inserting completion " + id + " ...");
            // Pushed onto front, so internal ids come out newest first: completing 1 and then 2
            // makes fetch() return 2 before 1.
            internalEventIdQueue.insertFront(id);
            notify();
        }
    }


	/**
	 * Called from a Timer thread; it also moves the id out of the running timers and into timedOut
	 * for isTimedOut().
	 */
	private void insertTime(int id) {
        synchronized (this) {
            debug("inserting time " + id + " ...");
            internalEventIdQueue.insertFront(id);
			timers.remove(id);
			timedOut.add(id);
            notify();
        }
    }


	public synchronized Event fetch() {
		Event retval;

		// While an acknowledgement is outstanding, fetch() returns nothing else, even if events
		// are queued.
		if (waitForAcknowledgement != 0) {
            debug("waiting for acknowledgement of " + waitForAcknowledgement + " ...");
			while (waitForAcknowledgement > 0) {
				try { wait(); }
				catch (InterruptedException e) {}
			}

            // Example: waitForAcknowledgement(5) stores 5, acknowledge() turns it into -5, and
            // this returns an event with id 5 and the current event's arguments.
            retval = new Event(-waitForAcknowledgement, currentEvent.getArguments());
			waitForAcknowledgement = 0;
            debug("acknowledgment " + retval);
            return retval;
		}

        debug("fetching ...");
        currentEvent = null;
        // Keeps the last completed wait-state id in set iteration order; it stays nonzero until
        // uncomplete() removes it.
        int completedWaitStateId = 0;
        for (int id : waitStateEventIds)
            if (completed.contains(id))
                completedWaitStateId = id;

        while (internalEventIdQueue.isEmpty() &&
               !(chosen && !deferredEventQueue.isEmpty()) &&
               externalEventQueue.isEmpty() &&
	           completedWaitStateId == 0) {
            try { wait(); }
            catch (InterruptedException e) {}
        }

        // A wait-state completion comes back as an event with that id and no arguments.
        if (!internalEventIdQueue.isEmpty())
            currentEvent = new Event(internalEventIdQueue.get());
        else if (chosen && !deferredEventQueue.isEmpty())
            currentEvent = deferredEventQueue.get();
        else if (!externalEventQueue.isEmpty())
            currentEvent = externalEventQueue.get();
        else
            currentEvent = new Event(completedWaitStateId);

        debug("fetched " + currentEvent);
        return currentEvent;
	}


	public synchronized void defer() {
	    debug("deferring " + currentEvent + " ...");
		// Clearing chosen keeps the event just deferred from being fetched again until chosen() is
		// called.
		chosen = false;
        deferredEventQueue.insert(currentEvent);
	}


	public void chosen() {
		chosen = true;
        debug("chosen for " + currentEvent);
	}


    /**
     * With no acknowledgement pending, this releases a thread blocked in insertCall(id, args) when
     * the current event is a Call; plain events are ignored.
     */
    public synchronized void acknowledge() {
        if (waitForAcknowledgement == 0) {
			if (currentEvent == null)
				return;

			try {
	            Event.Call call = (Event.Call)currentEvent;
	            debug("acknowledging " + call + " ...");
	            call.acknowledge();
	        }
	        catch (ClassCastException e) {}
        }
        else {
			debug("acknowledging " + waitForAcknowledgement + " ...");
			// Negating the stored id lets the waiting fetch() leave its loop and still recover the
			// id.
			waitForAcknowledgement = -waitForAcknowledgement;
            notify();
        }
	}


    public synchronized void waitForAcknowledgement(int id) {
		waitForAcknowledgement = id;
	}


	public synchronized void sendAcknowledgement() {
		if (sender != null) {
			// Takes the sender's lock while this queue's lock is held.
			sender.acknowledge();
		}
	}


    public synchronized void complete(int id) {
        debug("completing " + id);
        completed.add(id);
		// The id stays in completed after fetch() returns it, so isCompleted() and the wait-state
		// check keep seeing it.
		insertCompletion(id);
	}


	public synchronized void uncomplete(int id) {
		completed.remove(id);
		// Also drops any completion of this id that has not yet been fetched.
		internalEventIdQueue.removeAll(id);
	}


	public synchronized boolean isCompleted(int id) {
	    return completed.contains(id);
	}


	public synchronized void startTimer(int id, int time, int boolId) {
		timedOut.remove(id);
		// The time is in milliseconds; the new timer replaces any entry with the same id in
		// timers.
		Timer timer = new Timer(id, time, this);
		timers.put(id, timer);
		timer.start();
	}


	public synchronized void stopTimer(int id) {
		// timedOut is cleared even when no timer for the id is running.
		timedOut.remove(id);

		Timer timer = timers.get(id);

		if (timer != null) {
			timer.cancel();
			timers.remove(id);
		}
	}


	public synchronized boolean isTimedOut(int id) {
		return timedOut.contains(id);
	}

    @Override
    public synchronized String toString() {
        StringBuilder s = new StringBuilder();
        s.append("Queue [currentEvent = [");
        s.append(currentEvent);
        s.append("], hasSender = ");
        s.append(sender != null);
        s.append("], waitForAcknowledgement = ");
        s.append(waitForAcknowledgement);
        s.append("], externalEvents = ");
        s.append(externalEventQueue);
        s.append("], deferredEvents = [");
        s.append(deferredEventQueue);
        s.append(", internalEvents = [");
        s.append(internalEventIdQueue);
        s.append("], chosen = ");
        s.append(chosen);
		s.append("], timers = [");
		s.append(timers);
		s.append("], completed = [");
		s.append(completed);
		s.append("], timedOut = [");
		s.append(timedOut);
        s.append("]");
        return s.toString();
    }


	/**
	 * One thread per started timer; it posts its id as an internal event when its wait ends
	 * without a cancel.
	 */
	static class Timer extends Thread {
		private int id;
		private int time;
		private EventQueue queue;

		private boolean isActive = true;

		public Timer(int id, int time, EventQueue queue) {
			this.id = id;
			this.time = time;
			this.queue = queue;
		}

		@Override
		public void run() {
			synchronized (this) {
				// The wait is in milliseconds. cancel() ends it early, and a time of 0 waits until
				// cancel(). The flag is read under the lock that cancel() takes, so no cancel is lost.
				try { if (isActive) wait(time); }
				catch (InterruptedException e) {}
			}
			// Checked after waking, under the queue's lock that stopTimer() holds while it cancels, so a
			// stopped timer never posts a timeout.
			synchronized (queue) {
				if (isActive)
					queue.insertTime(id);
			}
		}

		/**
		 * Sets the flag and wakes run() if it is waiting; calling it before run() starts skips the
		 * wait and the timeout altogether.
		 */
		public void cancel() {
			synchronized (this) {
				isActive = false;
				notify();
			}
		}
	}
}
