/*
 * Names the feature types a config module can declare. AppRouter and AccessControlIntentCreator
 * switch on these constants, and any constant without a case there, such as Beacons or
 * GoogleAnalytics, gets null from both AppRouter lookups.
 */
package de.rennemex.mlfbase.types;

public enum Feature {
    App,
    Settings,
    FilteredList_Article,
    Offers,
    SubMenu,
    Lens,
    GroupedTable_App,
    Branches,
    Events,
    MealOfTheDay,
    Recipes,
    ShoppingList,
    Barcode_Poster,
    Flyer,
    IndexedList_Poster,
    IndexedList_Details,
    GroupedTable_Recipe,
    GroupedTable_Details,
    Beacons,
    WebApp,
    GroupedTable_Web,
    GoogleAnalytics,
    Kiosk,
    ArticleDetail,
    User,
    Branch,
    Dashboard,
    LegalNotice,
    Email,
    TreasureHunt,
    Chat,
    Contacts,
    SlideInMenu,
    AskTheExpert,
    AskTheExpertDashboard,
    Agenda,
    Tracks,
    Rooms,

}
