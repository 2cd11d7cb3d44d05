package de.rennemex.mlfbase.bus.events;

/**
 * Bus event for a new chat message received by push.
 */
public class ChatMessageReceivedEvent {
}
