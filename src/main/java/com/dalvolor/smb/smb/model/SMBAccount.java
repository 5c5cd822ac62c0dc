package com.dalvolor.smb.smb.model;

/**
 * Account of a shared folder: one row of table SMBSHARE (SmbDB). Gson maps the JSON keys to these
 * field names. serverAddress is the host, with ":port" when not 445; useDomain is the text stored in
 * USER_DOMAIN ("true" or "fail"), isDomainEnable the flag the app sends.
 */
public class SMBAccount {
  /**
   * id is 0 until set.
   */
  private int id;
  private String displayName;
  private String serverAddress;
  private String rootFolderName;
  private String domainName;
  private String userName;
  private String password;
  /**
   * Kept as text as stored; nothing here keeps it in step with isDomainEnable.
   */
  private String useDomain;
  private boolean isDomainEnable;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  public String getRootFolderName() {
    return rootFolderName;
  }

  public void setRootFolderName(String rootFolderName) {
    this.rootFolderName = rootFolderName;
  }

  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getUseDomain() {
    return useDomain;
  }

  public void setUseDomain(String useDomain) {
    this.useDomain = useDomain;
  }

  public boolean isDomainEnable() {
    return isDomainEnable;
  }

  public void setDomainEnable(boolean domainEnable) {
    isDomainEnable = domainEnable;
  }
}
