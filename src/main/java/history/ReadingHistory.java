/*
 * Opens readings.db at schema version 1 through SQLiteOpenHelper, which calls onCreate to build
 * the readings table the first time the database is opened. addReading then inserts one row per
 * call, stamped with the current time.
 */
package history;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saved readings: the time each was saved, its kWh per hour and its note, in the app's database.
 */
public class ReadingHistory extends SQLiteOpenHelper {

    public ReadingHistory(Context context) {
        super(context, "readings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE readings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " saved_at INTEGER NOT NULL, kwh_per_hour REAL NOT NULL, note TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void addReading(double kwhPerHour, String note) {
        final ContentValues values = new ContentValues();
        // Wall-clock milliseconds since the epoch, stored in the INTEGER column.
        values.put("saved_at", System.currentTimeMillis());
        values.put("kwh_per_hour", kwhPerHour);
        values.put("note", note);
        getWritableDatabase().insert("readings", null, values);
    }
}
