/*
 * Checks whether the local schedule knows every trip in a live GTFS-realtime trip-update feed, and
 * offers to refresh it if not. In the background the feed is downloaded from the URL in a string
 * resource, and each entity id is looked up as a trip id; the first id with no trip ends the check
 * as out of date. Back on the UI thread, a false result shows a yes/no dialog whose yes shows the
 * updating bar and starts UpdateDatabaseService.
 */
package us.evtalix.metro.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.google.transit.realtime.GtfsRealtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.entities.builders.TripBuilder;

public class CheckGtfsTask extends AsyncTask<Context, Void, Boolean> {

	Context context = null;
	
	@Override
	protected Boolean doInBackground(Context... params) {
		SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
		// Kept for onPostExecute, which builds the dialog and starts the service from it.
		this.context = params[0];
		GtfsRealtime.FeedMessage message = null;
		
		try 
		{
		    URL url = new URL(
		      this.context.getResources().getString(R.string.trip_update));

		     InputStream stream = url.openStream();
		     message = GtfsRealtime.FeedMessage.parseFrom(stream);
		     stream.close();

		} catch (MalformedURLException e) {
			throw new Error("Malformed URL");
		} catch (IOException e) {
			// A failed download counts as up to date, so no dialog appears when offline.
			return true;	
		}

		// Any trip in the feed that is not in the database means the data is out of date
		TripBuilder builder = TripBuilder.getInstance(database);
		for (GtfsRealtime.FeedEntity entity: message.getEntityList())
		{
			// Entity ids must be numeric; any other id throws NumberFormatException.
			if (builder.load(Integer.parseInt(entity.getId())) == null)
				return false;
		}

		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		
		if (!result)
		{
			Resources resources = this.context.getResources();
			
			int icon = android.R.drawable.ic_dialog_alert;
			String title = resources.getString(R.string.updates);
			String message = resources.getString(R.string.update_message);		
			String yes = resources.getString(android.R.string.yes);
			String no = resources.getString(android.R.string.no);

			new AlertDialog.Builder(this.context)
		    .setIcon(icon)
		    .setTitle(title)
		    .setMessage(message)
		    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
		        
		    	@Override
		        public void onClick(DialogInterface dialog, int which) {
		            // Set the loading bar to visible
		    		RoutesActivity.current.findViewById(R.id.updatingHolder).setVisibility(View.VISIBLE);
		    		
		    		// Start the database update in a background service
					Intent intent = new Intent(CheckGtfsTask.this.context.getApplicationContext(), UpdateDatabaseService.class);
					CheckGtfsTask.this.context.startService(intent);
		        }
		     })
		     .setNegativeButton(no, null)
		     .show();
		}
	}

}
