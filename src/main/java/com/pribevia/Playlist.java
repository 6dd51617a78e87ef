/*
 * Holds a playlist's metadata and AudioItem list, with two ways to build one. PlaylistFile reads
 * and writes a timestamped binary form through data streams, and a read can be cancelled part way
 * through its volatile state. PlaylistExpander appends tracks from parallel arrays, then copies
 * its header fields into the playlist it built. The public constructor copies a loaded file's
 * playlist into a new object.
 */
package com.pribevia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Playlist {

    String id;
    String name;
    String title;
    String image;
    String subtitle;
    String extras;
    final List<AudioItem> items = new ArrayList<>();

    private Playlist() {
    }

    Playlist(final PlaylistFile file, final Context context) {

        final Playlist read = file.playlist;
        this.id = read.id;
        this.name = read.name;
        this.title = read.title;
        this.image = read.image;
        this.subtitle = read.subtitle;
        this.extras = read.extras;
        // The list is copied, but the AudioItem objects are shared; their fields are final.
        this.items.addAll(read.items);
    }

    static final class PlaylistFile {

        enum PlaylistFileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that another thread can set CANCELLED and stop a read in progress.
         */
        volatile PlaylistFileState state = PlaylistFileState.LOADING;
        long timestamp;
        private final Playlist playlist;

        PlaylistFile() {
            this(new Playlist());
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return (this.state == PlaylistFileState.CANCELLED);
        }

        /**
         * The format is a timestamp, six header strings, an item count, then four strings per
         * item, in the same order write uses. A truncated file sets FAILED instead of throwing,
         * while a missing file throws FileNotFoundException. Items are appended to the existing
         * list.
         */
        void read(final Context context, final String filename) throws FileNotFoundException, IOException {

            try (DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {

                this.timestamp = is.readLong();
                this.playlist.id = is.readUTF();
                this.playlist.name = is.readUTF();
                this.playlist.title = is.readUTF();
                this.playlist.image = is.readUTF();
                this.playlist.subtitle = is.readUTF();
                this.playlist.extras = is.readUTF();
                // Cancellation is checked once per item, and the items read so far stay in the
                // list.
                for (int count = is.readInt(); (count > 0) && !isCancelled(); count--) {
                    this.playlist.items.add(new AudioItem(is.readUTF(), is.readUTF(), is.readUTF(), is.readUTF()));
                }
                // Only a full read that was not cancelled sets DONE; a cancelled read keeps
                // CANCELLED.
                if (!isCancelled()) { this.state = PlaylistFileState.DONE; }
            }
            catch (EOFException e) { this.state = PlaylistFileState.FAILED; }
        }

        void write(final DataOutputStream os) throws IOException {

            // The timestamp is refreshed on each write, so the stored value is the save time.
            this.timestamp = System.currentTimeMillis();
            os.writeLong(this.timestamp);
            for (String s : new String[] { this.playlist.id, this.playlist.name, this.playlist.title,
                                           this.playlist.image, this.playlist.subtitle, this.playlist.extras }) {
                // Null fields are written as empty strings, because writeUTF rejects null; read
                // gives them back as empty strings, not null.
                os.writeUTF(s == null ? "" : s);
            }
            os.writeInt(this.playlist.items.size());
            for (AudioItem item : this.playlist.items) {
                for (String s : new String[] { item.file, item.title, item.description, item.trackType }) {
                    os.writeUTF(s == null ? "" : s);
                }
            }
        }
    }

    static final class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        String title;
        String image;
        String subtitle;
        String extras;
        volatile ExpanderState state = ExpanderState.PENDING;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(final String id, final String name) {
            this.playlist.id = id;
            this.playlist.name = name;
        }

        /**
         * The four arrays are read at the same index, so each must be at least as long as files.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {

            // Setting RUNNING here replaces any earlier state, CANCELLED included.
            this.state = ExpanderState.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                this.playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) { this.state = ExpanderState.DONE; }
            return this;
        }

        Playlist build() {

            this.playlist.title = this.title;
            this.playlist.image = this.image;
            this.playlist.subtitle = this.subtitle;
            this.playlist.extras = this.extras;
            // Returns the expander's own Playlist, so a later addTracks call also changes the
            // returned object.
            return this.playlist;
        }

        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return (this.state == ExpanderState.CANCELLED);
        }
    }
}
