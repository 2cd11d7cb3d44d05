/*
 * Request body carrying a chat message with its app, sender, receiver and hash; the constructor
 * copies each argument into its same-named field.
 */
package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages;

public class MessageBody {
    String App, Message, Hash, SenderId, ReceiverId;


    public MessageBody(String app, String senderId, String receiverId, String message, String hash) {
        App = app;
        Message = message;
        Hash = hash;
        this.SenderId = senderId;
        ReceiverId = receiverId;
    }

}
