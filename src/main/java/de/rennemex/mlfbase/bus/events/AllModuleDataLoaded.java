package de.rennemex.mlfbase.bus.events;

/**
 * Bus event posted once every module's data load has reported back.
 */
public class AllModuleDataLoaded {
}
