/*
 * Builds SQL statements as strings and runs them on a private SQLite database that the constructor
 * opens. Table creation, insert, select, update and delete take parallel arrays of columns and
 * values or types, plus a raw WHERE fragment. Values are quote-escaped, but the WHERE fragment is
 * inserted as given. A length mismatch or a missing WHERE condition shows a Toast instead of
 * throwing. The query methods depend on the two-argument constructor, which is the only one that
 * sets the table name and opens the database.
 */
package com.dalvolor.smb.smb.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class SqlDataBase {
    private  Context mContext;
    private  String tableName, dataBaseName;
    private SQLiteDatabase sqLiteDatabase;
    public static final String TAG = SqlDataBase.class.getName();

    public SqlDataBase(Context context) {
        mContext = context;
    }
    /**
     * The one name serves as both the database file name and the table name.
     */
    public SqlDataBase(Context context, String DataBasename) {
        mContext = context;
        tableName = DataBasename;
        // MODE_PRIVATE opens the file in the app's own database directory and creates it if it is
        // missing.
        sqLiteDatabase = context.openOrCreateDatabase(DataBasename, Context.MODE_PRIVATE, null);
    }

    // Doubles single quotes so a value cannot end its SQL string literal early.
    private static String escapeValue(String value) {
        // For example, it's becomes it''s. String.valueOf turns a null value into the four-letter
        // text null, which is then stored.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * For fields {"ID","NAME"} and types {"INTEGER","TEXT"}, this builds "CREATE TABLE IF NOT
     * EXISTS T(ID INTEGER,NAME TEXT);". Because of IF NOT EXISTS, an existing table keeps its
     * schema, so later columns must come through addColumn.
     */
    public void setOnCreatedTable(String[] selectField, String[] type) {
        if (selectField.length == type.length) {
            String strFormatField = "";
            for (int i = 0; i < selectField.length; i++) {
                // Only the final pair is written without a trailing comma.
                if (i != (selectField.length - 1)) {
                    strFormatField += String.format("%s %s,", selectField[i], type[i]);
                } else {
                    strFormatField += String.format("%s %s", selectField[i], type[i]);
                }
            }
            String strQuery = String.format("%s %s(%s);", "CREATE TABLE IF NOT EXISTS", tableName, strFormatField);
            Log.e(TAG, "Query of sql: " + strQuery);
            sqLiteDatabase.execSQL(strQuery);
        } else {
            Toast.makeText(mContext, String.format("Table %s: setOnCreatedTable, error of input (selectField.length != type.length)", tableName), Toast.LENGTH_LONG).show();
        }
    }

    public void insertTable(String[] mangField, String[] mangValue) {
        if (mangField.length == mangValue.length) {
            String formatValue = "";
            String formatField = "";
            for (int i = 0; i < mangField.length; i++) {
                if (i != mangField.length - 1) {
                    formatField += String.format(" %s, ", mangField[i]);
                    formatValue += String.format(" '%s' , ", escapeValue(mangValue[i]));
                } else {
                    formatField += String.format(" %s ", mangField[i]);
                    formatValue += String.format(" '%s' ", escapeValue(mangValue[i]));
                }
            }
            // For two fields, this gives "INSERT INTO T( A,  B ) VALUES (  'x' ,   'y'  );". Every
            // value is written as a quoted literal.
            String strQuery = String.format("INSERT INTO %s(%s) VALUES ( %s );", tableName, formatField, formatValue);
            sqLiteDatabase.execSQL(strQuery);
            Log.d(TAG, "Insert database success");
        } else {
            Toast.makeText(mContext, String.format("Table %s: insertTable, error of input (selectField.length != mangValue.length)", tableName), Toast.LENGTH_LONG).show();
        }
    }

    public Cursor getTable(String[] selectField, String strWhere) {
        Cursor cursor;
        // A null field list means every column, written as "*".
        if (selectField == null) {
            cursor = setGetTable(new String[]{"*"}, strWhere);
        } else {
            cursor = setGetTable(selectField, strWhere);
        }

        return cursor;
    }
    public Cursor getTable(String strWhere) {
        return getTable(null,strWhere);
    }

    private Cursor setGetTable(String[] selectField, String strWhere) {
        String strQuery;
        // With no condition, only the last entry of selectField is selected. getTable(null, "")
        // therefore becomes "SELECT * FROM" the table, while an explicit field list returns just
        // its last column.
        if ((strWhere == null) || (strWhere == "")) {
            strQuery = String.format(" SELECT %s FROM %s", selectField[selectField.length - 1], tableName);
            Log.e(TAG, "setGetTable" + strQuery);
            return sqLiteDatabase.rawQuery(strQuery, null);
        } else {
            String strFormatField = "";
            for (int i = 0; i < selectField.length; i++) {
                if (i != (selectField.length - 1)) {
                    strFormatField += String.format("%s,", selectField[i]);
                    Log.e(TAG, "selectField1" + strFormatField);
                } else {
                    strFormatField += String.format("%s ", selectField[i]);
                }
            }
            // strWhere is placed verbatim, so any quoting of values inside it is the caller's job,
            // as SmbDB does.
            strQuery = String.format(" SELECT %s FROM %s WHERE %s ", strFormatField, tableName, strWhere);
            Log.e(TAG, "setGetTable" + strQuery);
            return sqLiteDatabase.rawQuery(strQuery, null);
        }
    }
    public boolean deleteTable(String strWhere) {
        boolean isDelete = false;
        String strQuery;
        // An empty condition shows a Toast and returns false, so this method never removes every
        // row at once.
        if ((strWhere == null) || (strWhere == "")) {
            Toast.makeText(mContext, "Do not input condition", Toast.LENGTH_LONG).show();
            return isDelete;
        } else {
            strQuery = String.format(" DELETE FROM %s WHERE %s ", tableName, strWhere);
            sqLiteDatabase.execSQL(strQuery);
            isDelete = true;
        }
        return isDelete;
    }

    public void updateTable(String[] selectField, String[] mangValue, String strWhere) {
        String strQuery;
        Log.e(TAG, "updateTable");
        if (selectField.length == mangValue.length) {
            String setValue = "";
            for (int i = 0; i < selectField.length; i++) {
                if (i != selectField.length - 1) {
                    // This builds pairs such as " A='x' ,  B= 'y' " in the order of selectField.
                    setValue += String.format(" %s='%s' , ", selectField[i], escapeValue(mangValue[i]));
                } else {
                    setValue += String.format(" %s= '%s' ", selectField[i], escapeValue(mangValue[i]));
                }
            }
            // As in deleteTable, an empty condition stops the update, so all rows are never
            // rewritten at once.
            if ((strWhere == null) || (strWhere == "")) {
                Toast.makeText(mContext, "Do not input condition", Toast.LENGTH_LONG).show();
            } else {
                strQuery = String.format("UPDATE  %s SET  %s WHERE  %s", tableName, setValue, strWhere);
                Log.e(TAG, "Test update: " + tableName);
                sqLiteDatabase.execSQL(strQuery);
            }
        } else {
            Toast.makeText(mContext, String.format("Table %s: updateTable, error of input (selectField.length != mangValue.length)", tableName), Toast.LENGTH_LONG).show();
        }
    }

    public void addColumn(String column, String columnType) {

        // SmbDB.addColumn checks the existing column names before calling this.
        String strQuery = String.format("ALTER TABLE %s add %s %s ", tableName, column, columnType);
        sqLiteDatabase.execSQL(strQuery);
    }

    public void deleteDataBaseFile() {


        // Uses tableName as the file name, because the two-argument constructor opened the
        // database under that same name. The file is deleted only if it exists.
        String dbPathName = mContext.getDatabasePath(tableName).getPath();
        File file = new File(dbPathName);
        if (file.exists()) {
            file.delete();
        }
    }

}
