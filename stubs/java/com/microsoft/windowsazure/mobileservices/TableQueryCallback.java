/*
 * Stand-in for the Azure Mobile Services Android SDK 1.x (TableQueryCallback): receives the rows of a table
 * query and their count, or the exception that stopped it (rows null, count -1).
 */
package com.microsoft.windowsazure.mobileservices;

import java.util.List;

public interface TableQueryCallback<E> {
    void onCompleted(List<E> result, int count, Exception exception, ServiceFilterResponse response);
}
