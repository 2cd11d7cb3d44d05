/*
 * Row object for BarcodePosterModelDao: seven nullable fields keyed by ArticleGUID, with plain
 * getters and setters, which the DAO fills from a cursor and reads back when binding statements.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "BARCODE_POSTER_MODEL" by BarcodePosterModelDao.
 */
public class BarcodePosterModel {

    /**
     * Primary key; the DAO's table declares it TEXT PRIMARY KEY NOT NULL, so it must be set before
     * the entity is stored.
     */
    private String ArticleGUID;
    private String ItemTitle;
    private String ArticleNumber;
    private String URL;
    private String WebUrlField;
    private String FeatureName;
    /**
     * Boxed so a missing value stays null, which the DAO keeps apart from 0 when reading the
     * INTEGER column.
     */
    private Long ScanDate;

    /**
     * Leaves every field null, including the key.
     */
    public BarcodePosterModel() {
    }

    /**
     * Parameter order matches the column order 0 to 6 that readEntity follows when it builds an
     * instance from a cursor.
     */
    public BarcodePosterModel(String ArticleGUID, String ItemTitle, String ArticleNumber, String URL, String WebUrlField, String FeatureName, Long ScanDate) {
        this.ArticleGUID = ArticleGUID;
        this.ItemTitle = ItemTitle;
        this.ArticleNumber = ArticleNumber;
        this.URL = URL;
        this.WebUrlField = WebUrlField;
        this.FeatureName = FeatureName;
        this.ScanDate = ScanDate;
    }

    public String getArticleGUID() {
        return ArticleGUID;
    }

    public void setArticleGUID(String ArticleGUID) {
        this.ArticleGUID = ArticleGUID;
    }

    public String getItemTitle() {
        return ItemTitle;
    }

    public void setItemTitle(String ItemTitle) {
        this.ItemTitle = ItemTitle;
    }

    public String getArticleNumber() {
        return ArticleNumber;
    }

    public void setArticleNumber(String ArticleNumber) {
        this.ArticleNumber = ArticleNumber;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getWebUrlField() {
        return WebUrlField;
    }

    public void setWebUrlField(String WebUrlField) {
        this.WebUrlField = WebUrlField;
    }

    public String getFeatureName() {
        return FeatureName;
    }

    public void setFeatureName(String FeatureName) {
        this.FeatureName = FeatureName;
    }

    public Long getScanDate() {
        return ScanDate;
    }

    public void setScanDate(Long ScanDate) {
        this.ScanDate = ScanDate;
    }
}
