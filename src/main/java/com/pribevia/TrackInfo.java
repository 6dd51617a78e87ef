/*
 * Artist, album and year of a track; each defaults to an empty string.
 */
package com.pribevia;

final class TrackInfo {

    String artist = "";
    String album = "";
    String year = "";
}
