/*
 * Callback pair through which a listener receives a progress value or an exception reporting a
 * failure.
 */
package us.evtalix.metro.controllers.helpers;

public interface ProgressListener {
	public void receiveUpdate(float progress);
	public void receiveError(Exception exception);
}
