package us.evtalix.metro.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates an empty database to hold the data for the update. Data from this
 * temporary database is copied into the 'normal' database when the update is
 * complete.
 * 
 */
public class TempDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The internal name of the database
	 */
	protected static final String DATABASE_NAME = "Temp";
	/**
	 * The schema version of the database
	 */
	protected static final int DATABASE_VERSION = 16;
	/**
	 * The context of this database
	 */
	private static Context context = null;

	/**
	 * Constructs a helper object for generating the database based on the
	 * {@link #DATABASE_NAME database name} and the {@link #DATABASE_VERSION
	 * current} version number.
	 * 
	 * @param contextArg
	 *            the context containing this database
	 */
	public TempDatabaseHelper(Context contextArg) {
		super(contextArg, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept statically for deleteTemporaryDatabase, so a helper must be constructed before that
		// call; the most recently constructed context is the one used.
		context = contextArg;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Removes the temporary database
	 */
	public static void deleteTemporaryDatabase() {
		// Removes the same "Temp" file that transferUpdates attaches; called after every update
		// attempt, successful or not.
		context.deleteDatabase(DATABASE_NAME);
	}
}
