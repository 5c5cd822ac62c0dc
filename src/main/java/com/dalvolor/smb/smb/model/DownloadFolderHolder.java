/*
 * Folder node of a download tree: isFileHolder is false, mChildList holds children.
 */
package com.dalvolor.smb.smb.model;

import java.util.ArrayList;

public class DownloadFolderHolder extends DownloadFileHolder {
	public ArrayList<DownloadFileHolder> mChildList = null;

	public boolean isFileHolder() {
		return false;
	}
}
