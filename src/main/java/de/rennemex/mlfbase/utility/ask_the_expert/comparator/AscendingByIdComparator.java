/*
 * Orders chat messages by ascending ID, smallest first, by comparing the values directly. For
 * example, IDs 3 and 7 compare as -1, which places 3 first.
 */
package de.rennemex.mlfbase.utility.ask_the_expert.comparator;

import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;

import java.util.Comparator;

public class AscendingByIdComparator implements Comparator<ChatMessage> {
    @Override
    public int compare(ChatMessage chat1, ChatMessage chat2) {
        if (chat2.getID() > chat1.getID())
            return -1;
        else if (chat2.getID() < chat1.getID())
            return 1;
        else
            return 0;
    }
}
