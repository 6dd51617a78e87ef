/*
 * Callbacks for PlaylistFetchTask: the address list, or the response text with a negative error
 * code.
 */
package com.pribevia;

interface PlaylistListener {
    void onPlaylistResult(PlaylistResult result);

    void onPlaylistError(String html, int code);
}
