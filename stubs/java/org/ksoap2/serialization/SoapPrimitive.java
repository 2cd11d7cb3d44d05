/* Stand-in for ksoap2-android (SoapPrimitive): the text of a response element that has no child elements. */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
