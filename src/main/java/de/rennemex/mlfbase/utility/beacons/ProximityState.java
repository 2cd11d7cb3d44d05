package de.rennemex.mlfbase.utility.beacons;

/**
 * The declaration order is compared: the distance states run from near to far, and INSIDE and
 * OUTSIDE come after them.
 */
public enum ProximityState {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN,
    INSIDE,
    OUTSIDE
}
