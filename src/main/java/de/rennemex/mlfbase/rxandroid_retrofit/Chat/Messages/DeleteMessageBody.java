/*
 * Request body naming the app and the id of the message to delete.
 */
package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages;

public class DeleteMessageBody {
    String App, MessageId;

    public DeleteMessageBody(String app, String messageId) {
        App = app;
        MessageId = messageId;
    }
}
