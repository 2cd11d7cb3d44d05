/*
 * Holds one row of the IMAGE_MODEL table for ImageModelDao, with boxed fields so null maps to a
 * SQL NULL column.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "IMAGE_MODEL" by ImageModelDao.
 */
public class ImageModel {

    /**
     * Null before insert; ImageModelDao.updateKeyAfterInsert then sets it to the new row id.
     */
    private Long Id;
    private String URL;
    private String Hash;
    /**
     * Modified and ExpirationDate are stored as raw INTEGER values; nothing here interprets them.
     */
    private Long Modified;
    private Long ExpirationDate;

    public ImageModel() {
    }

    /**
     * Argument order matches the column order 0 to 4 read by ImageModelDao.readEntity.
     */
    public ImageModel(Long Id, String URL, String Hash, Long Modified, Long ExpirationDate) {
        this.Id = Id;
        this.URL = URL;
        this.Hash = Hash;
        this.Modified = Modified;
        this.ExpirationDate = ExpirationDate;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getHash() {
        return Hash;
    }

    public void setHash(String Hash) {
        this.Hash = Hash;
    }

    public Long getModified() {
        return Modified;
    }

    public void setModified(Long Modified) {
        this.Modified = Modified;
    }

    public Long getExpirationDate() {
        return ExpirationDate;
    }

    public void setExpirationDate(Long ExpirationDate) {
        this.ExpirationDate = ExpirationDate;
    }
}
