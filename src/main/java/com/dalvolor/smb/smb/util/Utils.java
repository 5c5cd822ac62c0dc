package com.dalvolor.smb.smb.util;

import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class Utils {
  public static final String EXTENSION = ".psmaenc";
  /**
   * 1048576 bytes is 1024 * 1024, one MiB.
   */
  public static final long THRESHOLD_SDCARD_FREE_MEMORY = 1048576L;
  public static String PAGE_SCOPE_DIR = "KMMPMobile";
  public static String PAGE_SCOPE_TEMP = "KMMPMobileTemp";
  public static String PAGE_SCOPE_TEMPFORSMB = "Android/data/com.dalvolor.mobileprint/files/kmpftempforSMB";
  /**
   * Character class matching \ : * ? < > | ; and #, plus %.
   */
  public static String patternRegex = "[\\\\:\\*\\?<>\\|;#%]";
  // Max File in Folder
  static final int MAX_FILE_INDEX = Integer.MAX_VALUE;
  /**
   * Both paths are built once on first use and then cached, so later changes to the PAGE_SCOPE
   * fields are not picked up.
   */
  private static String mExternalDir = null;
  private static String mExternalTemp = null;

  /**
   * Check String is null or empty?
   *
   * @param str get param
   * @return check value if true or false
   */
  public static boolean isNull(String str) {
    boolean check = false;
    // Only null and "" count as empty; a whitespace-only string does not.
    if (str == null || str.equals("")) {
      check = true;
    }
    return check;
  }

  /**
   * getFreeStorageSize - get the free size of the external storage.
   *
   * @return long size of memory
   */
  public static long getFreeStorageSize() {
    // Stays 0 when StatFs rejects the path, so callers see "no free space" rather than an
    // exception.
    long storageSize = 0;
    String path = Environment.getExternalStorageDirectory().getAbsolutePath();

    try {
      StatFs statFs = new StatFs(path);
      long blockCount = statFs.getAvailableBlocks();
      long blockSize = statFs.getBlockSize();
      // blockCount is already a long, so the product is computed in 64 bits and large volumes do
      // not overflow int.
      storageSize = blockCount * blockSize;
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    return storageSize;
  }

  /**
   * deleteFileList - delete files in folder
   *
   * @param file file path
   * @return result of deleting the file
   */
  private boolean deleteFileList(File file) {
    // 削除対象がディレクトリならば
    if (file.isDirectory()) {
      // ファイル・ディレクトリ一覧を取得
      String[] children = file.list();
      // ファイル・ディレクトリの数だけループ
      for (int i = 0; i < children.length; i++) {
        // 再帰的にコール
        deleteFileList(new File(file, children[i]));
      }
    }
    // 対象をファイル・ディレクトリを問わず削除
    return file.delete();
  }

  /**
   * deleteTmpFolder - delete temp folder
   *
   * @param filePath dir path
   */
  public void deleteTmpFolder(String filePath) {
    // A null path is ignored, with no attempt to delete anything.
    if (filePath != null) {
      deleteFileList(new File(filePath));
    }
  }

  /**
   * Create External folder file path
   *
   * @return External folder
   */
  public static String getExternalDir() {
    if (mExternalDir == null) {
      StringBuffer sb = new StringBuffer();
      sb.append(Environment.getExternalStorageDirectory().toString());
      sb.append(File.separator);
      sb.append(PAGE_SCOPE_DIR);
      mExternalDir = sb.toString();
    }

    return mExternalDir;
  }

  /**
   * Create Temp folder file path
   *
   * @return temp folder path
   */
  public static String getFolderTemp() {
    if (mExternalTemp == null) {
      StringBuffer sb = new StringBuffer();
      sb.append(Environment.getExternalStorageDirectory().toString());
      sb.append(File.separator);
      sb.append(PAGE_SCOPE_TEMPFORSMB);
      mExternalTemp = sb.toString();
    }

    return mExternalTemp;
  }

  /**
   * Get mime type of file from its extension
   *
   * @return mime type, or null if unknown
   */
  public static String getMimeTypeFromPath(String filePath) {
    String type = null;
    // Keeps only the last segment, so dots in folder names are not mistaken for an extension.
    if (filePath.contains(File.separator)) {
      filePath = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }
    // With no dot the result stays null. For "a.tar.gz" only "gz" is looked up.
    if (filePath.contains(".")) {
      String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
      if (ext != null) {
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      }
    }
    return type;
  }

  /**
   * convert KB to MB, GO, TB follow value of bytes
   *
   * @param bytes size in bytes
   * @return String type MB, GO, TB
   */
  public static String convertKBToMb(int bytes) {
    String finalString = null;
    // Input is treated as bytes: 1536 gives "1.50KB" and 2097152 gives "2.00MB".
    double kiloBytes = bytes / 1024.0;
    double megaBytes = bytes / 1048576.0;
    double gigaBytes = bytes / 1073741824.0;
    double teraBytes = bytes / 1099511627776.0;

    DecimalFormat dec = new DecimalFormat("0.00");

    // The comparisons are strict, so exactly 1024 is not above 1 KB and prints as "1024.00B".
    if (teraBytes > 1) {
      finalString = dec.format(teraBytes).concat("TB");
    } else if (gigaBytes > 1) {
      finalString = dec.format(gigaBytes).concat("GB");
    } else if (megaBytes > 1) {
      finalString = dec.format(megaBytes).concat("MB");
    } else if (kiloBytes > 1) {
      finalString = dec.format(kiloBytes).concat("KB");
    } else {
      finalString = dec.format(bytes).concat("B");
    }

    return finalString;
  }

  /**
   * Check File Name Duplicated
   *
   * @param path
   * @param withFolder
   * @return new path
   */
  public static String checkFileNameDuplicated(String path, boolean withFolder) {
    File file = new File(path);
    // A path that does not exist yet is returned unchanged.
    if (!file.exists()) {
      return path;
    }

    int lastSlashPos = 0;
    int lastDotPos = 0;

    String suffix = null;

    if (path.contains(File.separator)) {
      lastSlashPos = path.lastIndexOf(File.separator);
    } else {
      lastSlashPos = -1;
    }

    if (path.contains(".")) {
      lastDotPos = path.lastIndexOf(".");
    } else {
      lastDotPos = -1;
    }

    String prefix = null;

    // File-style split happens only when the last dot comes after the last separator. For example,
    // /sdcard/Test.jpg becomes prefix /sdcard/Test and suffix .jpg.
    if (withFolder && lastSlashPos < lastDotPos) { // Ex: /sdcard/Test.jpg -> /sdcard/Test(1).jpg
      prefix = path.substring(0, lastDotPos);
      suffix = path.substring(lastDotPos);
      // Keeps the inner extension with EXTENSION: /sdcard/a.pdf.psmaenc becomes
      // /sdcard/a(1).pdf.psmaenc.
      if (suffix.equals(EXTENSION) && prefix.lastIndexOf(".") > lastSlashPos) {
        String s = prefix.substring(prefix.lastIndexOf("."));
        prefix = prefix.substring(0, prefix.lastIndexOf("."));
        suffix = s + suffix;
      }
    } else if (withFolder) { // Ex: /sdcard/Test -> /sdcard/Test(1)
      prefix = path;
    } else { // Ex: /sdcard/Test/ -> /sdcard/Test(1)/
      prefix = path.substring(0, path.length() - 1);
      suffix = File.separator;
    }

    // Tries (1), (2) and so on, returning the first name not on disk, or null if every index is
    // taken.
    for (int i = 1; i < MAX_FILE_INDEX; i++) {
      path = prefix.concat("(").concat(Integer.toString(i)).concat(")");
      if (suffix != null) {
        path = path.concat(suffix);
      }

      file = new File(path);
      if (!file.exists()) {
        return path;
      }
    }
    return null;

  }

  /**
   * Check File Name Duplicated From SMB
   *
   * @param smbFileDir
   * @param path
   * @param withFolder
   * @return new path from SMB
   */
  public static String checkFileNameDuplicatedFromSMB(SmbFile smbFileDir, String path, boolean withFolder) {
    try {
      boolean isDup = false;
      SmbFile[] smbFiles = smbFileDir.listFiles();
      for (int i = 0; i < smbFiles.length; i++) {
        // path is a bare name compared with getName(). jcifs puts a trailing "/" on directory
        // names, so folders must be passed as "Test/".
        if (smbFiles[i].getName().equals(path)) {
          int lastDotPos = 0;

          String suffix = null;
          if (path.contains(".")) {
            lastDotPos = path.lastIndexOf(".");
          } else {
            lastDotPos = path.length();
          }

          String prefix = null;

          if (withFolder) { // Ex: Test.jpg -> Test(1).jpg, Test -> Test(1)

            prefix = path.substring(0, lastDotPos);
            suffix = path.substring(lastDotPos);
            if (suffix.equals(EXTENSION) && prefix.contains(".")) {
              String s = prefix.substring(prefix.lastIndexOf("."));
              prefix = prefix.substring(0, prefix.lastIndexOf("."));
              suffix = s + suffix;
            }
          } else { // Ex: Test/ -> Test(1)/
            prefix = path.substring(0, path.length() - 1);
            suffix = File.separator;
          }
          // Each candidate is checked against the listing taken once above. Entries created after
          // that listing are not seen.
          for (int j = 1; j < MAX_FILE_INDEX; j++) {
            path = prefix.concat("(").concat(Integer.toString(j)).concat(")");
            if (suffix != null) {
              path = path.concat(suffix);
            }
            isDup = false;
            // check whether the candidate name already exists in the list
            for (int j1 = 0; j1 < smbFiles.length; j1++) {
              if (smbFiles[j1].getName().equals(path)) {
              // already exists, so try the next index
              isDup = true;
              break;
            }
          }
          if (!isDup) {
            return path;
          }
        }

        // Stops after the first match, since a directory listing holds each name only once.
        break;
      }
    }
  }
  catch(
  SmbException e)

  {
    e.printStackTrace();
  }
    // Returns the original name when nothing matched or when listing failed with SmbException.
    return path;

}

  // Replaces characters not allowed in file names in the last path segment with "_"
  static public String convertPath(String path) {
    // A path with no "/" is returned unchanged. Earlier segments are never altered.
    if (path.contains("/")) {
      int index = path.lastIndexOf("/");
      // A trailing "/" is stripped before cleaning and added back afterwards, so "x/a?b/" becomes
      // "x/a_b/".
      if (index == path.length() - 1) {
        String result = path.substring(0, path.length() - 1);
        index = result.lastIndexOf("/");
        path = result.substring(0, index + 1) + result.substring(index + 1, result.length()).replaceAll(patternRegex, "_") + File.separator;
      } else {
        // The kept segment starts with "/", which the pattern does not match, so "dir/a:b" becomes
        // "dir/a_b".
        path = path.substring(0, index) + path.substring(index, path.length()).replaceAll(patternRegex, "_");
      }
    }

    return path;

  }
}
