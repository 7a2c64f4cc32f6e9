/*
 * Foreground playback service around one MediaPlayer at a time. onStartCommand routes start
 * intents to the play, pause, skip, stop, rewind, url and conditional pause or resume handlers.
 * Every track goes through prepare, which replaces the AudioPlayer, broadcasts TRACK_CHANGED and
 * starts asynchronous preparation; PlayerEvents then starts playback, advances the playlist on
 * completion, or fails. Each state change passes through setPlaybackState, which mirrors it into
 * the playlist and broadcasts STATE_CHANGED. Audio focus is requested when a track starts and
 * given up in stop, and the notification keeps the service in the foreground while playing or
 * paused.
 */
package com.mivorio.dev627090.app638747;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. Screens bind it for its state and send it their play, pause,
 * stop, skip and rewind requests as start intents; it answers with broadcasts. The playlist is
 * shared with the screen that handed it over, so its index and playback state show in the list.
 */
public class AudioService extends Service
{
    public static final String  ACTION_PLAY   = "com.mivorio.dev627090.app638747.audio.action.PLAY";
    public static final String  ACTION_PAUSE  = "com.mivorio.dev627090.app638747.audio.action.PAUSE";
    public static final String  ACTION_STOP   = "com.mivorio.dev627090.app638747.audio.action.STOP";
    public static final String  ACTION_SKIP   = "com.mivorio.dev627090.app638747.audio.action.SKIP";
    public static final String  ACTION_REWIND = "com.mivorio.dev627090.app638747.audio.action.REWIND";

    private static final String BROADCAST_STATE_CHANGED            = "com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED         = "com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED            = "com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR                    = "com.mivorio.dev627090.app638747.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX      = "com.mivorio.dev627090.app638747.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE      = "com.mivorio.dev627090.app638747.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE            = "com.mivorio.dev627090.app638747.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM     = "com.mivorio.dev627090.app638747.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION    = "com.mivorio.dev627090.app638747.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE    = "com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI         = "com.mivorio.dev627090.app638747.extra.FROM_URI";

    /**
     * Used for the channel made in onCreate on Android O and later, and for every notification
     * built.
     */
    private static final String CHANNEL_ID      = "com.mivorio.dev627090.app638747.audio.PLAYBACK";
    /**
     * A fixed id, so each showNotification replaces the single notification.
     */
    private static final int    NOTIFICATION_ID = 1;

    /** Names travel in the STATE extra and are parsed back with valueOf, so they are case-exact. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Where the service stands with the audio focus. */
    enum PlaybackPhase { Released, Acquired, Lost }

    /**
     * The service's MediaPlayer together with what is known about its source. Seeking needs a
     * prepared player and a source that is not a live stream.
     */
    static final class AudioPlayer
    {
        enum Feature { SEEK_TO }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        final boolean     live;
        /**
         * Set by PlayerEvents.onPrepared and cleared by release; until then position and duration
         * give -1 and supports gives false.
         */
        boolean           prepared;

        AudioPlayer(boolean live)
        {
            this.live = live;
        }

        boolean supports(Feature feature)
        {
            // The argument is not looked at: any feature counts as supported exactly when prepared
            // and not live.
            return prepared && !live;
        }

        void seek(int ms)
        {
            mediaPlayer.seekTo(ms);
        }

        int getPosition()
        {
            // -1 stands for no position; the MediaPlayer is only asked once prepared.
            return prepared ? mediaPlayer.getCurrentPosition() : -1;
        }

        int getDuration()
        {
            return (prepared && !live) ? mediaPlayer.getDuration() : -1;
        }

        void release()
        {
            // Cleared before release so position and duration report -1 for a released player.
            prepared = false;
            mediaPlayer.release();
        }
    }

    /**
     * The audio focus. A transient loss pauses (not as a user pause, so the gain resumes), a loss
     * that allows ducking lowers the volume, and a permanent loss pauses until the next play.
     */
    final class MediaSource implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Looked up when the MediaSource is built in onCreate, once the service has a context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean request(int hint)
        {
            // Requested on the service's stream type; only a granted result counts as success.
            return audioManager.requestAudioFocus(this, getStreamType(), hint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void release()
        {
            audioManager.abandonAudioFocus(this);
        }

        @Override public void onAudioFocusChange(int focusChange)
        {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                playbackPhase = PlaybackPhase.Acquired;
                // Undoes the ducked volume set below.
                if (player != null) player.mediaPlayer.setVolume(1f, 1f);
                if ((playbackState == PlaybackState.Paused) && !pausedByUser) resume();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
                if (player != null) player.mediaPlayer.setVolume(0.2f, 0.2f);
            }
            else if (focusChange < 0)
            {
                playbackPhase = PlaybackPhase.Lost;
                // Only a permanent loss counts as a user pause, so only transient losses are
                // undone by a later gain or PLAY_IF_PAUSED.
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    /**
     * Released until the first granted request; stop sets it back.
     */
    PlaybackPhase playbackPhase = PlaybackPhase.Released;
    MediaSource   mediaSource;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when nothing is loaded; prepare replaces it, releasePlayer clears it, and PlayerEvents
     * compares against it to drop events from older players.
     */
    AudioPlayer   player;

    /** Start offset in ms for the next track started; used once, then back to 0. */
    public int startIndex;

    private Playlist            playlist;
    /**
     * Answers getRepeatMode only while no playlist is set; setRepeatMode writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Read only by setPlaylist.
     */
    private boolean             autoStart;
    /**
     * True after a user pause; it blocks the automatic resumes in onAudioFocusChange and
     * handlePlayIfPaused.
     */
    private boolean             pausedByUser;
    private AudioItem           currentItem;
    private String              currentUri;
    /**
     * True for any non-asset item and for a bare url; set in prepare.
     */
    private boolean             streaming;
    private Notification        notification;

    //---------------------------------------------------------------------------------------------

    public String getPlayAction  () { return ACTION_PLAY;   }
    public String getPauseAction () { return ACTION_PAUSE;  }
    public String getStopAction  () { return ACTION_STOP;   }
    public String getSkipAction  () { return ACTION_SKIP;   }
    public String getRewindAction() { return ACTION_REWIND; }

    /**
     * Next and previous are aliases for skip and rewind.
     */
    public String getNextAction  () { return getSkipAction();   }
    public String getPrevAction  () { return getRewindAction(); }

    /**
     * Empty hooks for subclasses, called from fail, onCompletion and stop.
     */
    protected void onPlaybackError   () { }
    protected void onPlaybackComplete() { }
    protected void onPlaybackStopped () { }

    /**
     * Receives the uri passed to prepare, and only after preparation started without an exception.
     */
    protected void onSourceChanged(String playerUID) { }
    protected void onSourceReleased(               ) { }

    protected void             onMediaEvent(String key, long value) { }

    /**
     * Sent as PLAYER_TYPE in every STATE_CHANGED broadcast.
     */
    int getPlayerKind() { return 0; }
    /**
     * Used for both the player and the focus requests, so the two agree.
     */
    int getStreamType() { return AudioManager.STREAM_MUSIC; }

    //---------------------------------------------------------------------------------------------

    @Override public void onCreate()
    {
        super.onCreate();
        mediaSource = new MediaSource();
        // Channels exist only from Android O; NotificationCompat ignores the channel id on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override public void onDestroy()
    {
        // Releases the player, the focus and the foreground state when the service is torn down.
        stop();
        super.onDestroy();
    }

    /** The bind intent carries START and PLAYER_TYPE; neither changes anything. */
    @Override public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent does nothing; an unrecognised action also falls through.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
            {
                handlePlayAction(intent);
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause(true);
            }
            else if (ACTION_SKIP.equals(action))
            {
                skip();
            }
            else if (ACTION_STOP.equals(action))
            {
                stop();
            }
            else if (ACTION_REWIND.equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev627090.app638747.audio.action.URL".equals(action))
            {
                handleUrlAction(intent);
            }
            else if ("com.mivorio.dev627090.app638747.audio.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev627090.app638747.audio.action.PLAY_IF_PAUSED".equals(action))
            {
                handlePlayIfPaused(intent);
            }
        }
        // After being killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    //---------------------------------------------------------------------------------------------

    void resetPlaybackPhase()
    {
        // Asks only while the focus is not held; a refused request leaves the phase as it was.
        if ((playbackPhase != PlaybackPhase.Acquired) && (mediaSource != null))
        {
            if (mediaSource.request(AudioManager.AUDIOFOCUS_GAIN))
            {
                playbackPhase = PlaybackPhase.Acquired;
            }
        }
    }

    /**
     * Plays the track TRACK_INDEX of the playlist (a missing extra means the current one, and -1
     * the first). The loaded track resumes when paused; any other request starts from the top.
     */
    void handlePlayAction(final Intent intent)
    {
        // Example: playlist at index 4 and no TRACK_INDEX gives 4; TRACK_INDEX -1 gives -1, turned
        // into 0 below. Without a playlist the index is -1 and the check below fails.
        int index = (playlist != null) ? intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()) : -1;
        if (index == -1) index = 0;
        if ((playlist == null) || !playlist.isValidIndex(index))
        {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // Resumes only when the chosen item isSameAs the loaded one; a paused different track is
        // replaced from its start.
        if ((playbackState == PlaybackState.Paused) && (player != null) && AudioItem.areSame(playlist.getItem(index), currentItem))
        {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Starts the playlist's current track from its beginning. */
    private void startTrack()
    {
        AudioItem item = playlist.getCurrentItem();
        String path = item.uri;
        // Example: folder music and uri a.mp3 give the asset path music/a.mp3; remote and live
        // uris are used as they are.
        if (item.isAsset() && (playlist.folder != null) && !playlist.folder.isEmpty())
        {
            path = playlist.folder + "/" + item.uri;
        }
        prepare(item, path, item.source.isLive());
    }

    private void prepare(AudioItem item, String uri, boolean live)
    {
        // The old player goes first, so its late events fail the owner check in PlayerEvents.
        releasePlayer();
        currentItem = item;
        currentUri = uri;
        // A null item, from a bare url, counts as streamed and goes through setDataSource with a
        // string.
        streaming = (item == null) || !item.isAsset();
        player = new AudioPlayer(live);
        PlayerEvents events = new PlayerEvents(player);
        MediaPlayer mp = player.mediaPlayer;
        mp.setOnPreparedListener(events);
        mp.setOnCompletionListener(events);
        mp.setOnErrorListener(events);
        mp.setOnSeekCompleteListener(events);
        mp.setAudioStreamType(getStreamType());
        // Keeps the CPU awake during playback; this needs the WAKE_LOCK permission.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // State and track broadcasts go out before setDataSource, so listeners see Preparing even
        // when loading then fails.
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText(getNowPlayingText());
        try
        {
            if (streaming)
            {
                mp.setDataSource(uri);
            }
            else
            {
                // Assets are read by offset and length inside the APK; openFd only works for
                // assets stored uncompressed.
                AssetFileDescriptor afd = getAssets().openFd(uri);
                try
                {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // MediaPlayer allows closing the descriptor once setDataSource has returned.
                    afd.close();
                }
            }
            // Returns at once; PlayerEvents.onPrepared or onError completes the step later.
            mp.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A bad uri, a missing asset and an illegal player state all end the same way.
            fail();
            return;
        }
        onSourceChanged(uri);
    }

    /** The MediaPlayer's events for one player; events of a player already replaced are dropped. */
    private final class PlayerEvents implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
    {
        private final AudioPlayer owner;

        PlayerEvents(AudioPlayer owner)
        {
            this.owner = owner;
        }

        @Override public void onPrepared(MediaPlayer mp)
        {
            if (owner != player) return;
            owner.prepared = true;
            // Focus is asked for only now, when the track can actually start.
            resetPlaybackPhase();
            // Example: startIndex 30000 on a prepared file seeks to 30 s; on a live stream the
            // seek is skipped, yet startIndex is still cleared.
            if ((startIndex > 0) && owner.supports(AudioPlayer.Feature.SEEK_TO))
            {
                mp.seekTo(startIndex);
            }
            startIndex = 0;
            pausedByUser = false;
            mp.start();
            // The service's public onPrepared, which sets Playing and shows the notification.
            AudioService.this.onPrepared(mp);
        }

        @Override public void onCompletion(MediaPlayer mp)
        {
            if (owner != player) return;
            onPlaybackComplete();
            // A bare url has a null currentItem, so it never advances and ends in stop.
            if ((currentItem != null) && (playlist != null) && playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC))
            {
                startTrack();
            }
            else
            {
                stop();
            }
        }

        @Override public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (owner == player)
            {
                fail();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override public void onSeekComplete(MediaPlayer mp)
        {
            if (owner != player) return;
            // Reported in ms both to onMediaEvent and in the SEEK_POSITION extra.
            int position = mp.getCurrentPosition();
            onMediaEvent("position", position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /** State and notification once the player has started. */
    public void onPrepared(MediaPlayer mp)
    {
        setPlaybackState(PlaybackState.Playing);
        // The text is the source name followed by the audio_notification_playing string in
        // parentheses.
        updateNotification(getSourceName() + " (" + getString(R.string.audio_notification_playing) + ')');
        showNotification();
    }

    private void fail()
    {
        String message = getString(R.string.unable_to_play, getSourceName());
        releasePlayer();
        broadcastError(message);
        onPlaybackError();
        // stop then releases focus and the notification and sets Stopped; its own releasePlayer
        // finds no player left.
        stop();
    }

    private void resume()
    {
        resetPlaybackPhase();
        pausedByUser = false;
        player.mediaPlayer.start();
        // Reuses onPrepared to set Playing and refresh the notification; the player is not
        // prepared again.
        onPrepared(player.mediaPlayer);
    }

    /** true: the user paused; false: a pause the service may undo by itself (focus, ads). */
    void pause(boolean explicit)
    {
        // Does nothing unless playing, so a pause while Preparing is ignored.
        if ((playbackState == PlaybackState.Playing) && (player != null))
        {
            player.mediaPlayer.pause();
            pausedByUser = explicit;
            setPlaybackState(PlaybackState.Paused);
            // Built after the state turns Paused, so this notification is not ongoing.
            updateNotification(getSourceName());
            showNotification();
        }
    }

    void pauseIfPlaying()
    {
        pause(false);
    }

    void handlePlayIfPaused(Intent intent)
    {
        if ((playbackState == PlaybackState.Paused) && (player != null) && !pausedByUser)
        {
            resume();
        }
    }

    void skip()
    {
        // Nothing happens without tracks; otherwise an advance that returns false ends playback
        // with stop.
        if ((playlist == null) || (playlist.size() == 0)) return;
        if (playlist.advance(Playlist.PlaylistTrigger.MANUAL))
        {
            startTrack();
        }
        else
        {
            stop();
        }
    }

    void rewind()
    {
        if ((playlist == null) || (playlist.size() == 0)) return;
        playlist.previous();
        // An index of -1 after previous is clamped to 0, so rewind always starts a track.
        if (playlist.getCurrentIndex() == -1) playlist.setCurrentIndex(0);
        startTrack();
    }

    void stop()
    {
        releasePlayer();
        if (mediaSource != null) mediaSource.release();
        playbackPhase = PlaybackPhase.Released;
        hideNotification();
        // Only a real transition broadcasts; repeated stops still release everything and call
        // onPlaybackStopped.
        if (playbackState != PlaybackState.Stopped)
        {
            setPlaybackState(PlaybackState.Stopped);
            broadcastNowPlayingText("");
        }
        onPlaybackStopped();
    }

    /** Plays one url outside the playlist: the intent's data, else its FROM_URI extra. */
    void handleUrlAction(Intent intent)
    {
        Uri data = intent.getData();
        // The intent's data wins over FROM_URI; with neither, nothing changes.
        String url = (data != null) ? data.toString() : intent.getStringExtra(EXTRA_FROM_URI);
        if (url != null)
        {
            // Passed as not live, so duration and seeking are offered for it once prepared.
            prepare(null, url, false);
        }
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
            // The hook runs only when a player really was released.
            onSourceReleased();
        }
    }

    //---------------------------------------------------------------------------------------------

    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null) playlist.playbackState = state;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerKind());
        // Attached only when set, so bare url playback sends no CURRENT_ITEM.
        if (currentItem != null) intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        return intent;
    }

    private void broadcastNowPlayingText(String text)
    {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    void updateNotification(String text)
    {
        // The ongoing flag is read from playbackState when built, so callers set the state first.
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
    }

    void showNotification()
    {
        // startForeground both posts the notification and makes the service foreground; before any
        // updateNotification nothing happens.
        if (notification != null) startForeground(NOTIFICATION_ID, notification);
    }

    private void hideNotification()
    {
        // true also removes the notification itself.
        stopForeground(true);
        notification = null;
    }

    /** What is playing: the item's title, else its uri, else the app's name. */
    String getSourceName()
    {
        if (currentItem != null)
        {
            return ((currentItem.title != null) && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
        }
        return (currentUri != null) ? currentUri : getString(R.string.app_name);
    }

    //---------------------------------------------------------------------------------------------

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the playlist object itself, shared with the caller; playback starts only with autoStart. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A non-empty playlist starts at once through a PLAY intent with no TRACK_INDEX, so the
        // playlist's current index plays, or the first track when it is -1.
        if (autoStart && (playlist != null) && (playlist.size() != 0))
        {
            handlePlayAction(new Intent(getPlayAction()));
        }
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the current source comes over the network rather than from the APK. */
    public boolean isStreaming()
    {
        return (player != null) && streaming;
    }

    /** A prepared track, so its duration and title hold. */
    public boolean hasTrack()
    {
        // A player still Preparing does not count.
        return (player != null) && player.prepared && ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused));
    }

    /** In ms; -1 when nothing is prepared. */
    public int getPosition()
    {
        return (player != null) ? player.getPosition() : -1;
    }

    /** In ms; -1 when nothing is prepared or the source is live. */
    public int getDuration()
    {
        return (player != null) ? player.getDuration() : -1;
    }

    /** The end of the seek is broadcast as POSITION_CHANGED. */
    public void seekTo(int ms)
    {
        if ((player != null) && player.supports(AudioPlayer.Feature.SEEK_TO))
        {
            player.seek(ms);
        }
    }

    public AudioItem getCurrentItem()
    {
        // currentItem outlives releasePlayer, so it is hidden once no player is loaded.
        return (player != null) ? currentItem : null;
    }

    public String getNowPlayingText()
    {
        // The same no_track text as the error for a bad index.
        if (player == null) return getString(R.string.no_track);
        return getSourceName();
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's own mode wins whenever a playlist is set.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        // Kept here as well, answering getRepeatMode while no playlist is set.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }
}
