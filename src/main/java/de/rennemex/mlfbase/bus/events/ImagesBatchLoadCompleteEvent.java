package de.rennemex.mlfbase.bus.events;

/**
 * Bus event for a finished batch of image loads of the given type.
 */
public class ImagesBatchLoadCompleteEvent {

    public enum ImageLoadTypeEvent {
        TreasureHunt,
        Default
    }

    private ImageLoadTypeEvent event;

    public ImagesBatchLoadCompleteEvent(ImageLoadTypeEvent event) {
        this.event = event;
    }

    public ImageLoadTypeEvent getEvent() {
        return event;
    }
}
