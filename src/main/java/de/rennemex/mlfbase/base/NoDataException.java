package de.rennemex.mlfbase.base;

/**
 * Thrown when a feature has no cached data to show.
 */
public class NoDataException extends Exception {

    public NoDataException() {
        super();
    }
}
