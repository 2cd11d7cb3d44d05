/*
 * Holds one row of the PUSH_MODEL table for PushModelDao: text fields plus three Boolean flags and
 * a Long value. All fields are boxed, so null stands for a SQL NULL column and is what the DAO
 * leaves unbound; a flag can therefore be true, false or unset.
 */
package de.rennemex.mlfbase;

/**
 * Entity mapped to table "PUSH_MODEL" by PushModelDao.
 */
public class PushModel {

    /**
     * Null until inserted; PushModelDao.updateKeyAfterInsert then stores the new row id.
     */
    private Long Id;
    private String FeatureName;
    private String FeatureParam;
    private String Title;
    private String Message;
    private String CloseButtonText;
    /**
     * The three Boolean flags are stored as INTEGER 1 or 0; when read back any non-zero value
     * becomes true and a NULL column becomes null rather than false, so callers must handle null
     * before unboxing.
     */
    private Boolean ModuleWithMarkOpened;
    private Boolean DialogOpened;
    private Boolean IsBeaconNotification;
    /**
     * Stored unchanged in an INTEGER column.
     */
    private Long DateTimeReceived;

    public PushModel() {
    }

    /**
     * Argument order matches columns 0 to 9 as read by PushModelDao.readEntity; reordering
     * parameters without the DAO puts values in the wrong fields, and swapping two of the Boolean
     * arguments would still compile.
     */
    public PushModel(Long Id, String FeatureName, String FeatureParam, String Title, String Message, String CloseButtonText, Boolean ModuleWithMarkOpened, Boolean DialogOpened, Boolean IsBeaconNotification, Long DateTimeReceived) {
        this.Id = Id;
        this.FeatureName = FeatureName;
        this.FeatureParam = FeatureParam;
        this.Title = Title;
        this.Message = Message;
        this.CloseButtonText = CloseButtonText;
        this.ModuleWithMarkOpened = ModuleWithMarkOpened;
        this.DialogOpened = DialogOpened;
        this.IsBeaconNotification = IsBeaconNotification;
        this.DateTimeReceived = DateTimeReceived;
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

    public String getFeatureParam() {
        return FeatureParam;
    }

    public void setFeatureParam(String FeatureParam) {
        this.FeatureParam = FeatureParam;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public String getCloseButtonText() {
        return CloseButtonText;
    }

    public void setCloseButtonText(String CloseButtonText) {
        this.CloseButtonText = CloseButtonText;
    }

    public Boolean getModuleWithMarkOpened() {
        return ModuleWithMarkOpened;
    }

    public void setModuleWithMarkOpened(Boolean ModuleWithMarkOpened) {
        this.ModuleWithMarkOpened = ModuleWithMarkOpened;
    }

    public Boolean getDialogOpened() {
        return DialogOpened;
    }

    public void setDialogOpened(Boolean DialogOpened) {
        this.DialogOpened = DialogOpened;
    }

    public Boolean getIsBeaconNotification() {
        return IsBeaconNotification;
    }

    public void setIsBeaconNotification(Boolean IsBeaconNotification) {
        this.IsBeaconNotification = IsBeaconNotification;
    }

    public Long getDateTimeReceived() {
        return DateTimeReceived;
    }

    public void setDateTimeReceived(Long DateTimeReceived) {
        this.DateTimeReceived = DateTimeReceived;
    }
}
