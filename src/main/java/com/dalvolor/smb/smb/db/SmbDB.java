/*
 * Maps SMBAccount objects to and from rows of the SMBSHARE table through SqlDataBase. The
 * constructor opens the database and runs CREATE TABLE IF NOT EXISTS, so each new instance can be
 * used at once. Writes pass parallel arrays of column names and values. Reads turn each cursor row
 * into an account through getSMBShare. A listener set through setOnListener is told, after
 * getByString gets a non-null cursor, whether any rows were found.
 */
package com.dalvolor.smb.smb.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvolor.smb.smb.model.SMBAccount;

import java.util.ArrayList;

public class SmbDB implements InterfaceReadDB {

    public static final String SMBSHARE = "SMBSHARE";
    private SqlDataBase sqlDataBase;
    private final String TAG = SmbDB.class.getName();
    /**
     * Column names and SQL types are parallel arrays: mType[i] is the type of mSelectField[i].
     * setOnCreatedTable refuses to build the table if their lengths differ.
     */
    private final String[] mSelectField = new String[]{"ID", "PC_NAME", "HOST_IP",
            "ROOT_FOLDER", "DOMAIN_NAME", "USER_NAME", "PASSWORD", "USER_DOMAIN"};
    private final String[] mType = new String[]{"INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};

    public SmbDB(Context mContext) {
        sqlDataBase = new SqlDataBase(mContext, SMBSHARE);
        sqlDataBase.setOnCreatedTable(mSelectField, mType);
    }

    @Override
    public void insert(SMBAccount mShare) {
        // ID is left out, so SQLite assigns it through AUTOINCREMENT. Field order must match the
        // order of strValue one to one.
        String[] strField = new String[]{"PC_NAME", "HOST_IP",
                "ROOT_FOLDER", "DOMAIN_NAME", "USER_NAME", "PASSWORD", "USER_DOMAIN"
        };
        String[] strValue = new String[]{mShare.getDisplayName(), mShare.getServerAddress(), mShare.getRootFolderName(),
                mShare.getDomainName(), mShare.getUserName(), mShare.getPassword(), mShare.getUseDomain()
        };
        sqlDataBase.insertTable(strField, strValue);
    }

    @Override
    public void update(SMBAccount mShare, int _ID) {
        String[] strField = new String[]{"PC_NAME", "HOST_IP",
                "ROOT_FOLDER", "DOMAIN_NAME", "USER_NAME", "PASSWORD", "USER_DOMAIN"
        };
        String[] strValue = new String[]{mShare.getDisplayName(), mShare.getServerAddress(), mShare.getRootFolderName(),
                mShare.getDomainName(), mShare.getUserName(), mShare.getPassword(), mShare.getUseDomain()
        };
        // For _ID 7 this gives "ID = '7'". The quoted number still matches the integer key,
        // because SQLite applies the column's numeric affinity when it compares.
        String where = String.format("%s = '%s'", "ID", _ID);
        sqlDataBase.updateTable(strField, strValue, where);
    }

    @Override
    public ArrayList<SMBAccount> getByString(String Where) {
        ArrayList<SMBAccount> ShareList = new ArrayList<>();
        Cursor mCursor = sqlDataBase.getTable(Where);
        if (mCursor != null) {
            int count = mCursor.getCount();
            if (count > 0) {
                // The cursor is read from the last row back, so the most recently inserted account
                // comes first; with 100 rows or more only the latest 100 are read.
                mCursor.moveToLast();
                // With count 3, the loop reads the last row, then the middle row, then the first
                // row. The final moveToPrevious lands before the first row and nothing is read
                // there.
                if (count < 100) {
                    for (int i = count; i > 0; i--) {
                        {
                            SMBAccount mShare = getSMBShare(mCursor);
                            ShareList.add(mShare);
                        }
                        mCursor.moveToPrevious();
                    }
                } else {
                    for (int i = 100; i > 0; i--) {
                        SMBAccount mShare = getSMBShare(mCursor);
                        ShareList.add(mShare);
                        mCursor.moveToPrevious();
                    }
                }
                // The listener hears true only when at least one row exists. If the cursor is
                // null, the listener is not called at all.
                if (mOnListener != null) {
                    mOnListener.listener(true);
                }
            } else {
                if (mOnListener != null) {
                    mOnListener.listener(false);
                }
            }
            // The returned list stays usable after the close, because each row was already copied
            // into an SMBAccount.
            mCursor.close();
        }
        return ShareList;
    }


    @Override
    public ArrayList<SMBAccount> getById(String Where) {
        ArrayList<SMBAccount> ShareList = new ArrayList<>();
        Cursor mCursor = sqlDataBase.getTable(Where);
        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {
            SMBAccount mShare = getSMBShare(mCursor);
            ShareList.add(mShare);
            mCursor.moveToNext();
        }
        mCursor.close();
        return ShareList;
    }

    @Override
    public void delete(SMBAccount Share) {
        // Doubling quotes keeps an address that contains ' inside the literal. Every row with that
        // HOST_IP is removed, not only one.
        String Where = "HOST_IP" + "='" + String.valueOf(Share.getServerAddress()).replace("'", "''") + "'";
        sqlDataBase.deleteTable(Where);
    }

    @Override
    public void deleteById(int id) {
        // ID is the primary key, so at most one row matches.
        String Where = "ID" + "='" + id + "'";
        sqlDataBase.deleteTable(Where);
    }


    /**
     * Reads the row the caller has already positioned the cursor on. Columns are looked up by
     * name, so their physical order in the table does not matter.
     */
    private SMBAccount getSMBShare(Cursor mCursor) {
        SMBAccount mShare = new SMBAccount();
        mShare.setId(mCursor.getInt(mCursor.getColumnIndex("ID")));
        mShare.setDisplayName(mCursor.getString(mCursor.getColumnIndex("PC_NAME")));
        mShare.setServerAddress(mCursor.getString(mCursor.getColumnIndex("HOST_IP")));
        mShare.setRootFolderName(mCursor.getString(mCursor.getColumnIndex("ROOT_FOLDER")));
        mShare.setDomainName(mCursor.getString(mCursor.getColumnIndex("DOMAIN_NAME")));
        mShare.setUserName(mCursor.getString(mCursor.getColumnIndex("USER_NAME")));
        mShare.setPassword(mCursor.getString(mCursor.getColumnIndex("PASSWORD")));
        mShare.setUseDomain(mCursor.getString(mCursor.getColumnIndex("USER_DOMAIN")));
        // USER_DOMAIN is stored as text. A value of "true" enables the domain, while "false" or
        // any text without "true" disables it.
        if (mShare.getUseDomain().contains("true")) {
            mShare.setDomainEnable(true);
        } else {
            mShare.setDomainEnable(false);
        }
        return mShare;
    }

    @Override
    public void onCreateDatabase() {

    }

    /**
     * Fetches the column names with an unfiltered query and runs ALTER TABLE only when no name
     * equals column exactly, so repeating a call with the same name adds nothing.
     */
    public void addColumn(String column, String columnType) {

        Cursor c = sqlDataBase.getTable("");
        Log.e(TAG, "c.getColumnNames(): " + c.getColumnNames());
        String[] colName = c.getColumnNames();
        c.close();
        boolean isExist = false;
        for (String value : colName
        ) {
            if (value.equals(column)) {
                isExist = true;
                break;
            }
        }
        if (!isExist)
            sqlDataBase.addColumn(column, columnType);
    }

    /**
     * Stays null until setOnListener is called, and getByString checks for null before using it.
     */
    private OnListener mOnListener;

    @Override
    public void setOnListener(OnListener listener) {
        mOnListener = listener;

    }
}
