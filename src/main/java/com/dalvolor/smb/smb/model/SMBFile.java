/*
 * Serializable value object describing one file or folder entry: name, path, type, raw and display
 * size, a date, and folder, printable and viewable flags. It holds no logic; each getter returns
 * what its setter last stored, and unset fields keep Java defaults (null, 0, false).
 */
package com.dalvolor.smb.smb.model;

import java.io.Serializable;

/**
 * Data of file
 */
public class SMBFile implements Serializable {
  private String name;
  private String path;
  private String type;
  /**
   * Size is kept as text, so callers must parse it before any arithmetic; sizeDisplay is set
   * separately, not derived here.
   */
  private String size;
  private String sizeDisplay;
  /*Date creary Folder. Default: mDate = 0*/
  private long date;
  /**
   * The three flags are independent; nothing here keeps isFolderType consistent with the other
   * two.
   */
  private boolean isPrintable;
  private boolean isViewable;
  private boolean isFolderType;

  public boolean isViewable() {
    return isViewable;
  }

  public void setViewable(boolean viewable) {
    isViewable = viewable;
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public boolean isPrintable() {
    return isPrintable;
  }

  public void setPrintable(boolean printable) {
    isPrintable = printable;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isFolderType() {
    return isFolderType;
  }

  public void setFolderType(boolean folderType) {
    isFolderType = folderType;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public String getSizeDisplay() {
    return sizeDisplay;
  }

  public void setSizeDisplay(String sizeDisplay) {
    this.sizeDisplay = sizeDisplay;
  }
}
