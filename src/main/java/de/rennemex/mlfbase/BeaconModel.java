/*
 * Row object for BeaconModelDao: a nullable Long id assigned by the database on insert, one int
 * field and eleven nullable strings, with plain getters and setters used by the DAO to bind and
 * read rows of BEACON_MODEL.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "BEACON_MODEL" by BeaconModelDao.
 */
public class BeaconModel {

    /**
     * Null until the entity is inserted; the DAO then stores the new row id here.
     */
    private Long Id;
    private String Id1;
    private String Id2;
    private String Id3;
    /**
     * Primitive int, so it defaults to 0 and is never null, matching the NOT NULL column in the
     * DAO.
     */
    private int PenaltyInMinutes;
    private String Title;
    private String TitleAnalytics;
    private String CloseButtonText;
    private String Message;
    private String FeatureName;
    private String FeatureParam;
    private String RegionEntrySound;
    private String RegionExitSound;

    /**
     * Leaves Id null and PenaltyInMinutes at 0, so an insert gets a newly generated row id.
     */
    public BeaconModel() {
    }

    /**
     * Parameter order matches column order 0 to 12, which readEntity follows when it builds an
     * instance from a cursor.
     */
    public BeaconModel(Long Id, String Id1, String Id2, String Id3, int PenaltyInMinutes, String Title, String TitleAnalytics, String CloseButtonText, String Message, String FeatureName, String FeatureParam, String RegionEntrySound, String RegionExitSound) {
        this.Id = Id;
        this.Id1 = Id1;
        this.Id2 = Id2;
        this.Id3 = Id3;
        this.PenaltyInMinutes = PenaltyInMinutes;
        this.Title = Title;
        this.TitleAnalytics = TitleAnalytics;
        this.CloseButtonText = CloseButtonText;
        this.Message = Message;
        this.FeatureName = FeatureName;
        this.FeatureParam = FeatureParam;
        this.RegionEntrySound = RegionEntrySound;
        this.RegionExitSound = RegionExitSound;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getId1() {
        return Id1;
    }

    public void setId1(String Id1) {
        this.Id1 = Id1;
    }

    public String getId2() {
        return Id2;
    }

    public void setId2(String Id2) {
        this.Id2 = Id2;
    }

    public String getId3() {
        return Id3;
    }

    public void setId3(String Id3) {
        this.Id3 = Id3;
    }

    public int getPenaltyInMinutes() {
        return PenaltyInMinutes;
    }

    public void setPenaltyInMinutes(int PenaltyInMinutes) {
        this.PenaltyInMinutes = PenaltyInMinutes;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getTitleAnalytics() {
        return TitleAnalytics;
    }

    public void setTitleAnalytics(String TitleAnalytics) {
        this.TitleAnalytics = TitleAnalytics;
    }

    public String getCloseButtonText() {
        return CloseButtonText;
    }

    public void setCloseButtonText(String CloseButtonText) {
        this.CloseButtonText = CloseButtonText;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public String getFeatureName() {
        return FeatureName;
    }

    public void setFeatureName(String FeatureName) {
        this.FeatureName = FeatureName;
    }

    public String getFeatureParam() {
        return FeatureParam;
    }

    public void setFeatureParam(String FeatureParam) {
        this.FeatureParam = FeatureParam;
    }

    public String getRegionEntrySound() {
        return RegionEntrySound;
    }

    public void setRegionEntrySound(String RegionEntrySound) {
        this.RegionEntrySound = RegionEntrySound;
    }

    public String getRegionExitSound() {
        return RegionExitSound;
    }

    public void setRegionExitSound(String RegionExitSound) {
        this.RegionExitSound = RegionExitSound;
    }
}
