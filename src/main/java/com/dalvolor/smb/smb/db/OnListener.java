/*
 * Callback that reports whether an account read found any rows.
 */
package com.dalvolor.smb.smb.db;

public interface OnListener {
    void listener(boolean isExist);
}
