package de.rennemex.mlfbase.utility.chat;

/**
 * Classifies the chat service's response codes. 922 (the contact is logged in on another device)
 * is neither a success nor an error.
 */
public class ChatHttpStatusCode {

    public static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * The service rejected the contact (4xx), so the local login is dropped.
     */
    public static boolean isError(int code) {
        return code >= 400 && code < 500;
    }
}
