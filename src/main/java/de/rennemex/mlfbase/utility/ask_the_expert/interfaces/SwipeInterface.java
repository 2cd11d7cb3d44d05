package de.rennemex.mlfbase.utility.ask_the_expert.interfaces;

/**
 * Gestures on a list row, reported by a swipe detector.
 */
public interface SwipeInterface {
    void onSwipeRight();

    void onSwipeLeft();

    void onSwipeLongPress();
}
