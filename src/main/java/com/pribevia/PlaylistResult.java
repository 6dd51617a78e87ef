/*
 * Holds the stream addresses PlaylistFetchTask collected, in the order they appeared.
 */
package com.pribevia;

import java.util.ArrayList;
import java.util.List;

final class PlaylistResult {

    final List<String> urls = new ArrayList<>();
}
