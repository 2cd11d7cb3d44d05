/*
 * Event carrying loaded module data; subscribers treat a null model as a failed load.
 */
package de.rennemex.mlfbase.bus.events;

import de.rennemex.mlfbase.CacheModel;

public class ModuleDataLoadEvent {

    public CacheModel model;

    public ModuleDataLoadEvent(CacheModel model) {
        this.model = model;
    }
}
