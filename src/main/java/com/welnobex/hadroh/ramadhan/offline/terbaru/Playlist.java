/*
 * Holds an ordered list of audio items, the index of the current one and, in shuffle mode, a
 * permutation that maps play positions to item indexes, which previous() and next() walk with
 * wrap-around and repeat rules. PlaylistExpander builds a Playlist from parallel string arrays of
 * files, titles, descriptions and types, fetching an RSS feed for each expandable type and
 * inserting its episodes in place. PlaylistLoader writes a Playlist with its items and current
 * index to a JSON file in the app's private storage and reads it back, tracking each step in a
 * volatile state.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The tracks of one audio screen, the current track and the play order.
class Playlist {

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops after the last track on automatic advance, ONE_TRACK replays the current track on
     * automatic advance, and ALL_TRACKS wraps to the first track.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
    enum AdvanceType { MANUAL, AUTOMATIC }

    // AUTOMATIC: feed entries are replaced by their episodes when the playlist is built.
    enum ExpandMode { AUTOMATIC }

    String id;
    String title;
    String folder;
    String description, author, category, artwork;
    String fileSource, titleSource, typeSource, descriptionSource;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped and is neither saved nor loaded by PlaylistLoader.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any value unchecked; getItem and navigation treat -1 or any
     * out-of-range value as no current track.
     */
    private int currentIndex = -1;
    // Item indexes in shuffled play order; empty until shuffle() runs.
    private List<Integer> order = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // Playlists keep no shared state, so there is nothing to bring up to date.
    static void syncState() {
    }

    /**
     * True when any type in the two resource arrays is expandable, checking only up to the length
     * of the shorter array; the file entries themselves are not read.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable())
                return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /**
     * Compares ids only, with two null ids counting as the same playlist; the items are ignored.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Equal when the ids match, the sizes match and each pair of items at the same index passes
     * AudioItem.isSame; the shuffle order and current index are not compared.
     */
    boolean isSameAs(Object object) {
        if (object == this)
            return true;
        if (!(object instanceof Playlist))
            return false;
        Playlist other = (Playlist) object;
        if (!isSamePlaylist(other) || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares shuffle orders element by element; two playlists that were never shuffled both have
     * empty orders and count as the same.
     */
    boolean hasSameShuffle(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Builds the identity order 0..n-1 and permutes it, so each play position maps to one distinct
     * item index; each call gives a new order.
     */
    void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
    }

    /**
     * In shuffle mode it also builds a fresh order whenever the order's length differs from the
     * item count, as for a playlist just built or loaded, so the permutation covers every item.
     */
    private boolean isShuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE)
            return false;
        if (order.size() != items.size())
            shuffle();
        return true;
    }

    /**
     * Maps a play position to an item index; with order [2, 0, 1], position 0 plays item 2.
     */
    private int indexAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    /**
     * Inverse of indexAt: with order [2, 0, 1], item 0 sits at position 1.
     */
    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    /**
     * Steps one play position back and wraps from the first to the last, ignoring repeat mode;
     * with no valid current index it starts from the last position, so with three sequential items
     * both current 0 and current -1 lead to index 2.
     */
    void previous() {
        int size = items.size();
        if (size == 0)
            return;
        int position = (isValidIndex(currentIndex) ? positionOf(currentIndex) : size) - 1;
        currentIndex = indexAt(position < 0 ? size - 1 : position);
    }

    // Moves to the track to play next; false when there is none.
    boolean next(AdvanceType advanceType) {
        int size = items.size();
        if (size == 0)
            return false;
        boolean automatic = advanceType == AdvanceType.AUTOMATIC;
        // On automatic advance with ONE_TRACK the index stays put and true tells the caller to
        // replay it; a manual advance still moves on.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no valid current track the first play position is chosen; otherwise the position
        // after the current track's.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        // Past the last position only an automatic advance with OFF stops, leaving currentIndex
        // unchanged; with three sequential items and current 2, a manual advance goes to 0
        // instead.
        if (position >= size) {
            if (automatic && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        // In shuffle mode the position goes through the order, so with order [2, 0, 1] and current
        // item 0 at position 1 the next item is 1.
        currentIndex = indexAt(position);
        return true;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * False whenever index is -1, even if currentIndex is also -1, because the index must be in
     * range.
     */
    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Returns the first item that AudioItem.matches accepts, or -1; later duplicates are never
     * returned.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    /**
     * Finds the first item whose uri equals the given one, with two nulls counting as equal under
     * TextUtils.equals; -1 when none does.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    // Builds a playlist from the parallel track arrays; feed entries are fetched and replaced by their episodes.
    static class PlaylistExpander {

        String path;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * When set, it replaces the constructor's id as the built playlist's id.
         */
        String ownerClassName;
        String fileSource, titleSource, typeSource, descriptionSource;
        String description, author, category, artwork;

        private final String id;
        private final String title;
        /**
         * Empty by default, so calling build() before withResources() or fromResources() yields an
         * empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles, descriptions, types;
        /**
         * Volatile, so a cancel() made on another thread is seen by the build and feed loops, and
         * build's progress is seen by the state checks.
         */
        private volatile boolean started, finished, cancelled;

        /**
         * Uses the context's class name as the id and the app's label as the title.
         */
        PlaylistExpander(Context context) {
            this(context.getClass().getName(), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return withResources(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * The arrays are parallel, with entry i of each describing one track: types must be at
         * least as long as files, and titles and descriptions must cover every non-expandable
         * entry, or build() throws ArrayIndexOutOfBoundsException.
         */
        PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        // Null when a feed cannot be read or the expansion was cancelled.
        Playlist build() {
            started = true;
            // Metadata is copied before any feed is read, so a feed's channel title, description,
            // author, category or artwork can overwrite these values.
            Playlist playlist = new Playlist(ownerClassName != null ? ownerClassName : id, title);
            playlist.folder = path;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.typeSource = typeSource;
            playlist.descriptionSource = descriptionSource;
            try {
                // Entries are handled in array order, with a feed's episodes inserted at its slot;
                // a cancel stops before the next entry, and the partly filled playlist is then
                // dropped.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type.isExpandable())
                        readFeed(playlist, files[i]);
                    else
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable or malformed feed discards the whole playlist, including tracks
                // already collected.
                e.printStackTrace();
                return null;
            } finally {
                // Set even on failure or cancel, so isRunning() turns false once build returns.
                finished = true;
            }
            return cancelled ? null : playlist;
        }

        // Adds the episodes of an RSS podcast feed and takes the channel's details into the playlist.
        private void readFeed(Playlist playlist, String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait up to 15 seconds before throwing, which build turns
            // into a null playlist.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Keep prefixed names such as itunes:author as they are written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String section = null;
                AudioItem item = null;
                // The cancel check between events stops parsing mid-feed; build then returns null
                // because cancelled is set.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Depth counts the rss root as 1, so channel is 2, its children are 3 and an
                    // item's fields are 4; an END_TAG reports the same depth as its START_TAG.
                    int depth = parser.getDepth();
                    String name = parser.getName();
                    // An episode is added when its item element closes, and only if an enclosure
                    // url was found; items without one are dropped.
                    if (event == XmlPullParser.END_TAG && depth == 3 && "item".equals(name) && item.uri != null)
                        playlist.items.add(item);
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    // section keeps the last channel child opened, which routes the depth-4
                    // elements below to the current item or to the channel image.
                    if (depth == 3) {
                        // rss > channel > (title | description | image | item | ...)
                        section = name;
                        // nextText moves the parser to the element's END_TAG, so the loop's next()
                        // carries on after it; when both category and itunes:category appear, or
                        // both an image url and itunes:image, the later one in the feed wins.
                        if ("item".equals(name))
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        else if ("title".equals(name))
                            playlist.title = parser.nextText();
                        else if ("description".equals(name))
                            playlist.description = parser.nextText();
                        else if ("itunes:author".equals(name) || "author".equals(name))
                            playlist.author = parser.nextText();
                        else if ("category".equals(name))
                            playlist.category = parser.nextText();
                        else if ("itunes:category".equals(name))
                            playlist.category = parser.getAttributeValue(null, "text");
                        else if ("itunes:image".equals(name))
                            playlist.artwork = parser.getAttributeValue(null, "href");
                    } else if (depth == 4 && "item".equals(section)) {
                        if ("title".equals(name))
                            item.title = parser.nextText();
                        else if ("description".equals(name))
                            item.description = parser.nextText();
                        else if ("enclosure".equals(name))
                            item.uri = parser.getAttributeValue(null, "url");
                    } else if (depth == 4 && "image".equals(section) && "url".equals(name)) {
                        playlist.artwork = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * A cancel before build() starts ends the pending state, and a later build() returns null
         * without reading anything.
         */
        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isStarted() {
            return started;
        }

        /**
         * False before the start, after build returns and after a cancel, even while a cancelled
         * build is still unwinding.
         */
        boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    // Saves a playlist to, and loads it from, a JSON file in the app's private files.
    static class PlaylistLoader {

        /**
         * PENDING until the first load or save; LOADING and SAVING mark a step in progress, DONE
         * or FAILED is set when it ends, and a value set by another thread during a step, such as
         * CANCELLED, is kept.
         */
        enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on one thread is seen by status checks on another.
         */
        volatile State state = State.PENDING;
        // When the file was saved, in epoch milliseconds.
        long lastModified;
        /**
         * Null with the no-argument constructor until a load succeeds; save() dereferences it, so
         * it must be set first.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when there is no such file, IOException when it is not a playlist.
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            boolean done = false;
            // A FileNotFoundException from openFileInput passes through unwrapped; only JSON and
            // enum errors are wrapped below.
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is read into memory before it is parsed as UTF-8 JSON.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback turns keys that save() left out for null values
                // back into null.
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null));
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.fileSource = json.optString("fileSource", null);
                p.titleSource = json.optString("titleSource", null);
                p.typeSource = json.optString("typeSource", null);
                p.descriptionSource = json.optString("descriptionSource", null);
                // A missing playlistMode, repeatMode, items, item type, currentIndex or saved key
                // gives a JSONException, and an unknown enum name gives an
                // IllegalArgumentException; both are rethrown as IOException.
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // Stored without a range check; getCurrentItem() gives null if it no longer fits
                // the items.
                p.currentIndex = json.getInt("currentIndex");
                lastModified = json.getLong("saved");
                // Replaced only after every field has parsed, so a failed load keeps the previous
                // playlist.
                playlist = p;
                done = true;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                // Runs on every exit, exceptions included, so a failed load ends as FAILED unless
                // the state was changed meanwhile.
                finish(State.LOADING, done);
            }
        }

        /**
         * Writes the metadata, every item and the current index, but not the shuffle order or
         * player state, so a reloaded shuffle playlist with items gets a new order on first use.
         */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            boolean done = false;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("fileSource", playlist.fileSource);
                json.put("titleSource", playlist.titleSource);
                json.put("typeSource", playlist.typeSource);
                json.put("descriptionSource", playlist.descriptionSource);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                json.put("currentIndex", playlist.currentIndex);
                // The save time goes into the file as "saved", which load() reads back into
                // lastModified.
                lastModified = System.currentTimeMillis();
                json.put("saved", lastModified);
                // MODE_PRIVATE replaces any existing file of that name with the new content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                finish(State.SAVING, done);
            }
        }

        // Ends a step unless it was cancelled meanwhile.
        private void finish(State step, boolean done) {
            if (state == step)
                state = done ? State.DONE : State.FAILED;
        }

        Playlist create(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }
    }
}
