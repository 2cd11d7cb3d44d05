/* Stand-in for ksoap2-android (PropertyInfo): one named value of a SoapObject, written as a child element. */
package org.ksoap2.serialization;

public class PropertyInfo {

    private String name;
    private Object value;
    private Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The declared type; a String type is written as xsd:string when types are not implicit. */
    public void setType(Object type) {
        this.type = type;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    Object getType() {
        return type;
    }
}
