package de.rennemex.mlfbase.features.slideInMenu.adapter;

/**
 * One entry of the slide-in menu: the feature it opens and the title shown.
 */
public class NavDrawerItem {
    private final String name;
    private final String title;

    public NavDrawerItem(String featureName, String title) {
        this.name = featureName;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
