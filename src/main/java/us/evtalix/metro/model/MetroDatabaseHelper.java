package us.evtalix.metro.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates the working database, performing both schema management and initial population of data.
 * 
 */
public class MetroDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The internal name of the database
	 */
	protected static final String DATABASE_NAME = "Metro";
	/**
	 * The schema version of the database
	 */
	protected static final int DATABASE_VERSION = 16;
	/**
	 * The context of this database
	 */
	private static Context context = null;

	/**
	 * Constructs a helper object for generating the database based on just the
	 * {@link #DATABASE_NAME database name} and the {@link #DATABASE_VERSION current version}.
	 */
	public MetroDatabaseHelper() {
		// The context comes from the static field, so setContext must run before the first
		// instance is built, and every instance opens the same "Metro" database at version 16.
		super(MetroDatabaseHelper.getContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Copies the bundled database from the assets if no database exists yet.
	 */
	public static void copyDatabase() {
		InputStream myInput = null;
		OutputStream myOutput = null;
		File file = null;
		try {
			// This is the same path SQLiteOpenHelper opens for DATABASE_NAME, so a copied asset is
			// picked up as an existing database and onCreate is skipped.
			file = new File(new ContextWrapper(
					MetroDatabaseHelper.getContext()).getDatabasePath(DATABASE_NAME)
					.getAbsolutePath());
			// An existing database file is never overwritten; the asset is copied only when no
			// file is there yet.
			if (!file.exists()) {
				// The databases directory may not exist yet on a fresh install.
				file.getParentFile().mkdirs();
				myInput = MetroDatabaseHelper.getContext().getAssets()
						.open("Metro.db");
		        // Open the empty db as the output stream
		        myOutput = new FileOutputStream(file);
		        // Transfer bytes from the input file to the output file
		        byte[] buffer = new byte[1024];
		        int length;
		        while ((length = myInput.read(buffer)) > 0) {
		            myOutput.write(buffer, 0, length);
		        }
		        // Close the streams
		        myOutput.close();
		        myOutput.flush();
		        myInput.close();
			}
		} catch (IOException e1) {
			// Only when the asset itself could not be opened is a helper constructed here;
			// constructing one does not open the database.
			if(myInput==null){
				new MetroDatabaseHelper();
			} else {
				// A copy that failed partway is closed and removed, so the next start copies again
				// instead of opening a truncated database.
				try {
					myInput.close();
					if (myOutput != null) {
						myOutput.close();
					}
				} catch (IOException e2) {
					// the file is removed all the same
				}
				file.delete();
			}
		}
	}

	/**
	 * Retrieves the context of this database, as set by
	 * {@link #setContext(Context) setContext}.
	 * 
	 * @return the context of this database
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * Sets the context used to open this database.
	 * 
	 * @param context
	 *            the context of this database
	 */
	public static void setContext(Context context) {
		MetroDatabaseHelper.context = context;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when no database file exists, so a database copied from the assets does not
		// pass through here.
		DatabaseUpdater.initialiseDatabase(database, getContext().getResources()); // populates the database with the schema and initial data set
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade, whatever oldVersion is, reruns the full initialisation instead of stepping
		// through versions.
		onCreate(db);
	}
}
