/*
 * Holds the Drive-related settings that DriveServiceManager maps to and from JSON with Gson and
 * copies into SharedPreferences; the private field names are the JSON keys.
 */
package com.dalvolor.googledrivefuncs.googledrivefuncs;

import java.io.Serializable;

public class GoogleDriveObject implements Serializable {
    /**
     * DriveServiceManager's settings helpers never read or set id, so its JSON value stays 0.
     */
    private int id;
    private boolean saveOnGoogleDrive;
    private String ocrLanguage;
    private boolean saveOriginal;
    private String fileFormat;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public boolean getSaveOnGoogleDrive() {
        return saveOnGoogleDrive;
    }
    public void setSaveOnGoogleDrive(boolean saveOnGoogleDrive) {
        this.saveOnGoogleDrive = saveOnGoogleDrive;
    }

    public String getOCRLanguage() {
        return ocrLanguage;
    }
    public void setOCRLanguage(String ocrLanguage) {
        this.ocrLanguage = ocrLanguage;
    }

    public boolean getSaveOriginal() {
        return saveOriginal;
    }
    public void setSaveOriginal(boolean saveOriginal) {
        this.saveOriginal = saveOriginal;
    }

    public String getSettingFileFormat() {
        return fileFormat;
    }
    public void setSettingFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

}
