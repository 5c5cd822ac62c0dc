/*
 * Holds one Paragon server's display name, address, user name and password.
 */
package com.dalvolor.paragonserver.paragonserver;

/**
 * Paragon server settings. Gson maps the JSON keys to these field names.
 */
public class ParagonObject {
    private String displayName;
    private String serverAddress;
    private String userName;
    private String password;

    /**
     * The server-name accessors read and write displayName, so Gson fills this value from the key
     * displayName, not from serverName.
     */
    public String getServerName() {
        return displayName;
    }

    public void setServerName(String serverName) {
        this.displayName = serverName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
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
}
