package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My;

/**
 * A message the user has sent. Field names are the JSON names.
 */
public class Message {
    int Id;
    String Message, ReceiverId, Created;

    public int getId() {
        return Id;
    }

    public String getMessage() {
        return Message;
    }

    public String getReceiverId() {
        return ReceiverId;
    }

    public String getCreated() {
        return Created;
    }
}
