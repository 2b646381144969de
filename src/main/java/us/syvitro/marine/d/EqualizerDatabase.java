package us.syvitro.marine.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the equalizer presets: a name and seven band values from 0 to 31 (16 is flat).
 */
public class EqualizerDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "presets";
    public static final String COLUMN_NAME = "name";
    /** Column names of the seven bands, lowest frequency first. */
    public static final String[] BAND_COLUMNS = {"band0", "band1", "band2", "band3", "band4", "band5", "band6"};

    private static EqualizerDatabase instance;

    private EqualizerDatabase(Context context) {
        super(context.getApplicationContext(), "equalizer.db", null, 1);
    }

    /** The one helper of this process; the database file opens on first use. */
    public static synchronized EqualizerDatabase open(Context context) {
        if (instance == null) {
            instance = new EqualizerDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_NAME + " TEXT NOT NULL");
        for (String band : BAND_COLUMNS) {
            sql.append(", ").append(band).append(" INTEGER NOT NULL");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All presets in the order they were added: _id, name and the seven band columns. */
    public Cursor getPresets() {
        String[] columns = new String[BAND_COLUMNS.length + 2];
        columns[0] = "_id";
        columns[1] = COLUMN_NAME;
        System.arraycopy(BAND_COLUMNS, 0, columns, 2, BAND_COLUMNS.length);
        return getReadableDatabase().query(TABLE, columns, null, null, null, null, "_id");
    }

    /** Adds a preset; bands holds the seven values, lowest frequency first. */
    public long addPreset(String name, int... bands) {
        if (bands.length != BAND_COLUMNS.length) {
            throw new IllegalArgumentException("A preset has " + BAND_COLUMNS.length + " bands");
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        for (int i = 0; i < bands.length; i++) {
            values.put(BAND_COLUMNS[i], bands[i]);
        }
        return getWritableDatabase().insertOrThrow(TABLE, null, values);
    }
}
