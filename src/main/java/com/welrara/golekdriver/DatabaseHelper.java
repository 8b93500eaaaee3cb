/*
 * Keeps a local SQLite file named data.db, version 2, seeded from the app's assets, and reads and
 * writes a single settings row with id 1 in table tb_a. Callers run checkAndCopyDatabase, then
 * openDatabase, then a read or write, then close. The read and write methods go through the
 * helper's own getWritableDatabase, not the read-only handle kept by openDatabase. close releases
 * both. Every read or write swallows its exceptions, so a failure shows only as default values or
 * an unchanged row.
 */
package com.welrara.golekdriver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used to find the database path and to open the bundled asset.
	 */
	private final Context context;
	/**
	 * Read-only handle set by openDatabase. It stays null if that open fails.
	 */
	private SQLiteDatabase database;

	public DatabaseHelper(Context context) {
		super(context, "data.db", null, 2);
		this.context = context;
	}

	/**
	 * A missing file triggers a copy. An existing file is never replaced, even if the asset
	 * changes.
	 */
	public final void checkAndCopyDatabase() {
		boolean dbExist = context.getDatabasePath("data.db").exists();
		if (!dbExist) {
			// Creating an empty database first makes sure the databases folder exists before the
			// asset is copied over it. onCreate does nothing, so no tables are made here.
			this.getReadableDatabase();
			try {
				// The helper's handle is closed before its file is overwritten.
				this.close();
				this.copyDatabaseFromAssets();
			} catch (IOException e) {
				// A partial copy is removed, so the next start copies the asset again.
				context.getDatabasePath("data.db").delete();
			}
		}
	}

	private void copyDatabaseFromAssets() throws IOException {
		String outFileName = String.valueOf(context.getDatabasePath("data.db"));
		try (InputStream assetsDB = context.getAssets().open("data.db");
				OutputStream dbOut = new FileOutputStream(outFileName)) {
			byte[] buffer = new byte[1024];
			int length;
			// The asset is copied in 1024-byte chunks. read returns -1 at the end, which stops the
			// loop.
			while ((length = assetsDB.read(buffer)) > 0) {
				dbOut.write(buffer, 0, length);
			}
			dbOut.flush();
		} catch (SQLiteException sql) {
		}
	}

	public final void openDatabase() {
		try {
			String pathToDB = String.valueOf(context.getDatabasePath("data.db"));
			this.database = SQLiteDatabase.openDatabase(pathToDB, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException sqle) {
		}
	}

	@Override
	public final synchronized void close() {
		// The read-only handle from openDatabase is closed before the helper's own handle.
		if (database != null)
			database.close();
		super.close();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Columns 7, 8 and 9 of row 1, by position. "0" stays in each slot when the row is missing or
	 * the query fails.
	 */
	final String[] readSettings() {
		String[] values = { "0", "0", "0" };
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM tb_a WHERE id='1'",
					null);
			if (cursor.moveToFirst()) {
				values[0] = cursor.getString(7);
				values[1] = cursor.getString(8);
				values[2] = cursor.getString(9);
			}
			cursor.close();
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * Columns 1 to 6 of row 1, by position. Each slot is an empty string when the row is missing
	 * or the query fails.
	 */
	public final String[] readPrimaryRow() {
		String[] values = { "", "", "", "", "", "" };
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM tb_a WHERE id='1'",
					null);
			if (cursor.moveToFirst()) {
				values[0] = cursor.getString(1);
				values[1] = cursor.getString(2);
				values[2] = cursor.getString(3);
				values[3] = cursor.getString(4);
				values[4] = cursor.getString(5);
				values[5] = cursor.getString(6);
			}
			cursor.close();
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * Only column f of row 1 changes. If no row has id 1, the update touches nothing and nothing
	 * is reported.
	 */
	final void updateStatus(String status) {
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("f", status);
			db.update("tb_a", values, "id='1'", null);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores a signed-in driver in columns a to f of the primary row.
	 */
	final void saveSession(String driverId, String driverType, String token, String name, String qrCode, String status) {
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("a", driverId);
			values.put("b", driverType);
			values.put("c", token);
			values.put("d", name);
			values.put("e", qrCode);
			values.put("f", status);
			db.update("tb_a", values, "id=?", new String[] { "1" });
		} catch (Exception e) {
		}
	}

	/**
	 * Columns g, h and i are written together, apart from the session columns.
	 */
	final void updateColumnsGHI(String orderId, String orderType, String orderFlag) {
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("g", orderId);
			values.put("h", orderType);
			values.put("i", orderFlag);
			db.update("tb_a", values, "id='1'", null);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets all nine data columns back to "0", the same value readSettings uses as its default.
	 */
	final void resetValues() {
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("a", "0");
			values.put("b", "0");
			values.put("c", "0");
			values.put("d", "0");
			values.put("e", "0");
			values.put("f", "0");

			values.put("g", "0");
			values.put("h", "0");
			values.put("i", "0");
			db.update("tb_a", values, "id='1'", null);
		} catch (Exception e) {
		}
	}
}
