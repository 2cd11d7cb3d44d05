package de.rennemex.mlfbase.types;

/**
 * Row of the Azure table "ConfigCache": the config JSON (or "304" when unchanged) and its hash.
 */
public class ConfigCache {
    public String id;
    public String Value;
    public String Hash;
}
