/*
 * Holds one row of the CACHE_MODEL table as a mutable object that CacheModelDao fills from cursors
 * and reads when binding insert or update statements. Every field is a boxed type, so null can
 * stand for a SQL NULL column, and the DAO leaves any null field unbound.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "CACHE_MODEL" by CacheModelDao.
 */
public class CacheModel {

    /**
     * Primary key, null until the row is inserted; CacheModelDao.updateKeyAfterInsert then writes
     * the new row id here, and a non-null Id is what hasKey checks.
     */
    private Long Id;
    private String FeatureName;
    private String FeatureType;
    private String Category;
    private String URL;
    private String Value;
    /**
     * Stored in an INTEGER column and read back with Cursor.getInt, so values must fit in an int.
     */
    private Integer Priority;
    /**
     * These three Long values go to INTEGER columns unchanged; nothing in this class interprets
     * them.
     */
    private Long CreatedDate;
    private Long UpdateDate;
    private Long LastUsed;
    private String Hash;

    public CacheModel() {
    }

    /**
     * Argument order matches the column order 0 to 10 that CacheModelDao.readEntity reads, so
     * adding or moving a field means changing both together.
     */
    public CacheModel(Long Id, String FeatureName, String FeatureType, String Category, String URL, String Value, Integer Priority, Long CreatedDate, Long UpdateDate, Long LastUsed, String Hash) {
        this.Id = Id;
        this.FeatureName = FeatureName;
        this.FeatureType = FeatureType;
        this.Category = Category;
        this.URL = URL;
        this.Value = Value;
        this.Priority = Priority;
        this.CreatedDate = CreatedDate;
        this.UpdateDate = UpdateDate;
        this.LastUsed = LastUsed;
        this.Hash = Hash;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getFeatureName() {
        return FeatureName;
    }

    public void setFeatureName(String FeatureName) {
        this.FeatureName = FeatureName;
    }

    public String getFeatureType() {
        return FeatureType;
    }

    public void setFeatureType(String FeatureType) {
        this.FeatureType = FeatureType;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String Value) {
        this.Value = Value;
    }

    public Integer getPriority() {
        return Priority;
    }

    public void setPriority(Integer Priority) {
        this.Priority = Priority;
    }

    public Long getCreatedDate() {
        return CreatedDate;
    }

    public void setCreatedDate(Long CreatedDate) {
        this.CreatedDate = CreatedDate;
    }

    public Long getUpdateDate() {
        return UpdateDate;
    }

    public void setUpdateDate(Long UpdateDate) {
        this.UpdateDate = UpdateDate;
    }

    public Long getLastUsed() {
        return LastUsed;
    }

    public void setLastUsed(Long LastUsed) {
        this.LastUsed = LastUsed;
    }

    public String getHash() {
        return Hash;
    }

    public void setHash(String Hash) {
        this.Hash = Hash;
    }
}
