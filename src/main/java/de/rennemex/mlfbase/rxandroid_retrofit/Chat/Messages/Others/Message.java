package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others;

/**
 * A message sent to the user. Field names are the JSON names.
 */
public class Message {
    int Id;
    String Message, SenderId, Created, Tag;

    public int getId() {
        return Id;
    }

    public String getMessage() {
        return Message;
    }

    public String getSenderId() {
        return SenderId;
    }

    public String getCreated() {
        return Created;
    }

    public String getTag() {
        return Tag;
    }
}
