/*
 * Stores equalizer presets in one SQLite table through a single process-wide helper built on the
 * application context. addPreset writes a name and seven band values, and getPresets returns them
 * in the order they were added. BAND_COLUMNS is the one column list that the table definition, the
 * insert and the code reading the cursor all index by position.
 */
package us.syvitro.marine.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** SQLite store of the equalizer presets: a name and seven band values from 0 to 31 (16 flat). */
public class EqualizerDatabase extends SQLiteOpenHelper {
    public static final String[] BAND_COLUMNS = {"band0", "band1", "band2", "band3", "band4", "band5", "band6"};
    private static EqualizerDatabase instance;

    private EqualizerDatabase(Context context) {
        super(context.getApplicationContext(), "equalizer.db", null, 1);
    }

    public static synchronized EqualizerDatabase open(Context context) {
        if (instance == null) {
            instance = new EqualizerDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The join puts the type between band columns and the suffix types the last one, giving
        // "band0 INTEGER NOT NULL, ..., band6 INTEGER NOT NULL".
        db.execSQL("CREATE TABLE presets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + String.join(" INTEGER NOT NULL, ", BAND_COLUMNS) + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Columns name and band0 to band6, in the order added. */
    public Cursor getPresets() {
        // A null projection returns every column, and ordering by the autoincrement key gives
        // insertion order.
        return getReadableDatabase().query("presets", null, null, null, null, null, "_id");
    }

    /** bands: the seven values, lowest frequency first. */
    public void addPreset(String name, int... bands) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        for (int i = 0; i < BAND_COLUMNS.length; i++) {
            // bands needs at least seven values, or this throws ArrayIndexOutOfBoundsException;
            // any extra values are ignored.
            values.put(BAND_COLUMNS[i], bands[i]);
        }
        // Throws SQLException if the row can't be inserted, for example when a null name breaks
        // NOT NULL.
        getWritableDatabase().insertOrThrow("presets", null, values);
    }
}
