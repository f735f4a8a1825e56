package com.fenvevia.externalvoicebroadcast.model;

/**
 * One row of the sound_effects table: type 1 is a preset (raw resource), type 2 a custom
 * recording (file).
 */
public class SoundEffectItem {
    /**
     * 0 until the item is read back from the table; insertSoundEffect does not write it.
     */
    private long id;
    private String name;
    private int resourceId;
    private String filePath;
    private long modificationDate;
    private long fileSize;
    private String format;
    /**
     * 1 preset, 2 recording. SoundEffectCardUiState looks up preset texts and art only for 1.
     */
    private int type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
