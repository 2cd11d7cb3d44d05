package de.rennemex.mlfbase.types;

/**
 * Row of the Azure table "ArticleCache": a module's data JSON (or "304" when unchanged) and its
 * hash.
 */
public class ArticleCache {
    public String id;
    public String Value;
    public String Hash;
}
