package unnamed;

/**
 * Interface for handling errors during task execution.
 */
public interface ErrorListener 
{
	/**
	 * Called when an exception occurs during task execution.
	 * @param et The task that caused the error
	 * @param ex The exception that occurred
	 */
	public void onError(Expirable et, Exception ex);
}
