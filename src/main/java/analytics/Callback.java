package analytics;

/**
 * An interface to notify about the result of collecting device information.
 *
 */
public interface Callback {
	/**
	 * Method of notification for when the information is successfully collected.
	 */
	public void success();

	/**
	 * Method of notification for when the information is not collected.
	 */
	public void onFailure();
}
