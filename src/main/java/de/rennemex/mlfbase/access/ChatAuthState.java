/*
 * Four possible outcomes of chat authentication, declared in fixed order.
 */
package de.rennemex.mlfbase.access;

/**
 * Result of ChatAuthentication.getAuthState().
 */
public enum ChatAuthState {
    Valid,
    ChatIsNotEnabled,
    UserNotLogged,
    UserLoggedOtherPersonList
}
