/*
 * Enumerates message tags with their string forms, which toString returns. Both fromString and
 * equalsName ignore case. fromString returns Default for unmatched or null input.
 */
package de.rennemex.mlfbase.utility.ask_the_expert.enums;

public enum Tag {
    Default(""),
    Marked("marked"),
    Archived("archived");

    private final String name;
    Tag(String s) {
        name = s;
    }
    public boolean equalsName(String otherName) {
        return name.equalsIgnoreCase(otherName);
    }

    public static Tag fromString(String value){
        for (Tag v : values()){
            if (v.name.equalsIgnoreCase(value)){
                return v;
            }
        }
        return Default;
    }

    public String toString() {
        return this.name;
    }
}
