package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Get;

/**
 * One message as the survey service returns it. Field names are the JSON names.
 */
public class GetMessage {
    int Id;
    String Message, ReceiverId, Created, Tag;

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

    public String getTag() {
        return Tag;
    }
}
