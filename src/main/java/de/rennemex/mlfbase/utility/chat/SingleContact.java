package de.rennemex.mlfbase.utility.chat;

/**
 * A chat partner: the name shown for a contact and the contacts feature it comes from.
 */
public class SingleContact {
    private final String userName;
    private final String featureName;

    public SingleContact(String userName, String featureName) {
        this.userName = userName;
        this.featureName = featureName;
    }

    public String getUserName() {
        return userName;
    }

    public String getFeatureName() {
        return featureName;
    }
}
