package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others;

import java.util.List;

/**
 * Response of MessageService.otherMessages, newest message first.
 */
public class OtherMessagesData {
    List<Message> Messages;

    public List<Message> getMessages() {
        return Messages;
    }
}
