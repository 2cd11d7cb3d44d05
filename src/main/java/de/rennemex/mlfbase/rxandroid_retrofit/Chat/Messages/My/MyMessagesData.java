/*
 * Holds the parsed Messages list; the getter hands back that same list object.
 */
package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My;

import java.util.List;

/**
 * Response of MessageService.myMessages.
 */
public class MyMessagesData {
    List<Message> Messages;

    public List<Message> getMessages() {
        return Messages;
    }
}
