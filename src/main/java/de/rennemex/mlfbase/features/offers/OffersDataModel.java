package de.rennemex.mlfbase.features.offers;

/**
 * One offer row as OffersListAdapter maps it from a cached article. The sort levels stay
 * primitive because the adapter compares them with ==.
 */
public class OffersDataModel {
    public String sectionOne;
    public String sectionTwo;
    public String imgGuid;
    public String imageUrl;
    public String hersteller;
    public String bigTitle;
    public String subTitle;
    public String subTitle2;
    public String price;
    public String validFrom;
    public String validUntil;
    public String theme;
    public String articleGuid;
    public int sortLvl1;
    public int sortLvl2;
    public boolean showSection;
}
