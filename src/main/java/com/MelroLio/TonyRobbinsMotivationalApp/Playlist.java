package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The episodes of a podcast with the playlist's own data, its current track and the rules that
 * pick the next one.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL }

    /**
     * Why the track changes: the user asked for it, or the current track came to its end.
     */
    public enum ChangeReason { MANUAL, TRACK_ENDED }

    private static Random random;

    /**
     * The same for every copy of one playlist, whether built, expanded or loaded from a file;
     * isSamePlaylist compares it.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String sourcePath;
    public String detailClassName;
    /**
     * The screen that built the playlist, by class name and by simple name. Empty when not known.
     */
    public String activityName = "";
    public String activityNameFragment = "";
    public String audioFolder;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The audio service keeps this in step with its own state while it holds the playlist.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.MANUAL;

    private int currentIndex = -1;
    private List<Integer> shuffleOrder;

    private Playlist() {
    }

    /**
     * The playlist that storage has loaded.
     */
    Playlist(Storage storage, Context context) {
        JSONObject json = storage.json;
        id = getString(json, "id");
        name = getString(json, "name");
        title = getString(json, "title");
        description = getString(json, "description");
        author = getString(json, "author");
        imageUrl = getString(json, "imageUrl");
        link = getString(json, "link");
        sourcePath = getString(json, "sourcePath");
        detailClassName = getString(json, "detailClassName");
        activityName = json.optString("activityName");
        activityNameFragment = json.optString("activityNameFragment");
        audioFolder = getString(json, "audioFolder");
        lastUpdated = storage.timestamp;
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", playbackOrder.name()));
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            items.add(new AudioItem(getString(item, "uri"), getString(item, "title"),
                    getString(item, "description"), getString(item, "artist"), getString(item, "album"),
                    getString(item, "pubDate"), item.optInt("duration"),
                    AudioItem.Type.valueOf(item.optString("type"))));
        }
    }

    /**
     * Null for a missing key, where optString would give "".
     */
    private static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Whether the list is expanded from the track resources, saved and loaded again by the playlist
     * manager, or built directly by the screen.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes the random source that the shuffle order is drawn from.
     */
    static void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when the index is outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the first item with this address, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (ObjectUtils.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track by the playback order and returns its index. A track that came to
     * its end under ONE_TRACK is played again. Past the last track the list starts over under
     * ALL_TRACKS; otherwise -1 is returned and the current track is kept.
     */
    public int next(ChangeReason reason) {
        if (reason == ChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return move(1);
    }

    /**
     * Moves back one track by the playback order, the same way as next.
     */
    public int previous() {
        return move(-1);
    }

    private int move(int step) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // With no current track, forward starts at the first track and back at the last.
            position = step > 0 ? 0 : size - 1;
        } else {
            position += step;
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                position = (position + size) % size;
            }
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * The track indexes in playing order. A shuffle order is drawn once per list size, starting at
     * the current track, so each track plays once before the list ends or starts over.
     */
    private List<Integer> getOrder() {
        int size = size();
        if (playbackOrder == PlaybackOrder.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            checkInitialized();
            Collections.shuffle(order, random);
            if (isValidIndex(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return order;
    }

    /**
     * Builds the playlist a screen describes. The id is the source path.
     */
    public static class Builder {

        public enum State { LOADING, LOADED, CANCELLED }

        public State loadState = State.LOADING;
        public String sourcePath;
        public String detailActivityClass;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Null builds a playlist without items.
         */
        public List<AudioItem> items;
        public long timestamp;
        private final String activityName;
        private final String activityNameFragment;

        public Builder(Context context) {
            activityName = context.getClass().getName();
            activityNameFragment = context.getClass().getSimpleName();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = sourcePath;
            playlist.sourcePath = sourcePath;
            playlist.detailClassName = detailActivityClass;
            playlist.activityName = activityName;
            playlist.activityNameFragment = activityNameFragment;
            playlist.updateMode = updateMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            if (items != null) {
                playlist.items = items;
            }
            playlist.lastUpdated = timestamp;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files. The timestamp is the
     * playlist's lastUpdated, so a file ages from the time its tracks were read, not from its last
     * save.
     */
    public static class Storage {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.lastUpdated;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * ends FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("sourcePath", playlist.sourcePath);
                json.put("detailClassName", playlist.detailClassName);
                json.put("activityName", playlist.activityName);
                json.put("activityNameFragment", playlist.activityNameFragment);
                json.put("audioFolder", playlist.audioFolder);
                json.put("timestamp", timestamp);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackOrder", playlist.playbackOrder.name());
                json.put("updateMode", playlist.updateMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("pubDate", item.pubDate);
                    entry.put("duration", item.duration);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds the playlist of the track resources: parallel arrays of addresses, titles,
     * descriptions and AudioItem.Type names. It takes the base playlist's id, title and the
     * metadata fields.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * cancel() may be called from another thread.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Null when cancelled, or when the arrays are not of one length.
         */
        public Playlist build() {
            if (isCancelled() || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                builder.type = AudioItem.Type.valueOf(types[i]);
                playlist.items.add(builder.build());
            }
            playlist.lastUpdated = System.currentTimeMillis();
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
