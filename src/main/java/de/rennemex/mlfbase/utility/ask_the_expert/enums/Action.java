/*
 * Enumerates chat actions, each paired with the lowercase string used for it, which toString
 * returns. fromString matches without regard to case and falls back to None for unknown or null
 * input. equalsName compares with case.
 */
package de.rennemex.mlfbase.utility.ask_the_expert.enums;

public enum Action {
    None("none"),
    Insert("insert"),
    Delete("delete"),
    Tag("tag");

    private final String name;

    Action(String s) {
        name = s;
    }

    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }

    public static Action fromString(String value){
        for (Action v : values()){
            if (v.name.equalsIgnoreCase(value)){
                return v;
            }
        }
        return None;
    }
}
