/*
 * Contract for keeping SMB accounts in a local store: insert, update by ID, read lists through a
 * where string, delete by address or ID, and register an existence listener.
 */
package com.dalvolor.smb.smb.db;

import com.dalvolor.smb.smb.model.SMBAccount;

import java.util.ArrayList;

public interface InterfaceReadDB  {
    void insert(SMBAccount mShare);

    void update(SMBAccount mShare, int _ID);

    ArrayList<SMBAccount> getByString(String where);

    ArrayList<SMBAccount> getById(String where);

    void delete(SMBAccount Share);

    void deleteById(int id);

    void onCreateDatabase();

    void setOnListener(OnListener listener);
}
