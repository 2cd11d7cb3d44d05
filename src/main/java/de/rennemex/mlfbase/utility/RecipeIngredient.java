package de.rennemex.mlfbase.utility;

/**
 * One entry to put on the shopping list: title, quantity and unit, keyed by articleGuid.
 */
public class RecipeIngredient {
    public int quantity;
    public String title;
    public String articleGuid;
    public String unit;
}
