/* Stand-in for the Azure Mobile Services Android SDK 1.x (QueryOrder): the sort direction of a table query. */
package com.microsoft.windowsazure.mobileservices;

public enum QueryOrder {
    Ascending, Descending
}
