/*
 * Request body pairing an app and a message id with the tag to set.
 */
package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages;

public class TagMessageBody {
    String App,MessageId,Tag;

    public TagMessageBody(String app, String messageId, String tag) {
        App = app;
        MessageId = messageId;
        Tag = tag;
    }
}
