package us.evtalix.metro.model;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.entities.builders.CachingBuilder;

/**
 * Creates an Intent Service for updating the {@link SQLiteDatabase database}.
 * Data is downloaded into a temporary database and then transferred into the
 * regular database.
 * 
 */
public class UpdateDatabaseService extends IntentService {
	/**
	 * A static {@link UpdateDatabaseService reference} to this update database service
	 */
	private static UpdateDatabaseService current;
	/**
	 * A static Boolean indicating whether the update database service is currently running
	 */
	private static Boolean updating = false;
	/**
	 * The current progress of the update, in percent
	 */
	private static float amount = 0;
	/**
	 * The number of percentage points allocated to each download and to each transferred table
	 */
	public static final float DOWNLOAD_WORTH = 100f/9f;
	/**
	 * Three downloads add 3 × 100/9 ≈ 33.3 points and eight transferred tables add 8 × 100/24 ≈
	 * 33.3 points.
	 */
	public static final float PROCESS_WORTH = 100f/12f;
	public static final float TRANSFER_WORTH = 100f/24f;
	/**
	 * The {@link SQLiteDatabase database} to be updated
	 */
	private SQLiteDatabase database;
	private Resources resources;

	/**
	 * Creates the update database service
	 */
	public UpdateDatabaseService() {
		super("Update Service");
	}

	/**
	 * Records and broadcasts the amount of completed work done in the process of updating the database.
	 * 
	 * @param amountArg
	 *            the percentage points to add to the progress
	 */
	public static void broadcastProgress(float amountArg) {
		// Clamped to 0–100, so float rounding past 100 and negative increments below 0 stay in
		// range.
		amount += amountArg;
		if (amount < 0) {
			amount = 0;
		}
		else if (amount > 100) {
			amount = 100;
		}
		Intent intent = new Intent();
		intent.setAction("us.evtalix.PROGRESS");
		// The extra carries the running total, not the increment just added.
		intent.putExtra("progress", amount);
		// current is set in onHandleIntent, so this must not be called before an update has
		// started.
		current.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the update has failed
	 */
	public static void broadcastFailure() {
		Intent intent = new Intent();
		intent.setAction("us.evtalix.FAILURE");
		current.sendBroadcast(intent);
	}

	/**
	 * Creates a document builder factory that does not resolve external entities.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		return factory;
	}

	/**
	 * Downloads and parses the transit data. Data is downloaded as one item in
	 * an {@link ZipInputStream input stream}. This stream is then passed
	 * into {@link DatabaseUpdater#runTransitDataStatements(ZipInputStream, SQLiteDatabase) runTransitDataStatements}.
	 * Broadcasts one progress value after the download.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void updateTransitData() throws IOException {
		Log.d("Progress", "Downloading transit data");
		ZipInputStream zipInputStream = null;
		try {
			 // The progress for this download is broadcast once the stream opens, before any zip
			 // entry is read.
			 zipInputStream = new ZipInputStream(new URL(resources.getString(R.string.transit)).openStream());
		} catch (MalformedURLException exceptionMalformedURL) {
			throw new Error("Malformed URL");
		}
		broadcastProgress(DOWNLOAD_WORTH);
		Log.d("Progress", "Updating transit data");
		DatabaseUpdater.runTransitDataStatements(zipInputStream, database);
	}

	/**
	 * Downloads and parses the platform group data. Data is downloaded as one
	 * item in an equivalent {@link Document document}. This document is then
	 * passed into {@link DatabaseUpdater#runPlatformGroupStatements(Document, SQLiteDatabase) runPlatformGroupStatements}.
	 * Broadcasts one progress value after the download.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void updatePlatformGroupData() throws IOException {
		Log.d("Progress", "Downloading platform group data");
		Document document = null;
		try {
			// An IOException here propagates and fails the whole update, unlike the route
			// download.
			document = newDocumentBuilderFactory()
					.newDocumentBuilder().parse(
							new URL(resources.getString(R.string.platform_groups)).openStream());
		} catch (ParserConfigurationException exceptionParserConfiguration) {
			throw new Error("Could not parse data");
		} catch (MalformedURLException exceptionMalformedURL) {
			throw new Error("Malformed URL");
		} catch (SAXException exceptionSAX) {
			throw new Error("SAX Exception");
		}
		broadcastProgress(DOWNLOAD_WORTH);
		Log.d("Progress", "Updating platform group data");
		DatabaseUpdater.runPlatformGroupStatements(document, database);
	}

	/**
	 * Downloads and parses the route data. Data is downloaded as one item in an
	 * equivalent {@link Document document}. This document is then passed into
	 * {@link DatabaseUpdater#runRouteStatements(Document, SQLiteDatabase) runRouteStatements}.
	 * Broadcasts one progress value after the download.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void updateRouteData() throws IOException {
		Log.d("Progress", "Downloading route data");
		Document document = null;
		try {
			document = newDocumentBuilderFactory()
					.newDocumentBuilder().parse(
							new URL(resources.getString(R.string.route_patterns)).openStream());
		} catch (ParserConfigurationException exceptionParserConfiguration) {
			throw new Error("Could not parse data");
		} catch (MalformedURLException exceptionMalformedURL) {
			throw new Error("Malformed URL");
		} catch (IOException exceptionIO) {
			Log.d("IOException", exceptionIO.getMessage());
			return;
		}
		 catch (SAXException exceptionSAX) {
				throw new Error("SAX Exception");
		}
		broadcastProgress(DOWNLOAD_WORTH);
		Log.d("Progress", "Updating route data");
		DatabaseUpdater.runRouteStatements(document, database);
	}
	
	/**
	 * Starts the Routes Activity
	 */
	private void startRoutesActivity() {
		// NEW_TASK is required to start an activity from a service context; CLEAR_TASK drops the
		// existing back stack.
		Intent i = new Intent(UpdateDatabaseService.this,
				RoutesActivity.class);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		UpdateDatabaseService.this.startActivity(i);
	}

	/**
	 * Moves the updated records from the temporary database to the regular
	 * database. The following tables receive this treatment: calendars, routes,
	 * shape_points, stops, stop_groups, stop_group_stops, stop_times, and
	 * trips. Broadcasts one progress value for each of the eight tables.
	 */
	protected void transferUpdates() {
		Log.d("Progress", "Transferring updates");
		String sql = null;
		SQLiteDatabase metro = new MetroDatabaseHelper().getWritableDatabase();
		// SQLite refuses ATTACH inside a transaction, so it comes before beginTransaction, and
		// DETACH comes after endTransaction.
		sql = "ATTACH DATABASE '"
				+ this.getApplicationContext().getDatabasePath(
						TempDatabaseHelper.DATABASE_NAME) + "' AS temporary";
		metro.execSQL(sql);
		// All eight table replacements commit together.
		metro.beginTransaction();
		String[] updatedTables = new String[] { "calendars", "routes",
				"shape_points", "stops", "stop_groups", "stop_group_stops",
				"stop_times", "trips" };
		for (String table : updatedTables) {
			// Deleting first replaces each table's contents outright instead of merging rows.
			sql = "DELETE FROM main." + table;
			metro.execSQL(sql);
			// SELECT * needs the temporary tables to have the same columns in the same order as
			// the main ones.
			sql = "INSERT INTO main." + table + " SELECT * FROM temporary."
					+ table;
			metro.execSQL(sql);
			broadcastProgress(TRANSFER_WORTH);
		}
		metro.setTransactionSuccessful();
		metro.endTransaction();
		sql = "DETACH DATABASE 'temporary'";
		metro.execSQL(sql);
		metro.close();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// The static flag turns intents arriving during an update into no-ops; it is cleared when
		// the update ends, successful or not.
		if (!updating) {
			// keep a reference to this service for the progress broadcasts
			current = this;
			updating = true;
			// the update is written to the temporary database first
			database = new TempDatabaseHelper(this.getApplicationContext())
					.getWritableDatabase();
			resources = this.getApplicationContext().getResources();
			try {
				CachingBuilder.flushCaches(new MetroDatabaseHelper().getReadableDatabase());
				// The temporary database gets its schema before the downloads fill it.
				DatabaseUpdater.initialiseDatabase(database, resources);
				// All three downloads insert within one transaction on the temporary database.
				database.beginTransaction();
				updateTransitData();
				updatePlatformGroupData();
				updateRouteData();
				database.setTransactionSuccessful();
				database.endTransaction();
				// Closed before transferUpdates attaches this same file to the main connection.
				database.close();
				transferUpdates();
				startRoutesActivity();
			} catch (IOException e) {
				// Only IOExceptions are broadcast as failure; parse problems thrown as Error
				// propagate. The downloads' transaction is rolled back and the temporary database
				// closed before its file is deleted.
				database.endTransaction();
				database.close();
				broadcastFailure();
			} finally {
				updating = false;
				// Reset so the next update's progress starts from 0.
				amount = 0f;
				// The temporary file is removed on success and on failure alike.
				TempDatabaseHelper.deleteTemporaryDatabase();
			}

		}
	}
}
