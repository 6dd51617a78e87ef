/*
 * Package-private callback interface whose implementers receive TrackInfo objects through
 * onTrackInfo.
 */
package com.pribevia;

interface TrackListener {
    void onTrackInfo(TrackInfo trackInfo);
}
