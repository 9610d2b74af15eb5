package unnamed;

import java.util.Vector;

/**
 * Runs {@link Expirable} tasks on a dedicated worker thread, polling them
 * every 60ms. A task whose {@link Expirable#isExpired()} returns true is
 * removed from the queue.
 * 
 * <p>The worker thread is created on {@link #start()}.
 * {@link ErrorListener} may be used to provide a custom handling when 
 * task raises an exception; a failing task is removed from the queue.</p>
 */
public final class Scheduler implements Runnable 
{

	/**	The global singleton instance */
	public static final Scheduler instance = new Scheduler();
	/** Optional error listener for task exceptions */
	public ErrorListener errorListener;
	/** The worker thread, null when not running */
	private Thread thread;
	/** Flag indicating if the scheduler is currently running */
	private boolean running = false;
	/** Polling delay in milliseconds between task processing cycles */
	private int delay = 60;
	/** Queue of tasks to be processed */
	private Vector tasks = new Vector();
	/** Current index being processed (-1 when not processing) */
	private int currentIndex = -1;
	/** synchronize object */
	private final Object lock = new Object();
	/**
	 * Monitor the worker notifies after clearing thread, so stop(true) can block until the loop
	 * has ended.
	 */
	private Object stopLock = new Object();

	public final boolean isCurrentThread()
	{
		return Thread.currentThread() == thread;
	}

	/**
	 * Returns true if the worker thread is currently running.
	 */
	public final boolean isRunning()
	{
		return (thread != null) && running;
	}

	/**
	 * Adds a task to the scheduler queue.
	 * @param et The expirable task to schedule
	 */
	public final void addTask(Expirable et)
	{
		synchronized (lock)
		{
			tasks.addElement(et);
		}
	}

	/**
	 * Removes a task from the scheduler queue.
	 * @param et The task to remove
	 * @return true if task was found and removed
	 */
	public final boolean removeTask(Expirable et)
	{
		synchronized (lock)
		{
			int index;

			if ((index = tasks.indexOf(et)) == -1)
				return false;

			tasks.removeElementAt(index);

			// Keeps the pass aligned after removal: removing index 1 while at 3 moves the cursor
			// to 2, which still points at the same task. Removing the task being polled moves it
			// onto the task before, so the pass goes on with the one after.
			if (index <= currentIndex)
				--currentIndex;

			return true;
		}
	}

	/**
	 * Clears all tasks from the queue. Only works when not running.
	 */
	public final void clear()
	{
		if (!isRunning())
			tasks.removeAllElements();
	}

	/**
	 * Starts the worker thread. If already running, does nothing.
	 */
	public final void start()
	{
		if (!running)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
			Thread.yield();
		}
	}

	/**
	 * Stops the scheduler.
	 * @param wait true to wait for the thread to terminate (blocking)
	 */
	public final void stop(boolean wait)
	{
		running = false;

		if (wait)
		{
			synchronized (stopLock)
			{
				if (thread != null)
				{
					try
					{
						// thread is checked under stopLock, and run clears it and notifies under
						// the same monitor, so the notify cannot slip in between the check and the
						// wait.
						stopLock.wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Main thread execution loop. Processes the task queue at configured intervals,
	 * removing expired tasks and handling errors. Can be stopped by calling stop().
	 */
	public final void run()
	{
		while (running)
		{
			Expirable currentTask = null;
			long start = System.currentTimeMillis();

			try
			{
				synchronized (lock)
				{
					currentIndex = 0;
				}

				// Each task is polled without holding lock: a thread that adds or removes a task
				// while it holds another lock (a page load holds AppController's) must not wait
				// for a task that waits for that lock.
				while (true)
				{
					synchronized (lock)
					{
						if (currentIndex >= tasks.size())
						{
							currentIndex = -1;
							break;
						}

						currentTask = (Expirable) tasks.elementAt(currentIndex);
					}

					boolean expired = currentTask.isExpired();

					synchronized (lock)
					{
						// Unless it was removed while polled, the task is still at the cursor.
						if (expired && currentIndex >= 0 && tasks.elementAt(currentIndex) == currentTask)
						{
							tasks.removeElementAt(currentIndex);
							// Decrementing here and incrementing below leaves the cursor on the
							// element that slid into the removed slot.
							--currentIndex;
						}

						++currentIndex;
					}
				}
			}
			catch (Exception ex)
			{
				if (errorListener != null)
					errorListener.onError(currentTask, ex);

				if (currentTask != null)
				{
					// Resetting the index first ends the pass, so removeTask leaves the cursor alone.
					currentIndex = -1;
					removeTask(currentTask);
				}
			}
			catch (Error ex)
			{
				if (currentTask != null)
				{
					currentIndex = -1;
					removeTask(currentTask);
				}
			}

			long waitForMSec;

			// Sleeps only for what is left of the period: a 45ms pass sleeps 15ms, and a pass over
			// 60ms starts the next one at once.
			if (running && ((waitForMSec = start + delay - System.currentTimeMillis()) > 0))
			{
				try
				{
					Thread.sleep(waitForMSec);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}

		synchronized (stopLock)
		{
			thread = null;
			stopLock.notify();
		}
	}
}
