package de.rennemex.mlfbase.types;

/**
 * One module data request: the module, its Feature type name, its category and the data URL.
 */
public class PEModuleRequestItem {
    public String ModuleName;
    public String ModuleType;
    public String Category;
    public String URL;
}
