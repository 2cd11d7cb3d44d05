package de.rennemex.mlfbase.bus.events;

/**
 * Bus event for a change of the shopping list.
 */
public class ShoppingListChangeEvent {
}
