/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, with the intent
 * action choosing LOAD, EXPAND, SAVE or CANCEL, and reports each outcome by broadcast. The result
 * is kept in a static field, so an expand or save works on whatever the last successful load or
 * expand left there. Every step records its status both in a volatile field and in private shared
 * preferences, which the static helpers read so other components can poll progress. Cancel
 * requests are caught in onStartCommand on the main thread, which flags and cancels the active
 * loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166122_PlaylistManager extends IntentService {
    /**
     * Intent extra keys read from requests and written into outgoing broadcasts.
     */
    static class Extra {
private static final String PKG = "com.mivorio.dev627090.app638747.PlaylistManager";
static final String FILENAME = PKG + ".extra.FILENAME";
static final String FILES_RES_ID = PKG+".extra.FILES_RES_ID";
static final String TITLES_RES_ID = PKG+".extra.TITLES_RES_ID";
static final String DESCRIPTIONS_RES_ID = PKG+".extra.DESCRIPTIONS_RES_ID";
static final String TRACK_TYPES_RES_ID = PKG+".extra.TRACK_TYPES_RES_ID";
static final String SAVE_AFTER_EXPANDING = PKG+".extra.SAVE_AFTER_EXPANDING";
static final String MAX_AGE_MILLISECS = PKG+".extra.MAX_AGE_MILLISECS";
static final String PLAYLIST_ID = PKG+".extra.PLAYLIST_ID";
static final String STATUS = PKG+".extra.STATUS";
}
//Preferences file and key in which the last status is stored
private static final String PREFS_NAME =
    "com.mivorio.dev627090.app638747.Audio166122.PlaylistManager";
private static final String PREF_STATUS = "STATUS";
private static final String ACTION_LOAD =
    "com.mivorio.dev627090.app638747.Audio166122.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND =
    "com.mivorio.dev627090.app638747.Audio166122.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE =
    "com.mivorio.dev627090.app638747.Audio166122.PlaylistManager.action.SAVE";

private static final String ACTION_CANCEL =
    "com.mivorio.dev627090.app638747.Audio166122.PlaylistManager.action.CANCEL";
/**
 * Broadcast actions are private, so receivers elsewhere must match these strings literally.
 */
static class BroadCast {
private static final String PKG = "com.mivorio.dev627090.app638747.Audio166122.PlaylistManager";
private static final String PLAYLIST_LOADED =
    PKG + ".broadcast.PLAYLIST_LOADED";
private static final String PLAYLIST_NOT_LOADED =
    PKG + ".broadcast.PLAYLIST_NOT_LOADED";
private static final String PLAYLIST_EXPANDED =
    PKG + ".broadcast.PLAYLIST_EXPANDED";
private static final String PLAYLIST_SAVED =
    PKG + ".broadcast.PLAYLIST_SAVED";
private static final String ERROR = PKG + ".broadcast.ERROR";
}
/**
 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
 * hence volatile.
 */
private volatile Playlist.PlaylistFile loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Static, so it outlives a single service instance for as long as the process lives; it is
 * replaced only after a successful load or expand.
 */
private static Playlist currentPlaylist = null;
/**
 * Set only by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
 * service instance.
 */
private volatile boolean cancelled = false;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
public Audio166122_PlaylistManager() {
super("Audio166122_PlaylistManager");
}
static Playlist getCurrentPlaylist() {
return currentPlaylist;
}
/**
 * Returns null whenever the playlist is stale, missing, failed or cancelled, with the status
 * telling which. The time is taken before loading, so the load's own duration does not count
 * toward the file's age.
 */
private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
Playlist parsedPlaylist = null;
loader = new Playlist.PlaylistFile();
if (loader != null) {
try {
long now = System.currentTimeMillis();
loader.load(this, filename);
if (!loader.isCancelled() && !loader.hasFailed()) {
// With the default one-day limit of 86,400,000 ms, a file saved 25 hours ago gives 90,000,000,
// which is above the limit, so the result is STALE and null. A limit of zero or less turns the age
// check off.
long timeSinceSave = now - loader.timestamp;
//A file older than maxAgeMsecs (or saved in the future) is stale
if (maxAgeMsecs > 0 && (timeSinceSave < 0 || timeSinceSave > maxAgeMsecs))
setStatus(PlaylistStatus.STALE);
else {
parsedPlaylist = loader.readPlaylist(this);
setStatus(PlaylistStatus.FRESH);
}
}
else if (!loader.isCancelled())
setStatus(PlaylistStatus.ERROR_LOADING);
} 
catch (FileNotFoundException e) {
//A missing playlist file is not reported as a loading error
setStatus(PlaylistStatus.NOT_FOUND);
}
catch (IOException e) {
e.printStackTrace();
setStatus(PlaylistStatus.ERROR_LOADING);
}
}
return parsedPlaylist;
}
/**
 * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
 * throw IllegalArgumentException.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
Context.MODE_PRIVATE);
if (prefs != null) {
if (prefs.contains(PREF_STATUS)) {
String statusName = prefs.getString(PREF_STATUS,
    statusResult.name());
statusResult = PlaylistStatus.valueOf(statusName);
}
}
return statusResult;
}
static void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
}
/**
 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
 * broadcast. This replaces the loader, and onDestroy leaves a loader alone while the status is
 * SAVING.
 */
private void savePlaylist(Playlist playlistToSave, String filename) {
boolean saved = false;
if (playlistToSave != null && filename != null && !"".equals(filename))
{
setStatus(PlaylistStatus.SAVING);
loader = new Playlist.PlaylistFile(playlistToSave);
if (loader == null)
    return;
try {
loader.save(this, filename);
setStatus(PlaylistStatus.SAVED);
saved = true;
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BroadCast.PLAYLIST_SAVED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra(Extra.FILENAME, filename);
sendBroadcast(broadcastIntent);
}
catch (IOException e) {
e.printStackTrace();
}
}
if (!saved) {
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}
}
/**
 * commit writes synchronously, so once this returns the new status is visible to readStatus in
 * other components.
 */
private void setStatus(PlaylistStatus newStatus) {
status = newStatus;
SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
Context.MODE_PRIVATE);
if (prefs != null) {
SharedPreferences.Editor edit = prefs.edit();
if (edit != null) {
edit.putString(PREF_STATUS, newStatus.name());
edit.commit();
}
}
}
/**
 * Sends the current status name, so callers set the failing status first.
 */
private void broadcastError(String filename, String playlistId) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BroadCast.ERROR);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra(Extra.STATUS, status.name());
if (filename != null)
    broadcastIntent.putExtra(Extra.FILENAME, filename);
if (playlistId != null)
    broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
sendBroadcast(broadcastIntent);
}
/**
 * These read the stored value, so they report the last recorded step even after the service has
 * stopped.
 */
static boolean isExpanding(ContextWrapper context) {
PlaylistStatus stateFromStore = readStatus(context);
return stateFromStore == PlaylistStatus.EXPANDING;
}
static boolean isLoadingOrExpanding(ContextWrapper context) {
PlaylistStatus stateFromStore = readStatus(context);
return stateFromStore == PlaylistStatus.LOADING
        || stateFromStore == PlaylistStatus.EXPANDING;
}
static boolean isSavingOrExpanding(ContextWrapper context) {
PlaylistStatus stateFromStore = readStatus(context);
return stateFromStore == PlaylistStatus.SAVING
        || stateFromStore == PlaylistStatus.EXPANDING;
}
@Override
public void onCreate() {
super.onCreate();
}
@Override
public void onDestroy() {
// A loader that is saving is not cancelled, so a write in progress is allowed to finish.
if (status != PlaylistStatus.SAVING && loader != null
    && (loader.isPending() || loader.isRunning()))
    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
if (expander != null
    && (expander.isPending() || expander.isRunning()))
    expander.cancel();
super.onDestroy();
}
@Override
protected void onHandleIntent(Intent intent) {
if (intent != null) {
final String action = intent.getAction();
if (ACTION_LOAD.equals(action)) {
setStatus(PlaylistStatus.LOADING);
String filename =
    intent.getStringExtra(Extra.FILENAME);
// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; the long cast keeps the product in long
// arithmetic.
long maxAgeMsecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
if (filename == null || "".equals(filename)) {
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
}
else {
Playlist parsedPlaylist = loadPlaylist(filename, maxAgeMsecs);
// Cancellation can come from the flag or from either worker object, since onStartCommand sets all
// of them.
if (cancelled
        || (loader != null && loader.isCancelled())
        || (expander != null && expander.isCancelled())) {
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename, null);
}
else if (parsedPlaylist != null) {
if (parsedPlaylist != null) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BroadCast.PLAYLIST_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
currentPlaylist = parsedPlaylist;
broadcastIntent.putExtra(Extra.FILENAME, filename);
sendBroadcast(broadcastIntent);
}
}
else {
//Broadcast error
Intent broadcastIntent = new Intent();
// The status here is STALE, NOT_FOUND or ERROR_LOADING.
broadcastIntent.setAction(BroadCast.PLAYLIST_NOT_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra(Extra.STATUS, status.name());
broadcastIntent.putExtra(Extra.FILENAME, filename);
sendBroadcast(broadcastIntent);
}
}
}
else if (ACTION_EXPAND.equals(action)) {
setStatus(PlaylistStatus.EXPANDING);
// Expansion needs a prior load or expand, because without one the final branch reports
// ERROR_EXPANDING with no playlist id.
Playlist parsedPlaylist = currentPlaylist;
if (parsedPlaylist != null) {
String currentPlaylistId = parsedPlaylist.id;
// Missing extras default to 0, so callers are expected to supply all four array resource ids.
int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
String filename = intent.getStringExtra(Extra.FILENAME);
// A null filename passes this test, because "".equals(null) is false, and savePlaylist then
// rejects it with ERROR_SAVING.
boolean save = !"".equals(filename)
                && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
if (cancelled) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, parsedPlaylist.id);
parsedPlaylist = null;
}
else if (parsedPlaylist != null) {
Resources res = getResources();
if (res != null) {
// The expander carries over the id, title, author, link, description and image URL, then builds a
// new playlist from the four parallel resource arrays.
expander = new Playlist.PlaylistExpander(parsedPlaylist.id, parsedPlaylist.title);
if (expander != null) {
String[] files = res.getStringArray(filesResId);
String[] titles = res.getStringArray(titlesResId);
String[] descriptions = res.getStringArray(descriptionsResId);
String[] trackTypes = res.getStringArray(trackTypesResId);
expander.author = parsedPlaylist.author;
expander.link = parsedPlaylist.link;
expander.description = parsedPlaylist.description;
expander.imageUrl = parsedPlaylist.imageUrl;
parsedPlaylist = expander
    .expand(files, titles, descriptions, trackTypes)
    .build();
}
else
    parsedPlaylist = null;
}
else
    parsedPlaylist = null;
}
// The cancel check before expansion has already set this status and sent its broadcast.
if (status == PlaylistStatus.CANCELLED_EXPANDING) {
// Already reported above.
}
else if (expander != null && expander.isCancelled()) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
// Uses the id taken before expansion because parsedPlaylist may be null by now.
broadcastError(null, currentPlaylistId);
}
else {
if (parsedPlaylist != null) {
setStatus(PlaylistStatus.EXPANDED);
if (parsedPlaylist != null) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BroadCast.PLAYLIST_EXPANDED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The expanded playlist replaces the loaded one before the broadcast goes out, and any save comes
// after it.
currentPlaylist = parsedPlaylist;
broadcastIntent.putExtra(Extra.PLAYLIST_ID,
    parsedPlaylist.id);
sendBroadcast(broadcastIntent);
}
if (save)
    savePlaylist(parsedPlaylist, filename);
}
else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, currentPlaylistId);
}
}
}
else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
}
}
else if (ACTION_SAVE.equals(action)) {
// savePlaylist sets SAVING again; with no current playlist it ends in ERROR_SAVING.
setStatus(PlaylistStatus.SAVING);
savePlaylist(currentPlaylist,
        intent.getStringExtra(Extra.FILENAME));
}
else if (ACTION_CANCEL.equals(action)) {
//Cancelling is handled in onStartCommand
}
}
}
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
// Runs on the main thread before the intent is queued, so a cancel takes effect while
// onHandleIntent is still working. The CANCEL intent is still passed on and does nothing in
// onHandleIntent.
if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
cancelled = true;
if (loader != null)
    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
if (expander != null)
    expander.cancel();
// Stopping the service leads to onDestroy, which repeats the cancellation for anything still
// pending or running.
stopSelf();
}
return super.onStartCommand(intent, flags, startId);
}
}
