package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Observer;

/**
 * Request body for removing an observer. Field names are used as they stand, so renaming one
 * changes what a name-based serializer writes.
 */
public class DeleteObserverBody {
    String App, FeatureId, Email;

    public DeleteObserverBody(String app, String featureId, String email) {
        App = app;
        FeatureId = featureId;
        Email = email;
    }
}
