/*
 * Holds the six strings of an anonymous chat-message request body; the constructor copies each
 * argument into the field with the matching capitalised name.
 */
package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages;

public class CreateAnonymousMessageBody {

    String App, FeatureType, FeatureId, ReceiverId, Message, Hash;


    public CreateAnonymousMessageBody(String app, String featureType, String featureId, String receiverId, String message, String hash) {
        App = app;
        Message = message;
        Hash = hash;
        FeatureType = featureType;
        FeatureId = featureId;
        ReceiverId = receiverId;
    }
}
