/*
 * SQLite helper that keeps printer name and IP pairs in one table whose name matches the database
 * name. Each method opens the writable database itself, so callers need no setup beyond
 * constructing the helper with a Context.
 */
package dalvolor.printingframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SavePrinterManualToDB extends SQLiteOpenHelper {
	public static final String DB_PRINTER_NAME = "PrinterInfo";
	private static final int DB_VERSION = 1;
	public static final String KEY_ID = "printerid";
	public static final String COLUMN_NAME_PRINTER = "printername";
	public static final String COLUMN_IP_PRINTER = "printerip";

	public SavePrinterManualToDB(Context context) {
		super(context, DB_PRINTER_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY aliases the rowid, so insertPrinter leaves the id out and SQLite
		// assigns it.
		String DB_CREATE = "CREATE TABLE " + DB_PRINTER_NAME + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + COLUMN_NAME_PRINTER
				+ " TEXT," + COLUMN_IP_PRINTER + " TEXT" + ")";

		db.execSQL(DB_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change drops every stored printer and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + DB_PRINTER_NAME);
		onCreate(db);

	}

	/**
	 * Returns true after calling insert; the new row id from insert is not passed on.
	 */
	public boolean insertPrinter(KMMPPrintInfo printInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_NAME_PRINTER, printInfo.getPrinterName());
		contentValues.put(COLUMN_IP_PRINTER, printInfo.getPrinterIp());
		db.insert(DB_PRINTER_NAME, null, contentValues);
		return true;
	}

	public int updatePrinterDetails(int id, KMMPPrintInfo printInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_PRINTER, printInfo.getPrinterName());
		values.put(COLUMN_IP_PRINTER, printInfo.getPrinterIp());
		// Returns the number of rows changed, which is 0 when no row has that id.
		return db.update(DB_PRINTER_NAME, values, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public void deletePrinter(int printerInfoID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DB_PRINTER_NAME, KEY_ID + " = ?",
				new String[] { String.valueOf(printerInfoID) });
		// Closes the handle; the next call reopens it through getWritableDatabase.
		db.close();
	}

	/**
	 * Returns all rows sorted by printer name; the caller owns the Cursor and must close it.
	 */
	public Cursor loadInfoPrinter() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] COLUMNS = { KEY_ID, COLUMN_NAME_PRINTER, COLUMN_IP_PRINTER };
		String orderBy = COLUMN_NAME_PRINTER;
		return db.query(DB_PRINTER_NAME, COLUMNS, null, null, null, null,
				orderBy);

	}

}
