package de.melrobex.STPad;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs submitted tasks one after another in a single daemon thread. Used to
 * dispatch driver events.
 */
public final class Dispatcher {

	/**
	 * Singleton instance
	 */
	public static final Dispatcher INSTANCE = new Dispatcher();

	/**
	 * Provides a new thread for execution of threads in the dispatcher.
	 */
	static final class DaemonThreadFactory implements ThreadFactory {

		private static int threadCount = 0;

		@Override
		public final Thread newThread(Runnable r) {
			threadCount++;
			final Thread thr = new Thread(r, "STPL-DriverDispatcher-"
					+ threadCount);
			thr.setDaemon(true);
			return thr;
		}

	}

	private final ExecutorService executor;

	public Dispatcher() {
		executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
	}

	/**
	 * Adds a {@link Runnable} to the dispatcher to execute it.
	 * 
	 * @param task to execute reacting on an event.
	 */
	public final synchronized void execute(Runnable task) {
		executor.execute(task);
	}
}
