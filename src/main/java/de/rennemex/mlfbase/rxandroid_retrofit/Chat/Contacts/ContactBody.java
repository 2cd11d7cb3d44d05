package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Contacts;

/**
 * Request body for logging a contact in or out of the chat. Field names are used as they stand,
 * so renaming one changes what a name-based serializer writes.
 */
public class ContactBody {
    String App, UserId, DeviceId, Token;

    public ContactBody(String app, String userId, String deviceId, String token) {
        App = app;
        UserId = userId;
        DeviceId = deviceId;
        Token = token;
    }
}
