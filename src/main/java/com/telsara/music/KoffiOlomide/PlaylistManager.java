/*
 * Handles LOAD, EXPAND and SAVE intents on its worker thread. It keeps the playlist they produce
 * in a static field and announces each outcome as a local broadcast. LOAD keeps the file's
 * playlist only when it is fresh enough; EXPAND rebuilds the current playlist from four
 * string-array resources and may save it; SAVE writes the current playlist. CANCEL skips the queue
 * in onStartCommand by flagging the running reader or expander. The worker checks those flags
 * after its step and turns the result into a CANCELLED status.
 */
package com.telsara.music.KoffiOlomide;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent one at a time on a worker thread. The status is persisted to shared preferences
 * on every change, so the static getters can read it from any component, even when no service
 * instance is running.
 */
public class PlaylistManager extends IntentService {
    // Key prefixes:
    private static final String ACTION_PREFIX = "com.telsara.music.KoffiOlomide.Audioplayer_1577921466_3dc128f6bb.PlaylistManager.action.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so extra keys must come from these
     * constants, not from getPrefixKey.
     */
    private static final String EXTRA_PREFIX = "com.telsara.music.KoffiOlomide.PlaylistManager.extra.";
    /**
     * The same string is the shared-preferences file name that getStatus and persistStatus use,
     * and the start of the action and broadcast prefixes.
     */
    public static String getPrefixKey() {
        return "com.telsara.music.KoffiOlomide.Audioplayer_1577921466_3dc128f6bb.PlaylistManager.";
    }
    /**
     * Every result intent also carries CATEGORY_DEFAULT, and a receiver's IntentFilter must list
     * that category to match.
     */
    private static final String BROADCAST_PREFIX = "com.telsara.music.KoffiOlomide.Audioplayer_1577921466_3dc128f6bb.PlaylistManager.broadcast.";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the default used only when a load intent has no
     * max-age extra.
     */
    protected static final long PLAYLIST_MAX_AGE_TO_USE_MILLISECS = 1000L * 60 * 60 * 24 * 1; // 1 day

    /**
     * Resource id 0 means none was given. Resources.getStringArray cannot resolve it, so expand
     * callers must pass all four ids.
     */
    protected static final int EXPAND_NO_RES_ID = 0;
    /**
     * EXPAND_NO_SAVE != 0 evaluates to false, so by default nothing is saved after expanding.
     */
    protected static final int EXPAND_NO_SAVE = 0;

    protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Used in requests and sent back in LOADED, NOT_LOADED, SAVED and some ERROR results.
     */
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Holds LoadStatus.name(), so a receiver gets the enum back with LoadStatus.valueOf.
     */
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Sent with LOADED and EXPANDED, and with EXPAND errors once a current playlist was found.
     */
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Each of the four must name a string-array resource; track i takes element i from each.
     */
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Status keys:
    protected static final String STATUS_KEY= "STATUS";

    /**
     * Static, so it outlives service instances. Only a successful load or expand replaces it, and
     * setCurrentPlaylist can also set it from outside.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Per instance: the service stops once its queue drains, and the next start creates an
     * instance that is not cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save; the main thread reaches the latest one through this field to
     * cancel it.
     */
    private volatile Playlist.PlaylistReader reader;
    /**
     * Kept after the expand ends; onDestroy and onStartCommand cancel it only through this field.
     */
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * The result comes back as a LOADED, NOT_LOADED or ERROR broadcast from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    /**
     * Returns the playlist only on FRESH. It sets the status on every other outcome except a
     * failed or cancelled read, and it broadcasts nothing itself, leaving that to onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        try
        {
            // A new reader for each load, stored in the field before reading, so a cancel from the
            // main thread reaches this read.
            reader = new Playlist.PlaylistReader();
            if (reader != null)
            {
                // Taken before reading, so the time spent reading does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                // Read the playlist from scratch:
                reader.read(this, filename);
                // A cancelled or failed read returns null and leaves the status as it was,
                // normally LOADING.
                if (!reader.isCancelled() && reader.state != Playlist.PlaylistReader.ReaderState.FAILED)
                {
                    // Check if we need to use the loaded playlist, or discard (saved as "stale"):
                    long elapsed = now - reader.timestamp;
                    // A timestamp in the future gives a negative elapsed value, which counts as
                    // stale unless maxAgeMillis <= 0. Example: maxAge 86,400,000 and a save
                    // 7,200,000 ms old is fresh.
                    if (maxAgeMillis <= 0 || elapsed >= 0 && elapsed <= maxAgeMillis)
                    {
                        // The reader reached DONE here, so its playlist is set. A stale case for
                        // contrast: maxAge 86,400,000 and a save 90,000,000 ms old go to STALE.
                        playlist = new Playlist(reader, this, (byte) 0);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is notified here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(LoadStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException exc)
        {
            // This catch must stay before the IOException catch, because FileNotFoundException is
            // a subclass of it.
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            // Any other I/O failure, for example while reading the stream, ends as ERROR_LOADING.
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static and backed by shared preferences, so any component in the process can call it, even
     * between service instances. It gives UNKNOWN until a status has been persisted.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.telsara.music.KoffiOlomide.Audioplayer_1577921466_3dc128f6bb.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY))
            status = LoadStatus.valueOf(preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Replaces the playlist that SAVE writes and EXPAND starts from; the persisted status is not
     * touched.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the playlist and broadcasts either the saved or the error result:
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null name, or no playlist, ends in ERROR_SAVING. A null filename is left out
        // of the broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else {
            // This stays ERROR_SAVING unless write() returns normally, so every failure path
            // reaches the error broadcast below.
            LoadStatus result = LoadStatus.ERROR_SAVING;
            setStatus(LoadStatus.SAVING);
            // Stored in the shared reader field; write never checks for a cancel, so a save
            // started here runs to completion.
            reader = new Playlist.PlaylistReader(playlist);
            if (reader != null) {
                try {
                    reader.write(this, filename);
                    result = LoadStatus.SAVED;
                    setStatus(result);
                    // Sent after SAVED is persisted, so a receiver that calls getStatus sees
                    // SAVED.
                    sendSavedBroadcast(filename);
                }
                catch (IOException exc) {
                    result = LoadStatus.ERROR_SAVING;
                    exc.printStackTrace();
                }
            }
            // Reached on any IOException from write, including a failure to open the file.
            if (result == LoadStatus.ERROR_SAVING)
            {
                setStatus(result);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * The field is set before persisting because sendErrorBroadcast reads this.status. Callers
     * must call setStatus before broadcasting an error.
     */
    private void setStatus(LoadStatus newStatus) { status = newStatus; persistStatus(STATUS_KEY, newStatus); }

    /**
     * Uses the same preferences file and key as getStatus.
     */
    private void persistStatus(String prefsKey, LoadStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.telsara.music.KoffiOlomide.Audioplayer_1577921466_3dc128f6bb.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, newStatus.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries only the file name; no status is added.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A receiver tells which step failed from EXTRA_STATUS: ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static fields last only as long as the process, so after a restart this is null while the
     * persisted status may still say FRESH or EXPANDED.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == LoadStatus.EXPANDING; }
    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    /**
     * EXPANDING is included because an expand with the save flag runs savePlaylist before it ends.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A reader that is writing during SAVING is not cancelled, so an in-progress save is left
        // to finish.
        if (this.status != LoadStatus.SAVING && reader != null && (reader.state == Playlist.PlaylistReader.ReaderState.PENDING || reader.state == Playlist.PlaylistReader.ReaderState.RUNNING))
            reader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
        // A pending or running expander is cancelled, so an addItems loop still running stops
        // between tracks.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading is true for the whole read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the one-day default applies. createLoadIntent always
                // sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_TO_USE_MILLISECS);
                // An empty or missing name broadcasts ERROR_LOADING; a null name is left out of
                // that broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load. A playlist read before the cancel is
                    // then discarded, and currentPlaylist is not replaced.
                    if (cancelled || reader != null && reader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        // The FRESH or STALE that a finished read persisted is overwritten here
                        // with CANCELLED_LOADING.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist already gets the new playlist.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                        else
                        {
                            // The status sent here tells the receiver why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING after a failed or cancelled
                            // read.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Stays null unless the build below runs, which leads to ERROR_EXPANDING or, after
                // a cancel, CANCELLED_EXPANDING.
                Playlist playlist = null;
                String playlistId = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through expanding.
                Playlist currPlaylist = currentPlaylist;
                // Nothing to expand from: ERROR_EXPANDING, with neither file name nor playlist id.
                if (currPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                else {
                    // Taken early, so the cancelled and error broadcasts below can name the
                    // playlist.
                    playlistId = currPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, EXPAND_NO_RES_ID);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, EXPAND_NO_RES_ID);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, EXPAND_NO_RES_ID);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, EXPAND_NO_RES_ID);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);  // For use if saving the playlist after expanding it.
                    // Only an empty name disables saving. A null name with the save flag set
                    // reaches savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, EXPAND_NO_SAVE != 0);  // Defaults to: don't save.
                    // A CANCEL that arrived before this point skips building entirely.
                    if (!cancelled) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Index, shuffle, repeat and position are copied so the expanded
                            // playlist resumes at the same spot.
                            expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.currentIndex = currPlaylist.currentIndex;
                                expander.shuffle = currPlaylist.shuffle;
                                expander.repeat = currPlaylist.repeat;
                                expander.position = currPlaylist.position;
                                // The four copies above must come before build, which reads them.
                                playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build(), so a cancel before or during expansion discards the
                    // result.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is persisted before AudioService and the broadcast hear of the
                        // playlist.
                        setStatus(LoadStatus.EXPANDED);
                        // Receives the expanded playlist. It is called before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, replaced before the broadcast so receivers can read it
                            // at once.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving runs after the expanded broadcast, and its status (SAVED or
                        // ERROR_SAVING) replaces EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        // Reached only when getResources returned null, since build always returns
                        // a playlist.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well, so the status is SAVING from the moment the intent is taken
                // up.
                setStatus(LoadStatus.SAVING);
                // A null or empty name ends in ERROR_SAVING inside savePlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread because onHandleIntent would only reach it
        // after the queued work finished. The cancelled flag stays set for the rest of this
        // instance's life.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set first, so the worker's later checks see the cancel even when reader and expander
            // are not yet assigned.
            cancelled = true;
            // Marking the reader stops its chunk loop and its track loop; a reader that is writing
            // keeps going.
            if (reader != null)
                reader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
