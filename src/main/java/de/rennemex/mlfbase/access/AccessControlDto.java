/*
 * Three public mutable fields with no constructor or validation; callers set each one.
 */
package de.rennemex.mlfbase.access;

/**
 * What AccessControlHelper.startActivityWithCheckedAccess(Context, AccessControlDto) opens.
 */
public class AccessControlDto {
    public String featureName;
    public String articleNumber;
    public boolean shouldShowDefaultIfArticleNotFound;
}
