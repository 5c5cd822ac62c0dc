package com.dalvolor.googledrivefuncs.googledrivefuncs;

/**
 * A file on Google Drive: its id and name.
 */
public class GoogleDriveFileObject {
    /**
     * Both fields stay null until set; nothing here checks them.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
