/*
 * Result of BannerLinkHelper: None for an unknown feature, otherwise Overview or Details.
 */
package de.rennemex.mlfbase.utility;

public enum BannerLinkPage {
    None,
    Details,
    Overview
}
