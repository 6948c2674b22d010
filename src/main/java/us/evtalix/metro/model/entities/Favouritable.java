package us.evtalix.metro.model.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

/**
 * Favouritable entities are displayed in lists with standard formats
 *   and can be marked as favourite.
 */
public interface Favouritable {
    String getLongName(SQLiteDatabase database);

    String getShortIdentifier(SQLiteDatabase database);

    String getFurtherInformation(Context context);

    /**
     * May return null, as Stop does, so callers must cope with an entity that has no icon.
     */
    Drawable getIcon(int size, Context context, SQLiteDatabase database);

    int getTextColour(Context context, SQLiteDatabase database);
}
