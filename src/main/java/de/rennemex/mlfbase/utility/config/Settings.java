package de.rennemex.mlfbase.utility.config;

/**
 * Fixed app settings that are not read from the config.
 */
public class Settings {
    /**
     * Edge length in pixels of list thumbnails requested from the image service.
     */
    public static final int THUMBNAIL_SIZE = 200;
}
