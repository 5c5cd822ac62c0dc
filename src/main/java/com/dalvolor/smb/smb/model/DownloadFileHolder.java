package com.dalvolor.smb.smb.model;

import jcifs.smb.SmbFile;

/**
 * Describes one entry to download. DownloadFolderHolder reports itself as a folder through
 * isFileHolder.
 */
public class DownloadFileHolder {
	public SmbFile mData;
	public String mPath;
	public String mFolderPath;

	/**
	 * @return mPath
	 */
	public String getmPath() {
		return mPath;
	}

	/**
	 * @param mPath セットする mPath
	 */
	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	/**
	 * @return mFolderPath
	 */
	public String getmFolderPath() {
		return mFolderPath;
	}

	/**
	 * @param mFolderPath セットする mFolderPath
	 */
	public void setmFolderPath(String mFolderPath) {
		this.mFolderPath = mFolderPath;
	}

	/**
	 * @return mData
	 */
	public SmbFile getmData() {
		return mData;
	}

	/**
	 * @param mData セットする mData
	 */
	public void setmData(SmbFile mData) {
		this.mData = mData;
	}

	/**
	 * Always true here. DownloadFolderHolder overrides it to return false.
	 */
	public boolean isFileHolder() {
		return true;
	}
}
