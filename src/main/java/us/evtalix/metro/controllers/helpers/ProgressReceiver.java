/*
 * Forwards broadcast progress values (0 when the extra is absent) and failure notices to the
 * routes screen that is current.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.evtalix.metro.controllers.RoutesActivity;

public class ProgressReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals("us.evtalix.PROGRESS")) {
			try
			{
				// Any exception, including one from no screen being current, is dropped, so the
				// broadcast is lost silently.
				RoutesActivity.current.receiveUpdate(intent.getFloatExtra("progress", 0.0f));
			} catch(Exception ex) {
			}
		} 
		
		if (intent.getAction().equals("us.evtalix.FAILURE")) {
			try
			{
				RoutesActivity.current.receiveError(new Exception());
			} catch(Exception ex) {
			}
		}
	}

}
