/*
 * Immutable playlist entry; AudioService.skip uses file as the track id, and toString returns the
 * title.
 */
package com.pribevia;

final class AudioItem {

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(final String file, final String title, final String description, final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    @Override
    public String toString() {
        return this.title;
    }
}
