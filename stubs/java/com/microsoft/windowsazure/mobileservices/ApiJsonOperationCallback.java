/*
 * Stand-in for the Azure Mobile Services Android SDK 1.x (ApiJsonOperationCallback): receives the parsed JSON
 * answer of a custom API call, or the exception that stopped it.
 */
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;

public interface ApiJsonOperationCallback {
    void onCompleted(JsonElement jsonObject, Exception exception, ServiceFilterResponse response);
}
