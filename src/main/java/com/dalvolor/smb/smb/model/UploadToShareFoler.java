/*
 * Builds an upload tree: UpFileHolder pairs a local File with SmbFile values, and UpFolderHolder
 * adds a list of child holders. isFileHolder returns true for files and false for folders, so a
 * walker can branch without instanceof.
 */
package com.dalvolor.smb.smb.model;

import java.io.File;
import java.util.ArrayList;

import jcifs.smb.SmbFile;

public class UploadToShareFoler {
	/**
	 * フォルダ情報保存用クラス
	 */
	public static class UpFolderHolder extends UpFileHolder {
		/**
		 * Stays null until assigned, so callers must check it before iterating.
		 */
		public ArrayList<UpFileHolder> mChildList = null;

		@Override
		public boolean isFileHolder() {
			return false;
		}
	}

	/**
	 * ファイル情報保存用クラス
	 */
	public static class UpFileHolder {

		public File mData;
		public SmbFile mPath;
		/**
		 * Unlike mData and mPath, this is private and reachable only through its getter and
		 * setter.
		 */
		private SmbFile mSmbFile;

		/**
		 * @return mPath
		 */
		public SmbFile getmPath() {
			return mPath;
		}

		/**
		 * @param mPath セットする mPath
		 */
		public void setmPath(SmbFile mPath) {
			this.mPath = mPath;
		}

		/**
		 * @return mData
		 */
		public File getmData() {
			return mData;
		}

		/**
		 * @param mData セットする mData
		 */
		public void setmData(File mData) {
			this.mData = mData;
		}

		/**
		 * @return mSmbFile
		 */
		public SmbFile getmSmbFile() {
			return mSmbFile;
		}

		/**
		 * @param mSmbFile セットする mSmbFile
		 */
		public void setmSmbFile(SmbFile mSmbFile) {
			this.mSmbFile = mSmbFile;
		}

		public boolean isFileHolder() {
			return true;
		}
	}
}
