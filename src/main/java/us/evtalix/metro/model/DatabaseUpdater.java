/*
 * Loads transit data into SQLite and then derives extra columns from it. initialiseDatabase runs a
 * bundled SQL script. runTransitDataStatements copies known CSV files from a GTFS zip into tables,
 * renaming or dropping columns, then computes bounding boxes for trips and routes. The two XML
 * methods link named stop groups to stops by code and set each trip's perceived direction by
 * shape. Each step reports progress through UpdateDatabaseService.broadcastProgress in shares of
 * PROCESS_WORTH.
 */
package us.evtalix.metro.model;

import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.jcsv.CSVStrategy;
import com.googlecode.jcsv.reader.CSVReader;
import com.googlecode.jcsv.reader.internal.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import us.evtalix.metro.R;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.StopBuilder;

public class DatabaseUpdater {

	/**
	 * Zip entry names mapped to target tables; entries not listed here are skipped, and the six
	 * entries set the per-table progress share.
	 */
	private static final Map<String, String> TABLE_NAMES;
	/**
	 * For each table, CSV header names mapped to column names; a null target drops that column
	 * from the insert, and headers not listed keep their own name.
	 */
	private static final Map<String, Map<String, String>> CSV_TO_DB;

	static {
		TABLE_NAMES = new HashMap<String, String>();
		TABLE_NAMES.put("calendar.txt", "calendars");
		TABLE_NAMES.put("routes.txt", "routes");
		TABLE_NAMES.put("shapes.txt", "shape_points");
		TABLE_NAMES.put("stop_times.txt", "stop_times");
		TABLE_NAMES.put("stops.txt", "stops");
		TABLE_NAMES.put("trips.txt", "trips");

		CSV_TO_DB = new HashMap<String, Map<String, String>>();

		Map<String, String> routes = new HashMap<String, String>();
		routes.put("agency_id", null);
		routes.put("route_short_name", "short_name");
		routes.put("route_long_name", "long_name");
		routes.put("route_type", "type");
		routes.put("route_url", "url");
		CSV_TO_DB.put("routes", routes);

		Map<String, String> shapePoints = new HashMap<String, String>();
		shapePoints.put("shape_pt_lon", "longitude");
		shapePoints.put("shape_pt_lat", "latitude");
		shapePoints.put("shape_pt_sequence", "sequence");
		CSV_TO_DB.put("shape_points", shapePoints);

		Map<String, String> stops = new HashMap<String, String>();
		stops.put("stop_code", "code");
		stops.put("stop_name", "name");
		stops.put("stop_lat", "latitude");
		stops.put("stop_lon", "longitude");
		stops.put("stop_url", "url");
		CSV_TO_DB.put("stops", stops);

		Map<String, String> trips = new HashMap<String, String>();
		trips.put("trip_headsign", "headsign");
		trips.put("direction_id", "direction");
		trips.put("block_id", null);
		trips.put("trip_no", null);
		CSV_TO_DB.put("trips", trips);
	}

	public static void initialiseDatabase(SQLiteDatabase db, Resources resources) {
		Log.d("Progress", "Initialising database");

		StringBuilder sql = new StringBuilder();

		InputStream inputStream = resources
				.openRawResource(R.raw.initialisation);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				inputStream));

		String line;
		try {
			// Lines are joined with no separator and the result is cut at every semicolon, so the
			// script must not hold -- comments or semicolons inside literals.
			while ((line = in.readLine()) != null)
				sql.append(line);
			in.close();
		} catch (IOException e) {
			// On a read error, whatever was read so far is still run below.
			Log.d("Database",
					"Error initialising database, " + e.getMessage());
		}

		db.beginTransaction();

		// String.split drops trailing empty pieces, so a final semicolon yields no empty
		// statement.
		for (String statement : sql.toString().split(";"))
			db.execSQL(statement);

		// The whole script commits as one transaction only once every statement has run.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static void runPlatformGroupStatements(Document document,
			SQLiteDatabase db) {
		NodeList platformGroups = document.getElementsByTagName("PlatformGroup");

		String groupQuery = "INSERT INTO stop_groups(name) VALUES(?)";
		String stopQuery = "INSERT INTO stop_group_stops(stop_group_id, stop_id) VALUES(?, ?)";

		// Half of a group's share is sent after the group insert and the other half is spread over
		// its child nodes. With 4 groups, each reports PROCESS_WORTH/8 twice, and all groups
		// together sum to PROCESS_WORTH.
		float progressForPlatformGroups = UpdateDatabaseService.PROCESS_WORTH / platformGroups.getLength() / 2;

		SQLiteStatement groupInsertStatement = db.compileStatement(groupQuery);
		SQLiteStatement stopInsertStatement = db.compileStatement(stopQuery);

		for (int i = 0; i < platformGroups.getLength(); i++) {
			Node platformGroup = platformGroups.item(i);
			NamedNodeMap attributes = platformGroup.getAttributes();

			String name = attributes.getNamedItem("Name").getTextContent();

			// Insert the name of the platform group into the database
			groupInsertStatement.clearBindings();
			groupInsertStatement.bindString(1, name);
			// The new row id of the group ties its stops to it below.
			long id = groupInsertStatement.executeInsert();

			UpdateDatabaseService.broadcastProgress(progressForPlatformGroups);

			// Insert all the stops in this group
			NodeList platforms = platformGroup.getChildNodes();
			// Child nodes include text and non-Platform nodes; progress is sent for each of them
			// too, so the group's share is always fully reported.
			float progressForPlatforms = progressForPlatformGroups
					/ platforms.getLength();

			for (int j = 0; j < platforms.getLength(); j++) {
				Node platform = platforms.item(j);

				if (platform.getNodeType() == Node.ELEMENT_NODE
						&& platform.getNodeName().equals("Platform")) {
					NamedNodeMap platformAttributes = platform.getAttributes();

					Node platformNoAttribute = platformAttributes
							.getNamedItem("PlatformNo");
					if (platformNoAttribute != null) {
						String platformNo = platformNoAttribute.getTextContent();

						// The PlatformNo is matched against the stop code; platforms with no
						// attribute or no matching stop are skipped.
						Stop stop = StopBuilder.getInstance(db).makeOne(
								"code = ?", new String[] { platformNo });

						if (stop != null) {
							stopInsertStatement.clearBindings();
							stopInsertStatement.bindLong(1, id);
							stopInsertStatement.bindLong(2, stop.getId().intValue());
							// A constraint failure on one link is ignored and the loop goes on.
							try {
								stopInsertStatement.execute();
							} catch (SQLiteConstraintException e) { }
						}
					}
				}

				UpdateDatabaseService.broadcastProgress(progressForPlatforms);
			}
		}
	}

	public static void runRouteStatements(Document document, SQLiteDatabase db) {
		NodeList patterns = document.getElementsByTagName("Pattern");
		String query = "UPDATE trips SET perceived_direction = ? WHERE shape_id = ?";
		// Each of n patterns reports PROCESS_WORTH/(2n), so this method reports half of
		// PROCESS_WORTH in all.
		float progressInterval = UpdateDatabaseService.PROCESS_WORTH / patterns.getLength() / 2;

		SQLiteStatement statement = db.compileStatement(query);

		// Loop through each pattern and update the perceived direction
		for (int i = 0; i < patterns.getLength(); i++) {
			Node pattern = patterns.item(i);
			NamedNodeMap attributes = pattern.getAttributes();

			// RouteTag is matched against trips as their shape_id, and every trip with that shape
			// gets the pattern's Direction.
			String shapeId = attributes.getNamedItem("RouteTag")
					.getTextContent();
			String perceivedDirId = attributes.getNamedItem("Direction")
					.getTextContent();

			statement.clearBindings();
			statement.bindString(1, perceivedDirId);
			statement.bindString(2, shapeId);
			statement.execute();

			UpdateDatabaseService.broadcastProgress(progressInterval);
		}
	}

	public static void runTransitDataStatements(
			ZipInputStream transitDataStream, SQLiteDatabase db)
			throws IOException {
		// Each of the six known files reports a sixth of PROCESS_WORTH once its rows are inserted.
		float progressInterval = UpdateDatabaseService.PROCESS_WORTH / TABLE_NAMES.size();

		ZipEntry entry;
		while ((entry = transitDataStream.getNextEntry()) != null) {
			String table = TABLE_NAMES.get(entry.getName());

			// Ignore unknown zip entries
			if (table == null)
				continue;

			// The zip stream yields only the current entry's bytes until getNextEntry is called.
			// This reader is left open because closing it would close the zip stream too.
			Reader reader = new InputStreamReader(transitDataStream);
			CSVReader<ArrayList<String>> csvReader = new CSVReaderBuilder<ArrayList<String>>(
					reader).strategy(CSVStrategy.UK_DEFAULT).entryParser(
					new ArrayListEntryParser()).build();

			ArrayList<Integer> fieldIndexes = new ArrayList<Integer>();
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			// Get the fields in this table
			ArrayList<String> entryValues = csvReader.readNext();

			// Loop through the entries, converting the names to the database
			// entry
			// and the order of the bindings ('?' in the query) to the position
			// in
			// the CSV file. This is used to reorder the binding positions to
			// match those in the CSV file. i.e. entry 1 ('?' #1) will always be
			// entry n in the CSV file
			for (int i = 0; i < entryValues.size(); i++) {
				String name = entryValues.get(i);
				// Non-ASCII characters, such as a byte-order mark before the first header, are
				// removed so names match the map keys.
				name = name.replaceAll("[^\\x00-\\x7F]", ""); // Replace
																// non-ascii
																// characters

				// If the name has a map conversion then convert it
				if (CSV_TO_DB.containsKey(table)
						&& CSV_TO_DB.get(table).containsKey(name))
					name = CSV_TO_DB.get(table).get(name);

				Integer bindId = null;

				// Add a '?' to the bindings for this value if the field name is
				// not null
				if (name != null) {
					fields.add(quoteIdentifier(name));
					values.add("?");
					// Bind positions count only kept columns. For routes with header route_id,
					// agency_id, route_short_name, the indexes are [1, null, 2] and the query is
					// INSERT INTO routes("route_id", "short_name") VALUES(?, ?).
					bindId = values.size();
				}

				fieldIndexes.add(bindId);
			}

			// Construct the insert query
			String query = "INSERT INTO " + table + "("
					+ TextUtils.join(", ", fields) + ") " + "VALUES("
					+ TextUtils.join(", ", values) + ")";
			SQLiteStatement statement = db.compileStatement(query);

			// Insert the values of each row
			while ((entryValues = csvReader.readNext()) != null) {
				statement.clearBindings();

				// Bind all values to their correct order in the Statement
				for (int i = 0; i < fieldIndexes.size(); i++) {

					Integer bindIndex = fieldIndexes.get(i);
					// Each row needs at least as many fields as the header, or get throws
					// IndexOutOfBoundsException; values for dropped columns are read but not
					// bound.
					String value = entryValues.get(i);

					if (bindIndex != null)
						statement.bindString(bindIndex, value);
				}

				statement.execute();
			}

			UpdateDatabaseService.broadcastProgress(progressInterval);
		}

		// Runs once all known files are loaded, since the bounding boxes read stops, stop_times
		// and trips.
		runRouteAndTripStatements(db);
		
		// Together with the share sent inside runRouteAndTripStatements, a zip with all six files
		// reports three times PROCESS_WORTH.
		UpdateDatabaseService.broadcastProgress(UpdateDatabaseService.PROCESS_WORTH);
	}

	/**
	 * Trims a name and wraps it in double quotes, doubling any quote inside, so a"b becomes
	 * "a""b"; trimming happens after the map lookup.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}

	/**
	 * Trip boxes are set first, from the latitudes and longitudes of the stops each trip visits
	 * through stop_times; route boxes are then set from their trips' boxes, so the order of the
	 * two updates matters. A trip with no stop times gets NULL bounds, which MIN and MAX skip when
	 * building its route's box.
	 */
	public static void runRouteAndTripStatements(SQLiteDatabase db)
	{
		String query = "UPDATE trips SET min_latitude = (SELECT MIN(stops.latitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id), max_latitude = (SELECT MAX(stops.latitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id), min_longitude = (SELECT MIN(stops.longitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id), max_longitude = (SELECT MAX(stops.longitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id)";
		db.compileStatement(query).execute();

		query = "UPDATE routes SET min_latitude = (SELECT MIN(trips.min_latitude) FROM trips WHERE trips.route_id = routes.route_id), max_latitude = (SELECT MAX(trips.max_latitude) FROM trips WHERE trips.route_id = routes.route_id), min_longitude = (SELECT MIN(trips.min_longitude) FROM trips WHERE trips.route_id = routes.route_id), max_longitude = (SELECT MAX(trips.max_longitude) FROM trips WHERE trips.route_id = routes.route_id)";
		db.compileStatement(query).execute();

		UpdateDatabaseService.broadcastProgress(UpdateDatabaseService.PROCESS_WORTH);
	}

}
