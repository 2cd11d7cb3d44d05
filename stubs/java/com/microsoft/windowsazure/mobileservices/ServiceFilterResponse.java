/*
 * Stand-in for the Azure Mobile Services Android SDK 1.x (ServiceFilterResponse): the app only passes it
 * through its callbacks and reads nothing from it, so it has no members and the callbacks receive null.
 */
package com.microsoft.windowsazure.mobileservices;

public interface ServiceFilterResponse {
}
