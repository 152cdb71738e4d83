/*
 * Carries an integer id and an argument array through the event queue, with value equality over
 * both. The nested Call subtype adds a flag and a monitor, so the thread that inserts it can block
 * until the consumer acknowledges it.
 */
package runtime;

import java.util.Arrays;
import java.util.Objects;

public class Event {
	int id;
	Object[] args = null;

	Event(int id, Object... args) {
		this.id = id;
		this.args = args;
	}


	public int getId() {
		return id;
	}


	/**
	 * An out-of-range index and a null array both give null, so a caller cannot tell a missing
	 * argument from a null one.
	 */
	public Object getArgument(int i) {
		if (i < 0 || args == null || i >= args.length)
			return null;
		else
			return args[i];
	}


	public Object[] getArguments() {
		return args;
	}


	@Override
	public int hashCode() {
		// Equal events share the id and element-wise equal arguments, so they hash alike; with a
		// null array, id 3 hashes to 3.
		return id + (args == null ? 0 : Arrays.hashCode(args));
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		try {
			// Only the cast is checked, so a Call with the same id and arguments equals a plain
			// Event.
			Event e = (Event)obj;

			if (id != e.id)
				return false;

			if (args == null && e.args != null ||
                args != null && e.args == null)
				return false;

			if (args == null && e.args == null)
				return true;

			if (args.length != e.args.length)
				return false;

			for (int i = 0; i < args.length; i++)
				if (!Objects.equals(args[i], e.args[i]))
					return false;
		}
		catch (ClassCastException e) {
			return false;
		}
		return true;
	}


	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Event ");
		s.append(id);
		s.append("(");

		String comma = "";
		// Id 4 with arguments "a" and 7 prints as Event 4(a, 7); a null array prints as Event 4().
		for (Object arg : args == null ? new Object[0] : args) {
			s.append(comma);
			s.append(arg);
			comma = ", ";
		}

		s.append(")");
		return s.toString();
	}


	public static class Call extends Event {
		private boolean isActive = true;

		Call(int id, Object... args) {
			super(id, args);
		}

		/**
		 * Loops on the flag, so an interrupt or spurious wakeup does not end the wait early. The flag
		 * is read under the lock that acknowledge() takes, so no acknowledgement is lost.
		 */
		void waitForAcknowledgement() {
			synchronized (this) {
				while (isActive) {
					try {
						wait();
					}
					catch (InterruptedException e) {}
				}
			}
		}

		void acknowledge() {
			synchronized (this) {
				isActive = false;
				notify();
			}
		}
	}
}
